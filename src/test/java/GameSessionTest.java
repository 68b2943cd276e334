import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game session, in order: new game, save, load in play, quit to the main menu, main-menu
 * pages, resume, continue the saved game, pause and resume of the MIDlet. Helpers come from
 * MenuJobsTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSessionTest {
    static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN;
    static final int RIGHT = GameDriver.RIGHT, LEFT = GameDriver.LEFT;
    static final int RSOFT = GameDriver.RSOFT;

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
    }

    @Test
    public void a_newGameWithTypedNameStartsAndAutosaves() throws Exception {
        // No save: row 0 is "New game".
        keys(FIRE);
        GameDriver.waitState(12, 3000);
        // Read before the name is typed: the hero's place as the world table sets it for a new
        // game.
        short start = heroWord();
        // Grid 7x4 from text 308: A at (0,0), the last cell (6,3) deletes, V at (0,3). Seven
        // A's give six (the name holds 6), the delete takes one off, then V.
        for (int i = 0; i < 7; i++) {
            keys(FIRE);
        }
        // LEFT from (0,0) wraps to (6,0), and UP wraps to (6,3), the delete cell. FIRE deletes,
        // then RIGHT wraps to (0,3), V.
        keys(LEFT, UP, FIRE, RIGHT, FIRE);
        byte[] grid = MenuJobsTest.text(308);
        // V at (0,3) is byte 3 * 7 + 0 = 21 of the grid text.
        byte[] name = {grid[0], grid[0], grid[0], grid[0], grid[0], grid[21]};
        assertArrayEquals(name, (byte[]) GameDriver.get("heroName"));
        MenuJobsTest.assertShows("typed name", name);
        keys(RSOFT);
        // Text 16 first, then 207, the autosave's message.
        closeMessage(16);
        closeMessage(207);
        waitMap();
        assertEquals("hero where the world table puts him", start, heroWord());
        // The map index is the hero word's top bits.
        assertEquals(start >> 10, num("levelIndex"));
        assertEquals(1, ((byte[]) GameDriver.get("visitedLevels"))[num("levelIndex")]);
        Save save = new Save();
        assertArrayEquals(name, save.name);
        assertEquals(0, save.score);
        // Level 1 with 300 to the next level, as a new game starts.
        assertEquals(1, save.level);
        assertEquals(300, save.levelUpScore);
        assertArrayEquals((short[]) GameDriver.get("mapUnitData"), save.units);
    }

    @Test
    public void b_saveWritesTheRunningGameToG() throws Exception {
        // Progress set through fields (walking and battles are other tests' jobs).
        GameDriver.set("score", 123);
        GameDriver.set("coins", 7);
        keys(RSOFT);
        GameDriver.waitState(20, 3000);
        keys(FIRE);
        closeMessage(207);
        waitMap();
        Save save = new Save();
        assertEquals(123, save.score);
        assertEquals(7, save.coins);
        assertArrayEquals((short[]) GameDriver.get("mapUnitData"), save.units);
    }

    @Test
    public void c_loadInPlayBringsTheSavedValuesBack() throws Exception {
        Save save = new Save();
        GameDriver.set("score", 200);
        GameDriver.set("coins", 9);
        GameDriver.set("heroName", new byte[] {10});
        ((short[]) GameDriver.get("mapUnitData"))[1] ^= 1; // hero one column over
        keys(RSOFT);
        GameDriver.waitState(20, 3000);
        // Row 1 of state 20 loads.
        keys(DOWN);
        // FIRE pressed by hand: state -1 lasts only a frame or two.
        GameCanvas.instance.keyPressed(FIRE);
        assertTrue("map reloaded through state -1", sawState(-1, 3000));
        GameCanvas.instance.keyReleased(FIRE);
        waitMap();
        assertSaveRestored(save);
    }

    /** The hero as the last save left him. */
    private static void assertSaveRestored(Save save) {
        assertEquals(save.score, num("score"));
        assertEquals(save.coins, num("coins"));
        assertArrayEquals(save.name, (byte[]) GameDriver.get("heroName"));
        assertArrayEquals(save.units, (short[]) GameDriver.get("mapUnitData"));
        // The map follows from the hero word restored from the save.
        assertEquals(save.units[1] >> 10, num("levelIndex"));
    }

    @Test
    public void d_quitGoesToMainMenuWithResumeRow() throws Exception {
        keys(RSOFT);
        GameDriver.waitState(20, 3000);
        // Row 2 of state 20 quits to the main menu.
        keys(DOWN, DOWN, FIRE);
        GameDriver.waitState(1, 3000);
        // Two extra rows (texts 226 and 227) appear while a game runs. Rows 226 to 230 fill the
        // first page of five.
        assertEquals("game running", 2, num("extraMenuRows"));
        assertEquals(0, num("menuScroll"));
        for (int id = 226; id <= 230; id++) {
            MenuJobsTest.assertShows("menu text " + id, MenuJobsTest.text(id));
        }
    }

    @Test
    public void e_menuPagesScrollAndWrapWithExtraRows() throws Exception {
        MenuJobsTest.row(0);
        // Seven rows, five to a page. Row = menuScroll + menuChoice, so five DOWNs from row 0 give
        // 1 + 4 = row 5, About.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("page 1", 1, num("menuScroll"));
        assertEquals(4, num("menuChoice"));
        MenuJobsTest.assertShows("About on the last row", MenuJobsTest.text(231));
        keys(DOWN);
        assertEquals(2, num("menuScroll"));
        MenuJobsTest.assertShows("Exit", MenuJobsTest.text(232));
        // At scroll 2, row 0 (Resume) is off the page.
        assertFalse(MenuJobsTest.shows(MenuJobsTest.text(226)));
        keys(DOWN);
        assertEquals("wrapped to the first page", 0, num("menuScroll"));
        assertEquals(0, num("menuChoice"));
        MenuJobsTest.assertShows("Resume", MenuJobsTest.text(226));
        keys(UP);
        assertEquals("wrapped to Exit", 2, num("menuScroll"));
        assertEquals(4, num("menuChoice"));
        assertEquals(4, MenuJobsTest.pointerRow());
        keys(DOWN);
        assertEquals(0, num("menuScroll"));
    }

    @Test
    public void f_resumeReturnsToTheSameMapAndPosition() throws Exception {
        int map = num("levelIndex");
        short hero = heroWord();
        // Unsaved progress of the running game, which Resume keeps (Continue would reload).
        GameDriver.set("score", new Save().score + 1);
        int score = num("score");
        MenuJobsTest.row(0);
        keys(FIRE);
        waitMap();
        assertEquals(map, num("levelIndex"));
        assertEquals(hero, heroWord());
        assertEquals(score, num("score"));
    }

    @Test
    public void g_continueOffersAndLoadsTheSavedGame() throws Exception {
        Save save = new Save();
        // Quit to the menu (the quit test's path) with unsaved changes.
        GameDriver.set("score", save.score + 5);
        GameDriver.set("coins", save.coins + 5);
        ((short[]) GameDriver.get("mapUnitData"))[1] ^= 1;
        keys(RSOFT);
        GameDriver.waitState(20, 3000);
        // Quits with the unsaved changes still in the fields.
        keys(DOWN, DOWN, FIRE);
        GameDriver.waitState(1, 3000);
        MenuJobsTest.assertShows("Load game", MenuJobsTest.text(227));
        // Row 1 is Load game while a game runs.
        MenuJobsTest.row(1);
        keys(FIRE);
        waitMap();
        assertSaveRestored(save);
    }

    @Test
    public void h_pauseAndResumeLeavesMenuAndReadsSettings() throws Exception {
        keys(RSOFT);
        GameDriver.waitState(20, 3000);
        // Settings saved meanwhile: sound off, vibration off, difficulty 0, speed 1, hints on.
        RecordStore store = RecordStore.openRecordStore("S", true);
        byte[] settings = {0, 0, 0, 1, 1};
        store.addRecord(settings, 0, settings.length);
        store.closeRecordStore();
        // Difficulty must differ before the pause, or reading the settings would go unseen.
        assertNotEquals(0, num("difficulty"));
        GameMidlet.instance.pauseApp();
        // startApp after pauseApp reads store "S" again and leaves the menu for the map.
        GameMidlet.instance.startApp();
        waitMap();
        MenuJobsTest.assertSettings(false, false, 0, 1, true);
    }

    // ---------------------------------------------------------------- helpers

    static int num(String name) {
        return MenuJobsTest.num(name);
    }

    static void keys(int... codes) throws Exception {
        MenuJobsTest.keys(codes);
    }

    /** Word 1 of the hero's entry in the world unit table: x | y << 5 | map << 10. */
    static short heroWord() {
        return ((short[]) GameDriver.get("mapUnitData"))[1];
    }

    /** Waits for the message box with text id and closes it with FIRE. */
    static void closeMessage(int id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Waits while neither message state is shown or a change is still pending.
        while (GameDriver.state() != 7 && GameDriver.state() != 11 || num("nextState") != -100) {
            assertTrue("message " + id + " (state " + GameDriver.state() + ")", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        short[] lines = (short[]) GameDriver.get("textLines");
        assertEquals("message " + id, SpriteRenderer.textOffsets[id], lines[0]);
        assertEquals(SpriteRenderer.textOffsets[id + 1], lines[lines.length - 1]);
        // Only the first laid-out line is compared on screen.
        MenuJobsTest.assertShows("message " + id, MenuJobsTest.line(lines, 0));
        keys(FIRE);
    }

    /** Waits until the map is shown and takes keys (hero's turn, view not moving). */
    static void waitMap() throws Exception {
        GameDriver.waitState(0, 5000);
        long end = System.currentTimeMillis() + 5000;
        // The map takes keys only on the hero's turn, with no panning, animation or pending
        // change.
        while ((Boolean) GameDriver.get("panningView") || (Boolean) GameDriver.get("animating") || num("turnOwner") != 0
                || num("nextState") != -100 || GameDriver.state() != 0) {
            assertTrue("map not ready", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // A short wait so the next key lands after the frame is drawn.
        Thread.sleep(100);
    }

    /** Polls the screen state closely, as it may last only a frame or two. */
    static boolean sawState(int state, long millis) throws Exception {
        // Polls every 2 ms, since state -1 may last only a frame or two.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(2)) {
            if (GameDriver.state() == state) {
                return true;
            }
        }
        return false;
    }

    /** The fields of record "G" up to the world unit table, in saveGame's order. */
    static final class Save {
        int difficulty, coins, score, level, levelUpScore;
        byte[] name;
        short[] units;

        Save() throws Exception {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(MenuJobsTest.record("G")));
            difficulty = in.readByte();
            // A length byte, then that many name bytes.
            name = new byte[in.readByte()];
            in.readFully(name);
            coins = in.readShort();
            score = in.readShort();
            level = in.readByte();
            levelUpScore = in.readShort();
            // These fields and the two length-prefixed blocks are skipped unread. They only have
            // to be passed to reach the unit table.
            in.skipBytes(4 + 2);
            in.skipBytes(in.readByte());
            in.skipBytes(in.readByte());
            // A short count of units, then that many shorts.
            units = new short[in.readShort()];
            for (int i = 0; i < units.length; i++) {
                units[i] = in.readShort();
            }
        }
    }
}
