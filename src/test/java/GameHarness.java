import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Starts the game once per test class in MicroEmulator's headless mode (one JVM a class)
 * and drives it with key presses, as a player does; peek(0) tells the screen shown.
 */
public abstract class GameHarness {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    protected static StarWars_BFTR game;

    /** Starts the MIDlet with the given JAD attributes ("Name: value" lines) and waits for the main menu. */
    protected static void startGame(String jadAttributes) throws Exception {
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: test\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\nMIDlet-1: test,,StarWars_BFTR\n" + jadAttributes);
        out.close();
        Headless.main(new String[] {"--usesystemclassloader", "StarWars_BFTR", "--propertiesjad", jad.getAbsolutePath()});
        long end = System.currentTimeMillis() + 30000;
        while ((game = GameBoard.game) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        while (game.peek(0) != 18 && System.currentTimeMillis() < end) {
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
