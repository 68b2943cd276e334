import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs on the first map (level 9) of a new game, in order on one running game: walk, end the
 * day, inspect a unit, the choice-dialog unit and the battle unit (last, as the game then stays
 * in the battle; the wolves start it by walking into the hero on their turn at the end of the
 * day, the computer side of ending the day). Unit positions are read from mapUnitData (4 shorts per
 * unit, word 1 = x | y << 5 | level << 10). The static helpers are shared with MapTravelTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapWalkTest {
    /**
     * Indexes of world units: unit n's four shorts start at mapUnitData[n * 4].
     */
    static final int CAMP = 6, WOLVES = 2, CHEST = 3;
    /** MicroEmulator's device shows the canvas this many pixels down its display. */
    static final int TOP = 22;
    /** States seen by a watcher polling every 5 ms since the last walkTo. */
    static final Set<Integer> seen = Collections.synchronizedSet(new HashSet<Integer>());

    @BeforeClass
    public static void startGame() throws Exception {
        newGame();
    }

    /** New game from the main menu (no save yet): name entry, intro and save messages, map. */
    static void newGame() throws Exception {
        GameDriver.start();
        // Polls every 5 ms so that screens shown only briefly between key presses still land in
        // seen.
        Thread watcher = new Thread() {
            public void run() {
                while (true) {
                    seen.add(GameDriver.state());
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // A daemon thread, so that its endless loop does not keep the JVM alive after the tests.
        watcher.setDaemon(true);
        watcher.start();
        GameDriver.key(GameDriver.FIRE);
        // Per the class comment, state 12 is the name entry, which RSOFT then accepts.
        GameDriver.waitState(12, 5000);
        GameDriver.key(GameDriver.RSOFT);
        message();
        GameDriver.key(GameDriver.FIRE);
        message();
        GameDriver.key(GameDriver.FIRE);
        idle();
        // State 0 is the map with the player to move.
        assertEquals(0, GameDriver.state());
    }

    static int num(String field) {
        return GameDriver.num(field);
    }

    static short[] units() {
        return (short[]) GameDriver.get("mapUnitData");
    }

    /** Tile {x, y} of a world unit. */
    static int[] tile(int unit) {
        // Word 1 packs x in bits 0-4 and y in bits 5-9, e.g. 9443 = 3 | 7 << 5 | 9 << 10 gives
        // tile {3, 7}.
        int w = units()[unit * 4 + 1];
        return new int[] {w & 31, w >> 5 & 31};
    }

    static int unitLevel(int unit) {
        // Level is everything above bit 9; 31 << 10 = 31744 still fits a positive short, so no
        // sign bits creep in.
        return units()[unit * 4 + 1] >> 10;
    }

    static int cursorX() {
        // Screen column plus the view offset divided by 16, e.g. selectorCol 2 with offsetX 48
        // gives tile 5.
        return num("selectorCol") + num("offsetX") / 16;
    }

    static int cursorY() {
        return num("selectorRow") + num("offsetY") / 16;
    }

    static void cursorTo(int x, int y) throws Exception {
        // Moves along x first, then y, with at most 40 presses; the assert below fails if the
        // cursor never got there.
        for (int i = 0; i < 40 && (cursorX() != x || cursorY() != y); i++) {
            GameDriver.key(cursorX() < x ? GameDriver.RIGHT : cursorX() > x ? GameDriver.LEFT
                    : cursorY() < y ? GameDriver.DOWN : GameDriver.UP);
        }
        assertArrayEquals("cursor", new int[] {x, y}, new int[] {cursorX(), cursorY()});
    }

    /** Cursor to the tile, FIRE plans the path, FIRE again walks it (or bumps the unit there). */
    static void walkTo(int x, int y) throws Exception {
        cursorTo(x, y);
        GameDriver.key(GameDriver.FIRE);
        assertNotNull("path planned", GameDriver.get("movePath"));
        // Cleared just before the walking FIRE, so seen holds only the states of this walk.
        seen.clear();
        GameDriver.key(GameDriver.FIRE);
        idle();
    }

    /**
     * Waits until the hero stands idle on the map with the player to move, or another screen
     * (message, dialogue, battle) is open.
     */
    static void idle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Gives the last key time to start its effect, so the map does not count as settled before
        // the walk has begun.
        Thread.sleep(100);
        while (true) {
            int st = GameDriver.state();
            // nextState -100 means no screen change is pending.
            boolean settled = num("nextState") == -100;
            // Any open screen other than 0 and -1 counts as settled (message, dialogue, battle);
            // -1 is never a stop.
            if (settled && st != 0 && st != -1) {
                break;
            }
            // On the map the player must be to move, any end-of-day work done, and no animation or
            // view panning running.
            if (settled && st == 0 && num("turnOwner") == 0 && num("endDayStep") == 0
                    && !(Boolean) GameDriver.get("animating") && !(Boolean) GameDriver.get("panningView")) {
                break;
            }
            assertTrue("game did not settle, state " + st, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    /** Waits for a message box (state 7, or 11 when long) and returns the id of the text shown. */
    static int message() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // By precedence this loops until the state is 7 or 11 and no change is pending.
        while (GameDriver.state() != 7 && GameDriver.state() != 11 || num("nextState") != -100) {
            assertTrue("no message, state " + GameDriver.state(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(200);
        return shownText();
    }

    /** The text id whose lines textLines holds (textLines runs from its text offset to the next). */
    static int shownText() {
        short[] lines = (short[]) GameDriver.get("textLines");
        short[] offsets = SpriteRenderer.textOffsets;
        for (int t = 0; t < offsets.length - 1; t++) {
            // The offsets[t] < offsets[t + 1] check skips empty texts, e.g. with offsets {0, 40,
            // 40, 95}, lines from 40 to 95 match text 2, not the empty text 1.
            if (offsets[t] == lines[0] && offsets[t + 1] == lines[lines.length - 1] && offsets[t] < offsets[t + 1]) {
                return t;
            }
        }
        return -1;
    }

    /** Map menu (LS) item k (k x DOWN, FIRE). */
    static void mapMenu(int item) throws Exception {
        GameDriver.key(GameDriver.LSOFT);
        GameDriver.waitState(15, 3000);
        // Item k is reached with k DOWN presses from the top item.
        for (int i = 0; i < item; i++) {
            GameDriver.key(GameDriver.DOWN);
        }
        GameDriver.key(GameDriver.FIRE);
    }

    @Test
    public void j10WalkOnTheMap() throws Exception {
        int[] start = tile(0);
        int x = start[0] + 3, y = start[1];
        cursorTo(x, y);
        GameDriver.key(GameDriver.FIRE);
        byte[] path = (byte[]) GameDriver.get("movePath");
        // Two bytes (x, y) per step, so 3 steps give 6 bytes, the last pair at 4 and 5.
        assertEquals("3 steps planned", 6, path.length);
        assertArrayEquals("path ends on the cursor", new byte[] {(byte) x, (byte) y}, new byte[] {path[4], path[5]});
        assertArrayEquals("planning does not move", start, tile(0));
        GameDriver.key(GameDriver.FIRE);
        idle();
        assertArrayEquals("hero walked", new int[] {x, y}, tile(0));
        assertEquals("3 moves used", 3, num("movesUsed"));

        // A target on water: message 210, the hero stays.
        cursorTo(x, 0);
        GameDriver.key(GameDriver.FIRE);
        assertEquals(210, message());
        GameDriver.key(GameDriver.FIRE);
        idle();
        assertArrayEquals(new int[] {x, y}, tile(0));

        // '#' walks the planned path.
        cursorTo(x + 1, y - 1);
        GameDriver.key(GameDriver.FIRE);
        // '#' walks the planned path in place of a second FIRE.
        GameDriver.key('#');
        idle();
        assertArrayEquals(new int[] {x + 1, y - 1}, tile(0));
        // From (x, y) to (x + 1, y - 1) takes 2 steps, giving 3 + 2 = 5 moves.
        assertEquals(5, num("movesUsed"));
    }

    @Test
    public void j12EndTheDay() throws Exception {
        int moves = units()[2] & 31; // the hero's moves per day: word 2 bits 0-4
        int[] at = tile(0);
        // E.g. 8 moves with 5 used leaves 3, so the target is 4 tiles west and the hero stops 3
        // tiles west.
        int left = moves - num("movesUsed");
        // A path one tile longer than the moves left: the hero stops when they are used up and
        // the day ends by itself; the rest of the path is kept for the next day.
        cursorTo(at[0] - left - 1, at[1]);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.key(GameDriver.FIRE);
        idle();
        assertArrayEquals(new int[] {at[0] - left, at[1]}, tile(0));
        assertEquals("day 1", 1, num("dayCount"));
        assertEquals("moves refilled", 0, num("movesUsed"));
        byte[] rest = (byte[]) GameDriver.get("movePath");
        // Only the one unwalked step pair is left.
        assertArrayEquals("rest of the path", new byte[] {(byte) (at[0] - left - 1), (byte) at[1]}, rest);
        GameDriver.key('#');
        idle();
        assertArrayEquals(new int[] {at[0] - left - 1, at[1]}, tile(0));
        assertEquals(1, num("movesUsed"));

        // '*' ends the day.
        GameDriver.key('*');
        idle();
        assertEquals(2, num("dayCount"));
        assertEquals(0, num("movesUsed"));

        // Map menu item 6 ends the day.
        walkTo(at[0] - left, at[1]);
        assertEquals(1, num("movesUsed"));
        mapMenu(6);
        idle();
        assertEquals(0, GameDriver.state());
        assertEquals(3, num("dayCount"));
        assertEquals(0, num("movesUsed"));
    }

    @Test
    public void j13InspectAUnit() throws Exception {
        int[] wolves = tile(WOLVES);
        cursorTo(wolves[0], wolves[1]);
        GameDriver.key('0');
        assertEquals("weak unit", 302, message());
        GameDriver.key(GameDriver.FIRE);
        idle();

        // Strength = (word 0 >> 8) * (5 + level) / 5; 18 * 14 / 5 = 50 is "deadly" (set by field).
        short[] d = units();
        short word0 = d[WOLVES * 4];
        // Keeps the low byte and sets the strength byte to 18.
        d[WOLVES * 4] = (short) (word0 & 0xff | 18 << 8);
        cursorTo(wolves[0], wolves[1]);
        GameDriver.key('0');
        int shown = message();
        // Restored before the assert, so a failure cannot leave stronger wolves for the battle
        // test.
        d[WOLVES * 4] = word0;
        GameDriver.key(GameDriver.FIRE);
        idle();
        assertEquals("deadly unit", 304, shown);

        // A chest has no strength: no message.
        int[] chest = tile(CHEST);
        cursorTo(chest[0], chest[1]);
        GameDriver.key('0');
        // Leaves time for a message to open if one were coming.
        Thread.sleep(300);
        assertEquals(0, GameDriver.state());
        assertEquals(-100, num("nextState"));
    }

    @Test
    public void j15aChoiceDialogUnit() throws Exception {
        int[] camp = tile(CAMP);
        // Walking onto the camp bumps it and opens its dialogue.
        walkTo(camp[0], camp[1]);
        assertEquals("choice dialogue", 14, GameDriver.state());
        assertEquals("question", 17, shownText());
        // R: second choice ("ask about the road", script 8: message 21); the camp stays.
        GameDriver.key(GameDriver.RIGHT);
        assertEquals(1, num("choiceIndex"));
        GameDriver.key(GameDriver.FIRE);
        assertEquals(21, message());
        GameDriver.key(GameDriver.FIRE);
        idle();
        // Level 9 is the map's level, so the camp is still there.
        assertEquals(9, unitLevel(CAMP));

        // R, L: first choice ("hire", script 7): the troops join the first stack, the camp leaves.
        byte[] army = (byte[]) GameDriver.get("armyData");
        // armyData[0] is the first stack's type and armyData[1] its count.
        int before = army[1];
        walkTo(camp[0], camp[1]);
        assertEquals(14, GameDriver.state());
        // RIGHT then LEFT goes back to the first choice.
        GameDriver.keys(GameDriver.RIGHT, GameDriver.LEFT);
        assertEquals(0, num("choiceIndex"));
        GameDriver.key(GameDriver.FIRE);
        idle();
        assertEquals(0, GameDriver.state());
        army = (byte[]) GameDriver.get("armyData");
        assertEquals("same type", 0, army[0]);
        assertTrue("stack grew from " + before + " to " + army[1], army[1] >= before + 5);
        // Level 31 marks the camp as gone.
        assertEquals("camp gone", 31, unitLevel(CAMP));
    }

    @Test
    public void j15bBattleUnit() throws Exception {
        int[] wolves = tile(WOLVES);
        int day = num("dayCount");
        walkTo(wolves[0] - 1, wolves[1]);
        int[] hero = tile(0);
        assertArrayEquals(new int[] {wolves[0] - 1, wolves[1]}, hero);
        // End the day next to the wolves (1 move): on their turn they walk into the hero and
        // their script (word 2 >> 5 = 1) starts the battle.
        GameDriver.key('*');
        // State 6 is the battle; the computer turn can take a while, hence 10 s.
        GameDriver.waitState(6, 10000);
        assertEquals(day + 1, num("dayCount"));
        assertEquals("unit met", WOLVES, num("encounterUnit"));
        assertArrayEquals("hero stayed", hero, tile(0));
        short[] ids = (short[]) GameDriver.get("unitDrawOrder");
        short[] values = (short[]) GameDriver.get("battleUnits");
        byte[] army = (byte[]) GameDriver.get("armyData");
        byte[] slots = (byte[]) GameDriver.get("armySlotInfo");
        // slots[0] is where the stacks start in armyData and slots[1] how many there are.
        int stacks = slots[1];
        assertTrue("enemy groups", ids.length > stacks);
        for (int i = 0; i < stacks; i++) {
            // Own stacks come first in battleUnits, one pair per stack, its first value being the
            // stack's type.
            assertEquals("own stack " + i, army[slots[0] + i * 2], values[i * 2]);
        }
        // The first enemy entry follows right after the own stacks.
        assertEquals("enemy kind = word 0 >> 1 & 15", units()[WOLVES * 4] >> 1 & 15, values[stacks * 2]);
    }
}
