/*
 * Plays battles end to end through GameHarness: menu choices, key presses, and waits on the shown
 * screen, with the emulated game started once for the whole class. Several tests pause a battle,
 * clear the board and place their own units. They then set each side's countdown in
 * GameBoard.delay so that only the intended side can act, resume, and check the board, the status
 * message or the scores. Each test ends by going back to the screen the class started on, so the
 * next test's menu choices begin in the same place. The sound test and the track test reach
 * GameScreen's private players fields by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

/** A battle as a player plays it: started from the menus, orders given by keys, won, scored; the tutorial; pausing. */
public class BattleTest extends GameHarness {
    /**
     * The game's board, read once; the tests change its cells directly while a battle is paused.
     */
    private static GameBoard board;

    @BeforeClass
    public static void start() throws Exception {
        // No extra JAD attributes, so there is no League-Server and no network.
        startGame("");
        board = StarWars_BFTR.board;
    }

    private static void quitBattle() throws Exception {
        // Soft right opens the battle's menu. Item 33 then returns to the screen that
        // awaitMainMenu reached.
        press(SOFT_RIGHT);
        waitFor(6);
        choose(33);
        waitFor(18);
    }

    /** Pauses the battle and clears the board, so that the test can place units while the clock stands still. */
    private static void pauseAndClear() throws Exception {
        press(SOFT_RIGHT);
        waitFor(6);
        board.initBoard();
        // Reserves and stats are reset too, so counts asserted later come only from the cells the
        // test places.
        board.reserve[0] = board.reserve[1] = 0;
        board.resetStats();
    }

    private static void resume(int x, int y) throws Exception {
        // The cursor is placed before resuming, so the next Fire acts on that square. The hiding
        // test resumes with the same item 120.
        game.player.setCursor(x, y);
        choose(120);
        waitFor(5);
    }

    /** Gives the square under the cursor an order by keys (Fire, the order, for Move/Fly the target keys and Fire) and waits until it has run. */
    private static void order(int item, int... target) throws Exception {
        press(FIRE);
        waitFor(8);
        choose(item);
        // Orders without a target, such as 71 and 70 in the tutorial, go straight to waiting.
        if (target.length > 0) {
            waitFor(7);
            keys(target);
            press(FIRE);
        }
        awaitOrder();
    }

    private static void awaitOrder() throws Exception {
        int side = game.player.side;
        long end = System.currentTimeMillis() + 20000;
        // Done once the player's countdown is 0, nothing is flagged, and the screen is 5 or 17.
        // Screen 10 is passed with Fire. The loop gives up after 20 s and leaves the verdict to
        // the assert.
        while ((board.countdown[side] != 0 || board.flagged[side] || game.peek(0) != 5 && game.peek(0) != 17) && System.currentTimeMillis() < end) {
            if (game.peek(0) == 10) {
                press(FIRE);
            }
            Thread.sleep(20);
        }
        assertTrue("the order has run", board.countdown[side] == 0 && !board.flagged[side]);
    }

    /** Edits the name field by multi-tap (Fire, Clear all, the digits, Fire) and presses OK. */
    private static void typeName(int... digits) throws InterruptedException {
        // Ten Clears empty a field of up to ten characters before the digits are typed.
        keys(FIRE, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR);
        keys(digits);
        keys(FIRE, DOWN, FIRE);
    }

