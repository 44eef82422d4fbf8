import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game once per test class in MicroEmulator's headless mode (one JVM a class)
 * and drives it with key presses, as a player does; peek(0) tells the screen shown.
 */
public abstract class GameHarness {
    /**
     * Game key codes are negative, so they never collide with digit characters such as '8' passed
     * to keys().
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    protected static StarWars_BFTR game;

    /** The screens shown since the game last started, in order, noted every few milliseconds. */
    protected static final List<Integer> screens = new CopyOnWriteArrayList<Integer>();

    static {
        Thread watcher = new Thread() {
            public void run() {
                for (;;) {
                    // Only changes are noted, so the list holds transitions. peek returns int, so
                    // the Integer is compared by value.
                    if (game != null && (screens.isEmpty() || screens.get(screens.size() - 1) != game.peek(0))) {
                        screens.add(game.peek(0));
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // Daemon, so the endless loop doesn't keep the JVM alive after the tests.
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Starts the MIDlet with the given JAD attributes ("Name: value" lines) and waits for the main menu. */
    protected static void startGame(String jadAttributes) throws Exception {
        launch(jadAttributes);
        awaitMainMenu();
    }

    /** Starts the MIDlet in the emulator, with an empty record store, and waits until it runs. */
    protected static void launch(String jadAttributes) throws Exception {
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // The four attributes a MIDlet suite needs. Extra "Name: value" lines follow, each ending
        // in '\n'.
        out.write("MIDlet-Name: test\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\nMIDlet-1: test,,StarWars_BFTR\n" + jadAttributes);
        out.close();
        // With the system class loader, the test reads the same static fields as the running game.
        Headless.main(new String[] {"--usesystemclassloader", "StarWars_BFTR", "--propertiesjad", jad.getAbsolutePath()});
        awaitGame();
    }

    /**
     * Starts the MIDlet again in the same emulator, which keeps its record store. A phone starts it
     * in a new VM, so the old game is ended first and the static state that a start reads begins
     * afresh: the screen stack, and the language that the start must find in the record store.
     */
    protected static void restart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Thread.sleep(200);
        Field stack = MidletBase.class.getDeclaredField("stack"), top = MidletBase.class.getDeclaredField("stackTop");
        stack.setAccessible(true);
        top.setAccessible(true);
        ((int[]) stack.get(null))[0] = 0;
        top.setInt(null, 0);
        StarWars_BFTR.savedLanguage = -1;
        GameBoard.game = game = null;
        screens.clear();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitGame();
    }

    private static void awaitGame() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Still null after 30 seconds if the game never came up.
        while ((game = GameBoard.game) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Presses Fire on each screen of the start until the main menu shows. */
    protected static void awaitMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Screen 1 must have shown since the start, so a main menu left from the previous run
        // doesn't count.
        while (!(game.peek(0) == 18 && screens.contains(1)) && System.currentTimeMillis() < end) {
            // Fire only once loading is done; a press during loading could be lost.
            if (MidletBase.controller.getLoadPercent() == 100 && game.peek(0) > 0) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
        waitFor(18);
    }

    /** Holds the key for a few frames, as a thumb does: GameScreen loses a key pressed and released between its dispatch and the end of a frame. */
    protected static void press(int keyCode) throws InterruptedException {
        MidletBase.controller.keyPressed(keyCode);
        Thread.sleep(80);
        MidletBase.controller.keyReleased(keyCode);
        Thread.sleep(100);
    }

    protected static void keys(int... keyCodes) throws InterruptedException {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** Waits until the screen shown is the given state and nothing is loading. */
    protected static void waitFor(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while ((game.peek(0) != state || MidletBase.controller.getLoadPercent() != 100) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A short settle, so the screen is ready for keys when waitFor returns.
        Thread.sleep(60);
        if (game.peek(0) != state) {
            throw new AssertionError("expected screen " + state + " but it is " + game.peek(0));
        }
    }

    /** Play > Skirmish > Start Battle, from the main menu to the board. */
    protected static void startSkirmish() throws InterruptedException {
        choose(5);
        waitFor(19);
        choose(11);
        waitFor(21);
        choose(88);
        waitFor(5);
    }

    /** Moves the menu's selection down to the item with the given id and selects it. */
    protected static void choose(int itemId) throws InterruptedException {
        // count+1 positions, so every item is tried once before failing.
        for (int i = 0; i <= game.menu.count; ++i) {
            if (game.menu.handleKey(13) == itemId) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no menu item " + itemId + " on screen " + game.peek(0));
    }
}
