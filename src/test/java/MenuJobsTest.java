import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Main-menu jobs start, menu, options, help, about and exit on one running game without a saved
 * game, in that order; exit ends the game, so it runs last. The static helpers are shared with GameSessionTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN;
    static final int RIGHT = GameDriver.RIGHT, LSOFT = GameDriver.LSOFT, RSOFT = GameDriver.RSOFT;

    @BeforeClass
    public static void startGame() throws Exception {
        // Only starts the game; the tests begin on the main menu without a new game.
        GameDriver.start();
    }

    /** A failed job leaves its screen; go back to the menu so the next job starts there. */
    @After
    public void backToMenu() throws Exception {
        int state = GameDriver.state();
        // 8, 9 and 10 are the about, help and options screens; RSOFT leaves each for state 1.
        if (state == 8 || state == 9 || state == 10) {
            keys(RSOFT);
            GameDriver.waitState(1, 3000);
        }
    }

    @Test
    public void j1_startReachesMainMenuWithItsTextsAndSound0() throws Exception {
        assertEquals(1, GameDriver.state());
        assertEquals("loading ran all steps", 12, ((Number) GameDriver.get("initStep")).intValue());
        // No "G" yet: no Continue/Resume rows, the first page starts at text 228.
        assertNull(record("G"));
        assertEquals(0, num("extraMenuRows"));
        assertEquals(2, num("menuScroll"));
        // Texts 228-232 are the five rows of the first page.
        for (int id = 228; id <= 232; id++) {
            assertShows("menu text " + id, text(id));
        }
        // SoundEffect.playSound(0) put /0.spf's Sound on the shared track.
        Object[] sounds = (Object[]) field(SoundEffect.class, null, "sounds");
        Object track = field(SoundEffect.class, null, "soundTrack");
        Object sound0 = field(sounds[0].getClass(), sounds[0], "sound");
        assertNotNull("/0.spf loaded", sound0);
        assertSame(sound0, field(track.getClass(), track, "sound"));
        assertTrue((Boolean) field(track.getClass(), track, "playing"));
    }

    @Test
    public void j2_menuCursorMovesWrapsAndFireSelectsItsRow() throws Exception {
        assertEquals(0, pointerRow());
        keys(DOWN);
        assertEquals(1, num("menuChoice"));
        assertEquals(1, pointerRow());
        // From row 1, the first UP reaches row 0 and the second wraps to row 4.
        keys(UP, UP);
        assertEquals("up from the first row wraps to Exit", 4, num("menuChoice"));
        assertEquals(4, pointerRow());
        // From row 4, the first DOWN wraps to row 0 and the second reaches row 1.
        keys(DOWN, DOWN);
        assertEquals("down from Exit wraps to the first row", 1, num("menuChoice"));
        assertEquals(2, num("menuScroll"));
        // FIRE on row 1 (Options) opens the options; RSOFT returns to the same row.
        keys(FIRE);
        GameDriver.waitState(10, 3000);
        keys(RSOFT);
        GameDriver.waitState(1, 3000);
        assertEquals(1, num("menuChoice"));
        assertEquals(1, pointerRow());
    }

    @Test
    public void j6_optionsChangedSavedToSAndReadBack() throws Exception {
        row(1);
        keys(FIRE);
        GameDriver.waitState(10, 3000);
        boolean sound = SoundEffect.soundEnabled, vibration = SoundEffect.vibrationEnabled;
        int difficulty = num("difficulty"), speed = num("moveSpeed");
        boolean hints = (Boolean) GameDriver.get("cellMarksOn");
        // Stops: 0/1 sound, 2/3 vibration, 4/5 difficulty -/+, 6/7 speed -/+, 8/9 hints.
        keys(FIRE);
        // Stop 2 toggles vibration.
        keys(DOWN, DOWN, FIRE);
        // Stop 5 raises difficulty, wrapping: 2 becomes 0.
        keys(DOWN, DOWN, DOWN, FIRE);
        // Stop 6 lowers speed, which is (speed + 2) % 3, e.g. 0 becomes 2.
        keys(DOWN, FIRE);
        // Stop 8 toggles hints.
        keys(DOWN, DOWN, FIRE);
        assertSettings(!sound, !vibration, (difficulty + 1) % 3, (speed + 2) % 3, !hints);
        // The difficulty names are texts 248 to 250.
        assertShows("new difficulty shown", text(248 + num("difficulty")));
        // Leaving the options writes record "S".
        keys(RSOFT);
        GameDriver.waitState(1, 3000);
        // Record "S" holds sound, vibration, difficulty, speed and hints in that order, with 1 for
        // a setting turned on.
        byte[] expected = {(byte) (sound ? 0 : 1), (byte) (vibration ? 0 : 1), (byte) ((difficulty + 1) % 3),
                (byte) ((speed + 2) % 3), (byte) (hints ? 0 : 1)};
        assertArrayEquals(expected, record("S"));
        // Put the old values back in memory; loadSettings must bring the saved ones back.
        SoundEffect.soundEnabled = sound;
        SoundEffect.vibrationEnabled = vibration;
        GameDriver.set("difficulty", (byte) difficulty);
        GameDriver.set("moveSpeed", (byte) speed);
        GameDriver.set("cellMarksOn", hints);
        GameDriver.call("loadSettings");
        assertSettings(!sound, !vibration, (difficulty + 1) % 3, (speed + 2) % 3, !hints);
    }

    static void assertSettings(boolean sound, boolean vibration, int difficulty, int speed, boolean hints) {
        assertEquals("sound", sound, SoundEffect.soundEnabled);
        assertEquals("vibration", vibration, SoundEffect.vibrationEnabled);
        assertEquals("difficulty", difficulty, num("difficulty"));
        assertEquals("speed", speed, num("moveSpeed"));
        assertEquals("hints", hints, GameDriver.get("cellMarksOn"));
    }

    @Test
    public void j7_helpShowsText309PageByPage() throws Exception {
        // Help is row 2; the left soft key selects as FIRE does.
        row(2);
        keys(LSOFT);
        GameDriver.waitState(9, 3000);
        short[] lines = (short[]) GameDriver.get("textLines");
        // Help is text 309 wrapped at width 96.
        assertArrayEquals(SpriteRenderer.wrapText(309, 96), lines);
        assertShows("first line", line(lines, 0));
        keys(DOWN);
        int page = num("textScroll");
        assertTrue("DOWN turns a whole page", page > 1);
        assertShows("first line of page 2", line(lines, page));
        assertFalse(shows(line(lines, 0)));
        keys(UP);
        assertEquals(0, num("textScroll"));
        keys(RSOFT);
        GameDriver.waitState(1, 3000);
    }

    @Test
    public void j8_aboutShowsTheJadVersion() throws Exception {
        assertEquals("1.0.0", GameMidlet.appVersion);
        row(3);
        keys(FIRE);
        GameDriver.waitState(8, 3000);
        // Glyph codes from make_resources.py: digits 0-9 are glyphs 0-9, '.' is glyph 62.
        byte[] version = {1, 62, 0, 62, 0};
        ByteArrayOutputStream about = new ByteArrayOutputStream();
        // The about text is text 306, then the version glyphs, then text 307.
        about.write(text(306), 0, text(306).length);
        about.write(version, 0, version.length);
        about.write(text(307), 0, text(307).length);
        assertArrayEquals(about.toByteArray(), (byte[]) GameDriver.get("composedText"));
        assertShows("version on screen", version);
        keys(RSOFT);
        GameDriver.waitState(1, 3000);
    }

    @Test
    public void j9_exitAsksAndNoKeepsYesEndsTheGame() throws Exception {
        row(4);
        keys(FIRE);
        GameDriver.waitState(22, 3000);
        assertShows("question 205", text(205));
        // RIGHT picks the second answer, which keeps the game running.
        keys(RIGHT, FIRE);
        GameDriver.waitState(1, 3000);
        assertFalse(GameMidlet.destroyed);
        keys(FIRE);
        GameDriver.waitState(22, 3000);
        // This time FIRE takes the first answer at once, which ends the game.
        keys(FIRE);
        assertTrue(GameMidlet.destroyed);
    }

    // ---------------------------------------------------------------- helpers

    static int num(String name) {
        return GameDriver.num(name);
    }

    static Object field(Class<?> c, Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared in c itself; setAccessible opens private
        // ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Gives keys as GameDriver.keys does, but holds each one until the game has read it
     * (pendingKey back to 0), so that a slow frame under load cannot lose an arrow key.
     */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            GameCanvas.instance.keyPressed(code);
            long end = System.currentTimeMillis() + 1000;
            do {
                // A do-while, so every key is held at least 80 ms, and at most about 1 s if the
                // game never reads it.
                Thread.sleep(80);
            } while (num("pendingKey") != 0 && System.currentTimeMillis() < end);
            GameCanvas.instance.keyReleased(code);
            // A gap after release before the next key is given.
            Thread.sleep(320);
        }
    }

    /** Moves the main-menu cursor to row r of the current page. */
    static void row(int r) throws Exception {
        // At most 5 presses, one per row, with no use of wrapping.
        for (int i = 0; i < 5 && num("menuChoice") != r; i++) {
            keys(num("menuChoice") < r ? DOWN : UP);
        }
        assertEquals("menu row (state " + GameDriver.state() + ")", r, num("menuChoice"));
    }

    /** Glyph bytes of text id from the game's text table. */
    static byte[] text(int id) {
        return GameDriver.text(id);
    }

    /** Glyph bytes of line i of a line-offset table into the game's text data. */
    static byte[] line(short[] lines, int i) {
        // Line i runs from lines[i] up to lines[i + 1], so i must be below lines.length - 1.
        return java.util.Arrays.copyOfRange(SpriteRenderer.textData, lines[i], lines[i + 1]);
    }

    /** Which main-menu row has the pointer (frame 27) at its right end, or -1. */
    static int pointerRow() throws Exception {
        byte[] rows = (byte[]) GameDriver.get("menuRegions");
        // Retries for up to 2 s because the frame may not have been redrawn yet.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            BufferedImage s = GameDriver.screen();
            Rectangle o = origin();
            for (int i = 0; i < 5; i++) {
                // Each row is searched in a strip from 4 pixels left to 8 pixels right of r[2];
                // the first row with a white pixel there wins.
                int[] r = (int[]) GameDriver.call("layoutRect", rows, i);
                for (int y = r[1]; y < r[3] + 8; y++) {
                    for (int x = r[2] - 4; x < r[2] + 8; x++) {
                        // The mask drops alpha before comparing colours.
                        if ((s.getRGB(o.x + x, o.y + y) & 0xffffff) == 0xffffff) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /** Where the canvas lies on the display image (below the device's status area). */
    static Rectangle origin() {
        return ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
    }

    static void assertShows(String what, byte[] glyphs) throws Exception {
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (shows(glyphs)) {
                return;
            }
        }
        throw new AssertionError(what + " not on screen");
    }

    /**
     * True if the display shows the glyphs, drawn with the game's font, somewhere on the canvas:
     * within the box around the drawn glyphs every glyph pixel matches and no other pixel has the
     * glyph colour.
     */
    static boolean shows(byte[] glyphs) {
        // The margins keep the drawn glyphs from being clipped.
        int w = SpriteRenderer.measureText(glyphs, 0, glyphs.length) + 8, h = SpriteRenderer.getLineHeight() + 4;
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        // Magenta marks background; every other pixel counts as glyph ink.
        g.setColor(0xff00ff);
        g.fillRect(0, 0, w, h);
        SpriteRenderer.drawTextBytes(g, glyphs, 0, glyphs.length, 0, 0, 0, new int[] {0, 0, w, h});
        BufferedImage p = (BufferedImage) ((J2SEMutableImage) image).getImage();
        // Box of the glyph pixels; with no glyphs the box stays empty and the first offset
        // matches.
        int ink = -1, x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((p.getRGB(x, y) & 0xffffff) != 0xff00ff) {
                    ink = p.getRGB(x, y) & 0xffffff;
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                }
            }
        }
        BufferedImage s = GameDriver.screen();
        Rectangle o = origin();
        // Only a window of 120 x 130 pixels from the canvas origin is searched, and the box must
        // fit inside it.
        for (int dy = o.y; dy + y1 - y0 < o.y + 130; dy++) {
            search:
            for (int dx = o.x; dx + x1 - x0 < o.x + 120; dx++) {
                for (int y = y0; y <= y1; y++) {
                    for (int x = x0; x <= x1; x++) {
                        int pc = p.getRGB(x, y) & 0xffffff, sc = s.getRGB(dx + x - x0, dy + y - y0) & 0xffffff;
                        // Glyph pixels must match exactly, and background pixels inside the box
                        // must not show the ink colour.
                        if (pc == 0xff00ff ? sc == ink : sc != pc) {
                            continue search;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Record 1 of a record store (the game keeps one record per store), or null if none. */
    static byte[] record(String name) {
        try {
            // Without creating, a missing store throws, and any failure returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