    private static void waitUntilOwned(int x, int y, int side) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Returns silently on timeout; the caller's next assertion reports it.
        while (board.getCellType(x, y) != side && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits until the tutorial has reached the step, then checks that its message shows. */
    private static void assertStep(int step) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (game.tutorialStep < step && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(step, game.tutorialStep);
        // Step n shows text 88+n up to step 9 and 87+n after that: step 12 shows text 99.
        assertEquals(StarWars_BFTR.bundle.getText(88 + step - (step > 9 ? 1 : 0)), StarWars_BFTR.message);
    }

    @Test
    public void skirmishStartsFromTheSetupMenuWithTheChosenSideMapAndSpeed() throws Exception {
        // Each submenu is entered on the item for the current setting and left through the other
        // item, so every setting ends flipped. The side asserted is 1-side.
        int side = game.sideChoice, map = game.battlefieldChoice, speed = game.speedChoice;
        choose(5);
        waitFor(19);
        choose(11);
        waitFor(21);
        choose(38 + side);
        waitFor(22);
        choose(39 - side);
        waitFor(21);
        choose(57 + map);
        waitFor(23);
        choose(60 - map);
        waitFor(21);
        choose(61 + speed);
        waitFor(24);
        choose(62 - speed);
        waitFor(21);
        choose(88);
        waitFor(5);
        Player2 me = game.player;
        assertEquals(1 - side, me.side);
        // The scenario follows the flipped map: 104-map, where map is the value saved before the
        // test.
        assertEquals(104 - map, board.scenarioId);
        // The player now holds the other side, so the computer plays at the original side's index.
        assertEquals("the computer plays the other side", 1, StarWars_BFTR.players[side].role);
        assertEquals("the cursor starts on the player's base", board.getBaseX(me.side), me.getCursorX());
        assertEquals(me.side, board.getCellType(me.getCursorX(), me.getCursorY()));
        // Speed 0 gives a minimum roll of 1; any other speed gives 3.
        assertEquals(speed == 0 ? 1 : 3, GameBoard.minRoll);
        quitBattle();
        // Restores and saves the original choices, so later tests and restarts begin from them.
        game.sideChoice = side;
        game.battlefieldChoice = map;
        game.speedChoice = speed;
        MidletBase.saveSettings(game.saveData());
    }

    @Test
    public void moveOrderGivenByKeysRunsWhenTheCountdownEnds() throws Exception {
        startSkirmish();
        int me = game.player.side;
        pauseAndClear();
        board.setCell(4, 4, me, 5, 0, 0);
        board.setCell(0, 0, 1 - me, 3, 0, 0);
        // 3 s for the player against 60 s for the computer, so only the player's order can run
        // within the test.
        GameBoard.delay[me] = 3000;
        GameBoard.delay[1 - me] = 60000;
        resume(4, 4);
        press(FIRE);
        waitFor(8);
        choose(73);
        waitFor(7);
        keys(RIGHT, FIRE);
        waitFor(5);
        // Checked right after the order is given: the squad stays put until the countdown ends.
        assertEquals("the order waits for the countdown", 5, board.getCellCount(4, 4));
        assertEquals(2, board.getCellType(5, 4));
        waitUntilOwned(5, 4, me);
        assertEquals(5, board.getCellCount(5, 4));
        assertEquals(2, board.getCellType(4, 4));
        // After the move, the player's countdown is set again to more than 5 s.
        assertTrue("the countdown starts again", GameBoard.delay[me] > 5000);
        quitBattle();
    }

    @Test
    public void flyOrderOntoASquareTheEnemyTookLandsOnTheFirstOpenSquareBesideIt() throws Exception {
        startSkirmish();
        int me = game.player.side, ai = 1 - me;
        pauseAndClear();
        board.setCell(2, 4, me, 3, 2, 0);
        board.setCell(8, 8, ai, 3, 0, 0);
        GameBoard.delay[me] = 4000;
        GameBoard.delay[ai] = 60000;
        // The computer's thinking clock is held as well, so it cannot move before its unit is
        // placed by hand.
        GameBoard.thinkDelay[ai] = 60000;
        resume(2, 4);
        press(FIRE);
        waitFor(8);
        choose(72);
        waitFor(7);
        keys(RIGHT, RIGHT, RIGHT, FIRE);
        waitFor(5);
        // The enemy takes the target after the order is given but before it runs.
        board.setCell(5, 4, ai, 2, 0, 0);
        awaitOrder();
        assertEquals("the transport landed beside the target", 2, board.getCellState(4, 3));
        assertEquals(me, board.getCellType(4, 3));
        quitBattle();
    }

    @Test
    public void takingTheEnemyLandmarkWinsAndAGoodScoreIsEnteredInTheHighScores() throws Exception {
        startSkirmish();
        int me = game.player.side, ai = 1 - me;
        int baseX = board.getBaseX(ai), baseY = board.getBaseY(ai);
        // The landmark id is read before the board is cleared and put back on the enemy base.
        int landmark = board.getCellOwner(baseX, baseY);
        pauseAndClear();
        board.setCell(baseX, baseY, ai, 0, 1, landmark);
        board.setCell(baseX + 1, baseY, me, 5, 0, 0);
        board.setCell(8 - baseX, 8, ai, 1, 0, 0);
        board.scoreA[me] = 60;
        // A zero countdown lets the player's order run at once.
        GameBoard.delay[me] = 0;
        GameBoard.delay[ai] = 60000;
        for (int i = 0; i < 5; ++i) {
            // Seeds the table with 10000, 9000, 8000, 7000 and 6000.
            StarWars_BFTR.highScores[i] = 10000 - 1000 * i;
        }
        resume(baseX + 1, baseY);
        order(73, LEFT);
        assertTrue(board.isGameOver());
        assertEquals(me, board.winner);
        waitFor(17);
        // 60 × 100 + 300 + 400 + 1000 = 7700, with the first term coming from scoreA set to 60.
        int score = 60 * 100 + 300 + 400 + 1000;
        assertEquals(score, game.roundScore);
        // Each Fire advances the tally. The loop stops once the screen leaves 17, or after 12
        // presses.
        for (int i = 0; i < 12 && game.peek(0) == 17; ++i) {
            press(FIRE);
        }
        assertEquals("the tally adds up to the score", score, StarWars_BFTR.totalScores[me]);
        waitFor(40);
        // Three letters get the error text 49. Fire then returns to the name entry for a second
        // try.
        typeName('5', '5', '5', '8', '8', '5', '5');
        waitFor(43);
        assertEquals("three letters are too few", StarWars_BFTR.bundle.getText(49), game.resultText);
        press(FIRE);
        waitFor(40);
        typeName('5', '5', '5', '8', '8', '5', '5', '3', '3');
        waitFor(41);
        // 7700 falls between 8000 and 7000, so it takes slot 3 and 7000 moves down to slot 4.
        assertEquals("LUKE", StarWars_BFTR.highScoreNames[3]);
        assertEquals(score, StarWars_BFTR.highScores[3]);
        assertEquals(7000, StarWars_BFTR.highScores[4]);
        // Zeroing the slot and reloading the settings proves that the table came from the record
        // store.
        StarWars_BFTR.highScores[3] = 0;
        game.loadSaveData(MidletBase.loadSettings());
        assertEquals("the table is saved", score, StarWars_BFTR.highScores[3]);
        press(SOFT_RIGHT);
        waitFor(19);
        press(SOFT_RIGHT);
        waitFor(18);
    }

    @Test
    public void tutorialStepsAdvanceByTheKeysTheirMessagesAskFor() throws Exception {
        choose(5);
        waitFor(19);
        choose(10);
        waitFor(20);
        choose(0);
        waitFor(36);
        press(FIRE);
        waitFor(5);
        assertStep(1);
        press(FIRE);
        waitFor(8);
        assertStep(2);
        choose(73);
        waitFor(7);
        assertStep(3);
        // Number keys pick the target square; each step is checked only once its message shows.
        keys('8', FIRE);
        assertStep(4);
        waitUntilOwned(1, 1, 0);
        order(73, '8');
        order(73, '8');
        // Square (1,3) is (2,4) in the game's one-based coordinates.
        assertEquals("the squad reached (2,4)", 2, board.getCellCount(1, 3));
        assertStep(5);
        press(FIRE);
        waitFor(8);
        assertStep(6);
        choose(69);
        assertStep(7);
        awaitOrder();
        assertEquals("Gather pulled in both neighbours", 9, board.getCellCount(1, 3));
        order(73, '6');
        order(73, '6');
        assertStep(8);
        order(73, '6');
        assertEquals("the scripted first battle is won", 0, board.getCellType(4, 3));
        assertEquals(9, board.getCellCount(4, 3));
        assertStep(10);
        keys('7', '7', '7', '8');
        order(71);
        assertStep(12);
        // Item 71 leaves 29 units in the player's reserve, which the Fly order then carries.
        assertEquals(29, board.reserve[0]);
        order(72, '9');
        assertStep(14);
        assertEquals(2, board.getCellState(2, 8));
        order(70);
        assertStep(15);
        assertEquals("Deploy empties the transport", 0, board.reserve[0]);
        // Hand-placed final squares, so that repeated '9' attacks from (7,7) take (8,8). At most
        // five orders are tried.
        board.setCell(7, 8, 2, 0, 0, 0);
        board.setCell(8, 7, 2, 0, 0, 0);
        board.setCell(8, 8, 1, 1, 0, 7);
        board.setCell(7, 7, 0, 9, 0, 0);
        game.player.setCursor(7, 7);
        for (int i = 0; i < 5 && board.getCellType(8, 8) != 0; ++i) {
            order(73, '9');
        }
        waitFor(17);
        assertEquals(0, board.winner);
        assertStep(16);
        press(FIRE);
        waitFor(19);
        press(SOFT_RIGHT);
        waitFor(18);
    }

    @Test
    public void hidingTheGameDuringABattleOpensThePauseMenuAndStopsTheClock() throws Exception {
        startSkirmish();
        // Hiding and showing the game, as a phone does for a call, should bring up the pause
        // screen.
        MidletBase.controller.hideNotify();
        MidletBase.controller.showNotify();
        waitFor(6);
        int[] clock = {GameBoard.delay[0], GameBoard.delay[1], GameBoard.thinkDelay[0], GameBoard.thinkDelay[1]};
        // 300 ms on the paused screen must leave all four clocks unchanged.
        Thread.sleep(300);
        assertArrayEquals(clock, new int[] {GameBoard.delay[0], GameBoard.delay[1], GameBoard.thinkDelay[0], GameBoard.thinkDelay[1]});
        choose(120);
        waitFor(5);
        quitBattle();
    }

    @Test
    public void computerTakesItsTurnByItselfAndTheBoardShowsItsAttack() throws Exception {
        startSkirmish();
        int me = game.player.side, ai = 1 - me;
        // The computer's squad stands beside the player's base, to the left where there is room
        // and to the right otherwise.
        int x = board.getBaseX(me), y = board.getBaseY(me), from = x > 0 ? x - 1 : x + 1;
        pauseAndClear();
        board.setCell(x, y, me, 1, 1, 0);
        board.setCell(from, y, ai, 9, 0, 0);
        board.setCell(board.getBaseX(ai), board.getBaseY(ai), ai, 3, 1, 0);
        GameBoard.delay[me] = 60000;
        // Only the computer's one-second countdown can run out; the loop waits until its squad's
        // count changes or 10 s pass.
        GameBoard.delay[ai] = 1000;
        resume(x, y);
        long end = System.currentTimeMillis() + 10000;
        while (board.getCellCount(from, y) == 9 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The message names the square in one-based coordinates and may use either of the computer
        // side's two texts.
        String square = " (" + (x + 1) + "," + (y + 1) + ")";
        ResourceBundle texts = StarWars_BFTR.bundle;
        assertTrue("the computer attacked the player's square: " + StarWars_BFTR.message,
            StarWars_BFTR.message.equals(texts.getText(43 + ai) + square) || StarWars_BFTR.message.equals(texts.getText(45 + ai) + square));
        assertTrue("its troops left their square", board.getCellCount(from, y) < 9);
        assertTrue("its clock runs again", GameBoard.delay[ai] > 0);
        quitBattle();
    }

    @Test
    public void soundSettingIsKeptAndEffectsPlayOnlyWhenItIsOn() throws Exception {
        final List<String> played = new CopyOnWriteArrayList<String>();
        Field players = GameScreen.class.getDeclaredField("players");
        players.setAccessible(true);
        // Every sound's player reports its events into played, so any playback shows up as an
        // entry.
        for (Object sound : (Vector) players.get(MidletBase.controller)) {
            ((Player) sound).addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player player, String event, Object data) {
                    played.add(event);
                }
            });
        }
        choose(7);
        waitFor(34);
        choose(15);
        assertFalse(game.effectsOn);
        game.effectsOn = true;
        // effectsOn is set in memory and then reloaded from the record store; false afterwards
        // proves that the Off choice was saved.
        game.loadSaveData(MidletBase.loadSettings());
        assertFalse("the setting is kept in the record store", game.effectsOn);
        press(SOFT_RIGHT);
        waitFor(18);

