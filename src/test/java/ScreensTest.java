/*
 * Drives one running game through its help, options and exit screens with harness key presses,
 * then tests the list menu, text paginator, multi-tap editor and settings loader directly. The
 * tests share that game and run in name order, so each screen test ends back on screen 18, where
 * the next one starts. The exit test is named to sort last because it destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, help, options and exit, as a player uses them; and the UI rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        // One game is started for the whole class, so state left by one test carries into the
        // next.
        startGame("");
    }

    @Test
    public void helpShowsEachPageAndScrolls() throws Exception {
        choose(6);
        waitFor(26);
        choose(20);
        waitFor(27);
        TextPaginator page = StarWars_BFTR.promptText;
        // pageCount is compared with linesPerPage, so it counts lines rather than pages.
        assertTrue("instructions longer than a page", page.pageCount > page.linesPerPage);
        // FIRE advances by exactly one page of lines, as the next assertion checks.
        press(FIRE);
        assertEquals(page.linesPerPage, page.pageIndex);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitFor(26);
        choose(22);
        waitFor(29);
        choose(24);
        waitFor(31);
        assertTrue(page.pageCount > 0);
        press(SOFT_RIGHT);
        waitFor(29);
        keys(SOFT_RIGHT, SOFT_RIGHT);
        // Ending on screen 18 is what the following tests assume as their starting point.
        waitFor(18);
    }

    @Test
    public void optionsToggleMusicAboutAndResetWithConfirmation() throws Exception {
        boolean music = StarWars_BFTR.musicOn;
        choose(7);
        waitFor(34);
        choose(music ? 13 : 14);
        assertEquals(!music, StarWars_BFTR.musicOn);
        // Putting the old value back in memory before reloading means the next assertion passes
        // only if the toggled value was written to the record store.
        StarWars_BFTR.musicOn = music;
        game.loadSaveData(MidletBase.loadSettings());
        assertEquals("the setting is kept in the record store", !music, StarWars_BFTR.musicOn);

        choose(12);
        waitFor(35);
        press(FIRE);
        waitFor(34);

        // A non-default score makes the two answers to the reset prompt tell apart: one leaves
        // 123, the other restores 10000 and turns music off.
        StarWars_BFTR.highScores[0] = 123;
        choose(19);
        waitFor(37);
        choose(37);
        waitFor(34);
        assertEquals(123, StarWars_BFTR.highScores[0]);
        choose(19);
        waitFor(37);
        choose(36);
        waitFor(34);
        assertFalse(StarWars_BFTR.musicOn);
        assertEquals(10000, StarWars_BFTR.highScores[0]);
        // Reloading proves the reset was saved as well as applied in memory.
        game.loadSaveData(MidletBase.loadSettings());
        assertEquals(10000, StarWars_BFTR.highScores[0]);
        press(SOFT_RIGHT);
        waitFor(18);
    }

    @Test
    public void zExitAsksForConfirmation() throws Exception {
        choose(122);
        waitFor(37);
        choose(37);
        waitFor(18);
        choose(122);
        waitFor(37);
        choose(36);
        // The pause gives the exit time to complete before the private flag is read.
        Thread.sleep(300);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // Reflection is used because MIDlet keeps this flag private.
        assertTrue(destroyed.getBoolean(game));
    }

    @Test
    public void listMenuWrapsAndScrolls() {
        ListMenu list = new ListMenu();
        // Six items in a box three lines high (plus 4) means the list cannot show them all, so
        // wrapping has to scroll.
        list.init(6, game.font, 0, 0, -1, game.font.lineHeight() * 3 + 4, MidletBase.display);
        for (int i = 0; i < 6; ++i) {
            list.addItem("item" + i, 100 + i, null);
        }
        assertEquals(-1, list.handleKey(15));
        assertEquals("up from the top wraps to the last item", 5, list.selected);
        // The top moves so the last item sits on the bottom row; with three visible rows the top
        // would be 3, showing items 3 to 5.
        assertEquals(5 - list.visibleRows + 1, list.top);
        // Key 13 returns the id given to the selected item in addItem, here 100 + 5.
        assertEquals(105, list.handleKey(13));
        // Going down from the last item wraps to the first and scrolls back to the top.
        list.handleKey(16);
        assertEquals(0, list.selected);
        assertEquals(0, list.top);
        for (int i = 0; i < 4; ++i) {
            list.handleKey(8);
        }
        assertEquals(4, list.selected);
        assertTrue("the selection stays visible", list.top <= 4 && 4 < list.top + list.visibleRows);
        assertEquals(-2, list.handleKey(3));
        list.select(1);
        assertEquals("selecting above the top scrolls up to it", 1, list.top);
        ListMenu shorter = new ListMenu();
        shorter.init(2, game.font, 0, 0, -1, game.font.lineHeight() * 3 + 4, MidletBase.display);
        shorter.addItem("item0", 100, null);
        shorter.addItem("item1", 101, null);
        shorter.select(1);
        assertEquals("a list shorter than its rows stays at its first item", 0, shorter.top);
    }

    @Test
    public void textPaginatorBreaksLinesAndScrollsWithinBounds() {
        TextPaginator text = new TextPaginator();
        text.setBounds(0, 0, 80, game.font.lineHeight() * 2);
        // At width 80 the words wrap onto many lines, and the '|' also splits "one" onto its own
        // line.
        text.layout("one|two three four five six seven eight nine ten eleven twelve", game.font, MidletBase.display);
        assertTrue(text.pageCount > 3);
        assertEquals(2, text.linesPerPage);
        // The key is handled at the first line, but the index cannot go below 0.
        assertTrue(text.handleKey(15));
        assertEquals(0, text.pageIndex);
        for (int i = 0; i < 20; ++i) {
            text.handleKey(16);
        }
        // pageIndex stops where the last page of lines is full, not at the last line.
        assertEquals("scrolls until the last line shows", text.pageCount - text.linesPerPage, text.pageIndex);
        assertTrue(text.scrollForward());
        text.setBounds(0, 0, 500, game.font.lineHeight() * 2);
        text.layout("one|two", game.font, MidletBase.display);
        assertEquals("'|' forces a break", 2, text.pageCount);
        assertFalse(text.handleKey(13));
    }

    @Test
    public void multiTapEditorTypesCyclesAndDeletes() {
        MultiTapEditor field = StarWars_BFTR.commands.findItem(1);
        field.setText("");
        field.setActive(true);
        field.handleKey(4);
        field.handleKey(4);
        // Three presses of the same key cycle G, H, I, and pressing another key commits the I.
        field.handleKey(4);
        field.handleKey(6);
        field.handleKey(2);
        field.handleKey(2);
        field.setActive(false);
        assertEquals("GHI then MNO then ABC", "IMB", field.getText());
        // Three letters are below the 4 to 10 range the field requires.
        assertFalse("4-10 letters", field.isInRange());
        field.setActive(true);
        field.handleKey(9);
        field.handleKey(19);
        field.handleKey(19);
        field.setActive(false);
        assertEquals("IM", field.getText());
        field.setText("ABCDE");
        assertTrue(field.isInRange());
        assertFalse("an inactive field takes no keys", field.handleKey(2));
    }

    @Test
    public void settingsWithoutTheSignatureAreRejected() {
        StarWars_BFTR.campaignLevel = 5;
        game.playerName = "LUKE";
        byte[] saved = game.saveData();
        // Clearing the first byte breaks the signature, so loading falls back to the defaults:
        // campaign level 0 and name "MYNAME".
        saved[0] = 0;
        game.loadSaveData(saved);
        assertEquals("a record without the signature resets the settings", 0, StarWars_BFTR.campaignLevel);
        assertEquals("MYNAME", game.playerName);
    }
}
