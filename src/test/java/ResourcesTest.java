/*
 * Checks the game's ResourceBundle and its campaign levels on a game started with a Force-Locale
 * setting. Every listed image group must load in whole tiles, and every text must exist in all
 * five languages. An unloaded group must load again step by step, each campaign level must build a
 * board, and the language and campaign menus must keep their choices. The tests share one running
 * game, so those that move through screens end back on screen 18.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The real load path, the texts of every language, the campaign levels and the language menu. */
public class ResourcesTest extends GameHarness {
    /**
     * Image ids checked once a skirmish has loaded them.
     */
    private static final int[] GROUP_IMAGES = {13, 10, 21, 22, 23, 4, 5, 6, 7, 8, 9, 11, 12, 14, 15, 16, 18, 19, 20};

    @BeforeClass
    public static void start() throws Exception {
        startGame("Force-Locale: xx\n");
    }

    @Test
    public void everyGroupLoadsWithTextsInEachLanguage() throws Exception {
        startSkirmish();
        ResourceBundle bundle = StarWars_BFTR.bundle;
        for (int i = 0; i < GROUP_IMAGES.length; ++i) {
            TileImage image = bundle.getImage(GROUP_IMAGES[i]);
            assertNotNull("image " + GROUP_IMAGES[i], image);
            // Both remainders are never negative, so their sum is 0 only when width and height
            // each divide evenly, for example 96 by 64 with 32 by 32 tiles.
            assertEquals("image " + GROUP_IMAGES[i] + " splits into whole tiles", 0, image.imageWidth % image.tileWidth + image.imageHeight % image.tileHeight);
        }
        assertEquals(5, bundle.languageCount);
        int language = bundle.language;
        // The loop sets language directly so that getText answers in each language in turn. The
        // old value is put back afterwards so later tests keep the startup language.
        for (bundle.language = 0; bundle.language < bundle.languageCount; ++bundle.language) {
            for (int id = 0; id <= 218; ++id) {
                assertNotNull("text " + id, bundle.getText(id));
            }
            for (int id = 118; id <= 126; ++id) {
                assertTrue("soft key " + id + " in language " + bundle.language, bundle.getText(id).length() > 0);
            }
            // Text 0 is the list of language names, and it is the same in every language.
            assertEquals(bundle.getText(0), "English|Français|Italiano|Deutsch|Español");
        }
        bundle.language = language;
        keys(SOFT_RIGHT);
        waitFor(6);
        choose(33);
        waitFor(18);
    }

    @Test
    public void releasedGroupLoadsAgain() {
        ResourceBundle bundle = StarWars_BFTR.bundle;
        bundle.unload(2);
        assertNull(bundle.getImage(13));
        assertTrue(bundle.getProgress(2) < 100);
        while (bundle.getProgress(2) < 100) {
            assertEquals(0, bundle.loadStep(2));
        }
        assertNotNull(bundle.getImage(13));
        bundle.unload(0);
        assertEquals("sounds stay loaded while the bundle is persistent", 100, bundle.getProgress(0));
    }

    @Test
    public void everyCampaignLevelBuildsAPlayableBoard() {
        GameBoard board = StarWars_BFTR.board;
        StarWars_BFTR.selectedIndex = 1;
        game.startRound(1, 0, false);
        for (int level = 1; level <= 16; ++level) {
            // Levels 1 to 8 give the computer side 0 and levels 9 to 16 side 1, so the cursor must
            // stand on side 1 - computer; on level 9, for example, that is side 0.
            int computer = level <= 8 ? 0 : 1;
            board.beginLevel(level, computer);
            assertEquals(level, board.scenarioId);
            for (int side = 0; side < 2; ++side) {
                assertTrue("level " + level + " side " + side + " has troops", board.countOwned(side) > 0);
                assertTrue("level " + level + " base of side " + side, board.inBounds(board.getBaseX(side), board.getBaseY(side)));
            }
            assertEquals("level " + level + ": cursor on the player's side", 1 - computer, board.getCellType(game.player.getCursorX(), game.player.getCursorY()));
            assertTrue("level " + level + " has its triggers", GameBoard.pendingCount >= 2);
            board.checkPendingTriggers();
            assertTrue("level " + level + " is not over at its start", !board.isGameOver());
        }
    }

    @Test
    public void languageMenuSwitchesTheTextsAndKeepsTheChoice() throws Exception {
        choose(7);
        waitFor(34);
        choose(18);
        waitFor(42);
        choose(4);
        waitFor(34);
        assertEquals("Optionen", StarWars_BFTR.bundle.getText(7));
        // Clearing savedLanguage and reloading the stored settings proves the choice was written.
        // choose(4) is saved as 3, the place of Deutsch in text 0 counting from 0, and choose(1)
        // brings English back.
        StarWars_BFTR.savedLanguage = -1;
        game.loadSaveData(MidletBase.loadSettings());
        assertEquals(3, StarWars_BFTR.savedLanguage);
        choose(18);
        waitFor(42);
        choose(1);
        waitFor(34);
        assertEquals("Options", StarWars_BFTR.bundle.getText(7));
        press(SOFT_RIGHT);
        waitFor(18);
    }

    @Test
    public void campaignListsUnlockedLevelsAndAWinUnlocksTheNext() throws Exception {
        StarWars_BFTR.campaignLevel = 0;
        choose(5);
        waitFor(19);
        choose(10);
        waitFor(20);
        assertEquals("the tutorial and level 1", 2, game.menu.count);
        choose(1);
        waitFor(36);
        // FIRE is pressed for as long as screen 36 stays, however many pages the briefing has.
        while (game.peek(0) == 36) {
            press(FIRE);
        }
        waitFor(5);
        assertEquals(1, StarWars_BFTR.board.scenarioId);
        // The win is forced by setting the player's side as winner and ending the battle. This
        // must raise campaignLevel to 1, which adds one entry to the campaign list.
        StarWars_BFTR.board.winner = game.player.side;
        StarWars_BFTR.board.setGameOver(true);
        waitFor(17);
        assertEquals(1, StarWars_BFTR.campaignLevel);
        press(FIRE);
        waitFor(36);
        assertEquals("the next level's briefing", 2, StarWars_BFTR.selectedIndex);
        press(SOFT_RIGHT);
        waitFor(20);
        assertEquals(3, game.menu.count);
        keys(SOFT_RIGHT, SOFT_RIGHT);
        waitFor(18);
    }
}