        startSkirmish();
        int me = game.player.side;
        pauseAndClear();
        board.setCell(4, 4, me, 9, 0, 0);
        board.setCell(5, 4, 1 - me, 1, 0, 0);
        board.setCell(0, 0, 1 - me, 3, 0, 0);
        GameBoard.delay[me] = 0;
        GameBoard.delay[1 - me] = 60000;
        resume(4, 4);
        order(73, RIGHT);
        // The attack ran through the battle scene, the point where an effect would play.
        assertTrue("the battle scene showed", screens.contains(10));
        Thread.sleep(300);
        assertTrue("no sound while Sound is Off", played.isEmpty());

        press(SOFT_RIGHT);
        waitFor(6);
        // Item 16 switches sound on from the battle's menu. Exactly one event must then arrive
        // within 2 s.
        choose(16);
        assertTrue(game.effectsOn);
        long end = System.currentTimeMillis() + 2000;
        while (played.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("a sound played once Sound is On", 1, played.size());
        choose(33);
        waitFor(18);
    }

    @Test
    public void theTrackStartedAfterAnotherIsTheOneThatStopsNext() throws Exception {
        Field players = GameScreen.class.getDeclaredField("players"), current = GameScreen.class.getDeclaredField("currentPlayer");
        players.setAccessible(true);
        current.setAccessible(true);
        GameScreen screen = MidletBase.controller;
        for (int i = 0; i < 300; ++i) {  // each stopped track's event comes from its clip's own thread
            screen.playTrack(StarWars_BFTR.bundle.getSoundId(i % 3));
        }
        // The wait lets the stop events of the 300 calls arrive, so only the last two calls
        // matter.
        Thread.sleep(1000);
        screen.playTrack(StarWars_BFTR.bundle.getSoundId(2));
        screen.playTrack(StarWars_BFTR.bundle.getSoundId(1));
        Thread.sleep(50);
        // The late stop event of track 2 must not clear track 1 as the current player.
        assertSame("the first track's stop leaves the second in hand",
            ((Vector) players.get(screen)).elementAt(StarWars_BFTR.bundle.getSoundId(1)), current.get(screen));
        screen.stopPlayer();
    }
}
