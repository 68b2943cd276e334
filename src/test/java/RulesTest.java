import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the jobs rest on, called with small inputs set through fields while the game waits
 * in the main menu: inside the canvas lock, with the screen state the rule runs in, so no frame
 * sees them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /** What the last callIn left queued: next state, message text id (-1 none), pendingLevel, panningView, choosingTarget. */
    private static int next, message, tool;
    private static boolean walking, casting;

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
    }

    private static void set(String name, Object value) {
        GameDriver.set(name, value);
    }

    private static int num(String name) {
        Object v = GameDriver.get(name);
        // Boolean fields read as 1 or 0, so flags and numbers go through the same reader.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    private static byte[] bytes(String name) {
        return (byte[]) GameDriver.get(name);
    }

    /** Calls a rule with screenState = state under the canvas lock, notes what it queued, then puts the menu back. */
    private static Object callIn(int state, String name, Object... args) throws Exception {
        // The lock is held for the whole set-call-restore sequence. A frame therefore never draws
        // with the borrowed screenState or a half-reset queue.
        synchronized (GameCanvas.instance) {
            int old = num("screenState");
            set("screenState", (short) state);
            set("messageId", -1);
            try {
                return GameDriver.call(name, args);
            } finally {
                // These values are copied out before the finally block resets them, so each test
                // sees only what this one call queued.
                next = num("nextState");
                // messageId is only read when the call queued state 7. Any other outcome is
                // recorded as -1, so a stale id never passes for a new message.
                message = next == 7 ? num("messageId") : -1;
                tool = num("pendingLevel");
                walking = num("panningView") != 0;
                casting = num("choosingTarget") != 0;
                set("screenState", (short) old);
                set("nextState", (short) -100);
                set("pendingLevel", (byte) -100);
                set("panningView", false);
                set("choosingTarget", false);
                set("paused", false);
            }
        }
    }

    private static byte[][] board(int w, int h, int value) {
        byte[][] b = new byte[w][h];
        for (byte[] col : b) {
            Arrays.fill(col, (byte) value);
        }
        return b;
    }

    private static byte[][] copy(byte[][] b) {
        byte[][] c = new byte[b.length][];
        for (int x = 0; x < b.length; x++) {
            c[x] = b[x].clone();
        }
        return c;
    }

    private static byte[] path(int state, byte[][] cells, byte[][] board, int fx, int fy, int tx, int ty) throws Exception {
        return (byte[]) callIn(state, "findPath", cells, board, (byte) fx, (byte) fy, (byte) tx, (byte) ty);
    }

    /** Map cells touch by a side; battle rows are staggered: even rows also reach x-1, odd rows x+1, one row up or down. */
    private static boolean adjacent(int x1, int y1, int x2, int y2, boolean battle) {
        int dx = x2 - x1, dy = y2 - y1;
        // Worked: even row 2 at x 3 reaches (2,1) and (2,3). Odd row 3 at x 3 reaches (4,2) and
        // (4,4).
        return Math.abs(dx) + Math.abs(dy) == 1 || battle && Math.abs(dy) == 1 && dx == (y1 % 2 == 0 ? -1 : 1);
    }

    /** A route of `steps` cells, each next to the one before, none on a wall (0 in walls), ending on the target. */
    private static void assertRoute(byte[] p, int steps, int fx, int fy, int tx, int ty, boolean battle, byte[][] walls) {
        assertNotNull("no route", p);
        // The route holds one (x, y) byte pair per step and leaves out the start cell.
        assertEquals("route " + Arrays.toString(p), steps * 2, p.length);
        int x = fx, y = fy;
        for (int i = 0; i < p.length; i += 2) {
            assertTrue("step " + i / 2 + " of " + Arrays.toString(p), adjacent(x, y, p[i], p[i + 1], battle));
            x = p[i];
            y = p[i + 1];
            // The last pair is the target and is not checked against the wall grid. Only the cells
            // walked through must be open.
            assertTrue("through a wall: " + Arrays.toString(p), i == p.length - 2 || walls[x][y] != 0);
        }
        assertEquals(tx, x);
        assertEquals(ty, y);
    }

    // Walk on the map, units walking: findPath with the terrain grid, 4 neighbours,
    // messages 210 (target tile impassable) and 209 (no route) for the player only.
    @Test
    public void a1_mapPath() throws Exception {
        set("tileClasses", new byte[] {0, 2, 4, 3}); // tile 0 open, 1 class 2, 2 class 4, 3 class 3 (search place)
        set("turnOwner", (short) 0);
        byte[][] cells = new byte[5][5];
        // Next to the start: one step, the board is not asked (all walls here).
        assertArrayEquals(new byte[] {2, 1}, path(0, cells, board(5, 5, 0), 1, 1, 2, 1));
        // Open board: 8 steps from corner to corner, no diagonals on the map.
        assertRoute(path(0, cells, board(5, 5, 100), 0, 0, 4, 4), 8, 0, 0, 4, 4, false, board(5, 5, 100));
        // A wall in column 2, rows 0-3: the route goes round below it, 12 steps.
        byte[][] walls = board(5, 5, 100);
        for (int y = 0; y < 4; y++) {
            walls[2][y] = 0;
        }
        // findPath gets a copy, so the original wall grid is still intact for the route check that
        // follows.
        assertRoute(path(0, cells, copy(walls), 0, 0, 4, 0), 12, 0, 0, 4, 0, false, walls);
        assertEquals(-1, message);
        // floodFill as findPath uses it: the start is the target side (99), the walk spreads from
        // the other end; it returns the distance of the last cell before the target, 0 if cut off.
        assertEquals(4, ((Number) callIn(0, "floodFill", board(5, 5, 100), (byte) 0, (byte) 0, (byte) 4, (byte) 0, false)).intValue());
        byte[][] cut = board(5, 5, 100);
        Arrays.fill(cut[2], (byte) 0);
        assertEquals(0, ((Number) callIn(0, "floodFill", copy(cut), (byte) 0, (byte) 0, (byte) 4, (byte) 0, false)).intValue());
        // findAdjacentCell: the neighbour holding distance n goes to pair length/2 - n, none gives null.
        byte[][] dist = new byte[3][3];
        dist[1][0] = 2;
        // Worked: from (1,1) with a 4-byte route and n = 2, the neighbour (1,0) holding 2 goes to
        // pair 4/2 - 2 = 0, bytes 0 and 1. With n = 1 no neighbour holds 1, so the result is null.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, (byte[]) callIn(0, "findAdjacentCell", new byte[4], dist, (byte) 1, (byte) 1, 2));
        assertNull(callIn(0, "findAdjacentCell", new byte[4], dist, (byte) 1, (byte) 1, 1));
        // Column 2 walled off: no route, message 209.
        assertNull(path(0, cells, cut, 0, 0, 4, 0));
        assertEquals(209, message);
        // The same for a computer unit's walk: no message.
        set("turnOwner", (short) 1);
        assertNull(path(0, cells, board(5, 5, 0), 0, 0, 4, 0));
        assertEquals(-1, message);
        set("turnOwner", (short) 0);
        // Target tile of class 2 or above 3: refused with 210; class 3 is walkable.
        cells[4][0] = 1;
        assertNull(path(0, cells, board(5, 5, 100), 0, 0, 4, 0));
        assertEquals(210, message);
        cells[4][0] = 2;
        assertNull(path(0, cells, board(5, 5, 100), 0, 0, 4, 0));
        assertEquals(210, message);
        cells[4][0] = 3;
        assertRoute(path(0, cells, board(5, 5, 100), 0, 0, 4, 0), 4, 0, 0, 4, 0, false, board(5, 5, 100));
        // The start itself: no route and no message.
        assertNull(path(0, cells, board(5, 5, 100), 3, 3, 3, 3));
        assertEquals(-1, message);
    }

    // Battle moves: findPath on the staggered 7x7 board without a terrain grid, diagonal
    // neighbours by row parity, no message when cut off.
    @Test
    public void a2_battlePath() throws Exception {
        set("unitDrawOrder", new short[0]);
        set("unitPositions", new byte[0]);
        set("battleUnits", new short[0]);
        set("turnOwner", (short) 0);
        byte[][] walls = board(7, 7, 0);
        // Even row 2 reaches x-1 diagonally, odd row 3 reaches x+1: one step, board not asked.
        assertArrayEquals(new byte[] {2, 3}, path(6, null, walls, 3, 2, 2, 3));
        assertArrayEquals(new byte[] {2, 1}, path(6, null, walls, 3, 2, 2, 1));
        assertArrayEquals(new byte[] {4, 4}, path(6, null, walls, 3, 3, 4, 4));
        assertArrayEquals(new byte[] {4, 2}, path(6, null, walls, 3, 3, 4, 2));
        byte[][] open = board(7, 7, 100);
        // (3,3) to (2,4) is not a neighbour on an odd row: two steps.
        assertRoute(path(6, null, board(7, 7, 100), 3, 3, 2, 4), 2, 3, 3, 2, 4, true, open);
        // Corner to corner: 6 rows down, 3 of the row steps also move right, 3 more sideways = 9
        // (12 without the diagonals).
        assertRoute(path(6, null, board(7, 7, 100), 0, 0, 6, 6), 9, 0, 0, 6, 6, true, open);
        // A wall across row 3 with one gap at (6,3).
        byte[][] w = board(7, 7, 100);
        for (int x = 0; x < 6; x++) {
            w[x][3] = 0;
        }
        // Route of 14: six steps along row 2 to (6,2), down to the gap (6,3), down to (6,4), then
        // six steps back along row 4. No diagonal helps, because even row 2 only reaches x-1, and
        // from row 2 no cell reaches (6,3) that way.
        assertRoute(path(6, null, copy(w), 0, 2, 0, 4), 14, 0, 2, 0, 4, true, w);
        // Row 3 closed: no route, and no message in battle.
        w[6][3] = 0;
        assertNull(path(6, null, w, 0, 2, 0, 4));
        assertEquals(-1, message);
    }

    private static byte[] stats;

    /** Unit type t: group size, attack (byte 3 bits 1-3), defence (byte 5 bits 4-6). */
    private static void type(int t, int size, int attack, int defence) {
        // Records are 6 bytes, matching unitRecordSize as b_damage sets it.
        stats[t * 6 + 2] = (byte) size;
        stats[t * 6 + 3] = (byte) (attack << 1);
        stats[t * 6 + 5] = (byte) (defence << 4);
    }

    /** Sets units 0 and 1 (player side) and 2, 3 (enemy) as (type, strength) pairs, clears flags and the marker. */
    private static void units(int... typeCount) {
        short[] v = new short[typeCount.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = (short) typeCount[i];
        }
        set("battleUnits", v);
        set("unitFlags", new byte[v.length / 2]);
        set("hitMarkUnit", -1);
        set("hitMarkTimer", 0);
        set("attackTarget", (short) 50);
    }

    private static int strength(int unit) {
        return ((short[]) GameDriver.get("battleUnits"))[unit * 2 + 1];
    }

    private static void attack(int attacker, int defender, int mode) throws Exception {
        callIn(6, "attackUnit", (short) attacker, (short) defender, mode);
    }

    // Fights: attackUnit. Damage = groups x A x (6A - D) / (3A + 2D), at least 1; mode 2
    // (counter-attack) halves A, mode 3 halves D; types above 12 take x (critMultiplier + 1).
    @Test
    public void b_damage() throws Exception {
        stats = new byte[15 * 6];
        type(1, 10, 4, 6);
        type(2, 10, 4, 6);
        type(3, 10, 1, 7);
        type(4, 10, 0, 6);
        type(13, 100, 0, 6);
        set("unitStats", stats);
        set("unitRecordSize", (byte) 6);
        set("typeAttackBonus", new byte[15]);
        set("typeDefenseBonus", new byte[15]);
        set("critMultiplier", (byte) 0);
        set("unitSummoned", false);
        // Units 0 and 1 are the player's (army of 2 stacks); no items 29/32 (their random doubling).
        set("armyData", new byte[] {1, 30, 3, 30});
        set("armySlotInfo", new byte[] {0, 2, 4, 0, 4, 0});

        // 3 groups, A 4, D 6: 3 x 4 x 18 / 24 = 9; the defender stays the target and is marked.
        units(1, 30, 3, 30, 2, 50, 13, 50);
        // Worked: 30 men of size 10 make 3 groups, 3 x 4 x (24 - 6) / (12 + 12) = 216 / 24 = 9, so
        // 50 becomes 41.
        attack(0, 2, 0);
        assertEquals(41, strength(2));
        assertEquals(2, num("attackTarget"));
        assertEquals(2, num("hitMarkUnit"));
        assertEquals(1, num("hitMarkTimer"));
        // Mode 1 (shot): same damage, no target kept.
        units(1, 30, 3, 30, 2, 50, 13, 50);
        attack(0, 2, 1);
        assertEquals(41, strength(2));
        assertEquals(100, num("attackTarget"));
        // Counter-attack (mode 2): A 2, 3 x 2 x 6 / 18 = 2.
        units(1, 30, 3, 30, 2, 30, 13, 50);
        attack(2, 0, 2);
        // Unit 2's strength of 30 is what is set here. Damage goes to unit 0, whose 30 drop to 28.
        assertEquals(28, strength(0));
        assertEquals(100, num("attackTarget"));
        assertEquals(0, num("hitMarkUnit"));
        // Mode 3: D 3, 3 x 4 x 21 / 18 = 14.
        units(1, 30, 3, 30, 2, 50, 13, 50);
        attack(0, 2, 3);
        assertEquals(36, strength(2));
        assertEquals(2, num("attackTarget"));
        // Groups are whole: 29 men of size 10 make 2 groups, 2 x 4 x 18 / 24 = 6.
        units(1, 29, 3, 30, 2, 50, 13, 50);
        attack(0, 2, 0);
        assertEquals(44, strength(2));
        // Type 13 defender: 9 x (critMultiplier + 1).
        units(1, 30, 3, 30, 2, 50, 13, 50);
        attack(0, 3, 0);
        assertEquals(41, strength(3));
        set("critMultiplier", (byte) 2);
        units(1, 30, 3, 30, 2, 50, 13, 50);
        attack(0, 3, 0);
        // Worked: 9 x (2 + 1) = 27, so 50 becomes 23.
        assertEquals(23, strength(3));
        set("critMultiplier", (byte) 0);
        // A 1 against D 7, 30 groups: the formula gives -1, one man is still lost.
        units(3, 300, 3, 30, 3, 50, 13, 50);
        // Worked: 300 men of size 10 make 30 groups, 30 x 1 x (6 - 7) / (3 + 14) = -30 / 17, which
        // truncates to -1. The floor of 1 still takes one man, so 50 becomes 49.
        attack(0, 2, 0);
        assertEquals(49, strength(2));
        // Cell bonuses: flag bits 1-3 of 2 add 2 to A (6: 3 x 6 x 30 / 30 = 18); 6 adds 3 to D (9: 3 x 4 x 15 / 30 = 6).
        units(1, 30, 3, 30, 2, 50, 13, 50);
        ((byte[]) GameDriver.get("unitFlags"))[0] = 2 << 1;
        attack(0, 2, 0);
        assertEquals(32, strength(2));
        units(1, 30, 3, 30, 2, 50, 13, 50);
        ((byte[]) GameDriver.get("unitFlags"))[2] = 6 << 1;
        attack(0, 2, 0);
        assertEquals(44, strength(2));
        // No attack value: nothing happens, no target.
        units(4, 30, 3, 30, 2, 50, 13, 50);
        attack(0, 2, 0);
        assertEquals(50, strength(2));
        assertEquals(100, num("attackTarget"));
        assertEquals(-1, num("hitMarkUnit"));
    }

    /** Builds armyData and armySlotInfo from one (id, count, id, count ...) list per slot. */
    private static void army(int[]... slots) {
        byte[] data = new byte[0];
        byte[] info = new byte[slots.length * 2];
        for (int s = 0; s < slots.length; s++) {
            // Offsets are stored as bytes and read back with & 0xff, so armyData may reach 255
            // bytes.
            info[s * 2] = (byte) data.length;
            // The count is in entries, and each entry is an (id, count) pair of 2 bytes.
            info[s * 2 + 1] = (byte) (slots[s].length / 2);
            byte[] more = Arrays.copyOf(data, data.length + slots[s].length);
            for (int i = 0; i < slots[s].length; i++) {
                more[data.length + i] = (byte) slots[s][i];
            }
            data = more;
        }
        set("armyData", data);
        set("armySlotInfo", info);
    }

    /** The (id, count) list of one slot, after checking that every slot starts where the one before ends. */
    private static int[] slot(int s) {
        byte[] data = bytes("armyData");
        byte[] info = bytes("armySlotInfo");
        for (int i = 0; i < info.length / 2; i++) {
            // Each slot must end exactly where the next one starts, and the last must end at the
            // end of armyData. A shift that misses one slot fails here.
            int end = i + 1 < info.length / 2 ? info[i * 2 + 2] & 0xff : data.length;
            assertEquals("slot " + i + " of " + Arrays.toString(info), end, (info[i * 2] & 0xff) + 2 * info[i * 2 + 1]);
        }
        int[] out = new int[info[s * 2 + 1] * 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = data[(info[s * 2] & 0xff) + i];
        }
        return out;
    }

    private static boolean give(int bundle, int section) throws Exception {
        return (Boolean) callIn(0, "mergeIntoSlot", (short) 0, (short) bundle, section);
    }

    // Taking bundles, dismissing and merging: mergeIntoSlot merges a bundle into army
    // (0), artifacts (1) or runes (2) under the stack cap 25 x (healing + 1), appends new ids,
    // refuses a seventh army type; removeEntry and removeEntryAt drop entries; the slot offsets in
    // armySlotInfo stay consistent.
    @Test
    public void c_armyAndItems() throws Exception {
        set("baseHealing", (byte) 1); // cap 50 (no items that raise healing)
        set("unitSummoned", false);
        int[] runes = {0, 3, 1, 3};
        army(new int[] {0, 10, 1, 6}, new int[] {36, 2}, runes, new int[] {36, 3}, new int[] {31, 1, 36, 1});
        // Same id: counts add, message 15 for artifacts.
        assertTrue(give(3, 1));
        assertArrayEquals(new int[] {36, 5}, slot(1));
        assertEquals(15, message);
        // A new id is appended to the section; the sections after it move along.
        assertTrue(give(4, 1));
        assertArrayEquals(new int[] {36, 6, 31, 1}, slot(1));
        assertArrayEquals(runes, slot(2));
        assertArrayEquals(new int[] {36, 3}, slot(3));
        // Runes (section 2): no message.
        army(new int[] {0, 10}, new int[0], new int[] {0, 3}, new int[] {0, 2, 2, 1});
        assertTrue(give(3, 2));
        assertArrayEquals(new int[] {0, 5, 2, 1}, slot(2));
        assertEquals(-1, message);
        // Cap: 48 + 3 stops at 50.
        army(new int[] {0, 10}, new int[] {36, 48}, new int[0], new int[] {36, 3});
        // The cap is 25 x (baseHealing 1 + 1) = 50.
        assertTrue(give(3, 1));
        assertArrayEquals(new int[] {36, 50}, slot(1));
        // Army: 10 + 5 gains 0..5 more by chance; 40 + 20 is capped at 50.
        army(new int[] {0, 10, 1, 40}, new int[0], new int[0], new int[] {0, 5, 1, 20});
        assertTrue(give(3, 0));
        int[] a = slot(0);
        assertEquals(4, a.length);
        // 10 + 5 gives at least 15, and the chance adds at most 5 more.
        assertTrue(Arrays.toString(a), a[1] >= 15 && a[1] <= 20);
        assertEquals(50, a[3]);
        // A full stack (at the cap) takes a new stack of the same type.
        army(new int[] {0, 50}, new int[0], new int[0], new int[] {0, 5});
        assertTrue(give(3, 0));
        assertArrayEquals(new int[] {0, 50, 0, 5}, slot(0));
        // Six types: a seventh is refused and nothing changes.
        int[] six = {0, 10, 1, 10, 3, 10, 4, 10, 5, 10, 6, 10};
        // Ids 0, 1, 3, 4, 5 and 6 fill the six types, and bundle 3 brings a seventh id, 7.
        army(six, new int[] {36, 1}, new int[0], new int[] {7, 5});
        assertFalse(give(3, 0));
        assertArrayEquals(six, slot(0));
        assertArrayEquals(new int[] {36, 1}, slot(1));
        // Slot offsets are unsigned: runes that start past byte 127 still take a bundle.
        int[] sixty = new int[120];
        for (int i = 0; i < 60; i++) {
            sixty[i * 2] = 40 + i;
            sixty[i * 2 + 1] = 1;
        }
        army(six, sixty, new int[] {0, 3}, new int[] {0, 2});
        assertTrue(give(3, 2));
        assertArrayEquals(new int[] {0, 5}, slot(2));
        // removeEntry drops the entry with that id; an id not there changes nothing.
        army(new int[] {0, 10}, new int[] {36, 2, 31, 1, 28, 1}, new int[] {0, 3}, new int[] {7, 5});
        callIn(0, "removeEntry", 31, 1);
        assertArrayEquals(new int[] {36, 2, 28, 1}, slot(1));
        assertArrayEquals(new int[] {0, 3}, slot(2));
        assertArrayEquals(new int[] {7, 5}, slot(3));
        callIn(0, "removeEntry", 31, 1);
        assertArrayEquals(new int[] {36, 2, 28, 1}, slot(1));
        // removeEntryAt(section, index, 2) takes out the entry at that armyData index (army merge).
        army(new int[] {0, 10, 1, 6, 3, 4}, new int[] {36, 2});
        callIn(0, "removeEntryAt", 0, 2, 2);
        assertArrayEquals(new int[] {0, 10, 3, 4}, slot(0));
        assertArrayEquals(new int[] {36, 2}, slot(1));
    }

    /** World units: {index, x, y, map, moves, script}; the rest off the map (31). */
    private static short[] world(int[]... u) {
        short[] w = new short[28 * 4];
        for (int i = 0; i < 28; i++) {
            // Map 31 means off the map. Unset units sit there so they never show up on map 9 or
            // 10.
            w[i * 4 + 1] = (short) (31 << 10);
            w[i * 4 + 3] = -1;
        }
        for (int[] r : u) {
            // Word 1 packs x in bits 0-4, y in bits 5-9 and the map from bit 10. Word 2 packs
            // moves in bits 0-4 and the script from bit 5. For example, unit 0 at (2,4) on map 9
            // is 2 | 4 << 5 | 9 << 10.
            w[r[0] * 4 + 1] = (short) (r[1] | r[2] << 5 | r[3] << 10);
            w[r[0] * 4 + 2] = (short) (r[4] | r[5] << 5);
        }
        return w;
    }

    private static short[] unitsNow() {
        return (short[]) GameDriver.get("mapUnitData");
    }

    /** Sets scripts (one byte list each) as scriptCode with their offsets in scriptOffsets. */
    private static void scripts(int[]... s) {
        short[] offsets = new short[s.length];
        byte[] code = new byte[0];
        for (int i = 0; i < s.length; i++) {
            offsets[i] = (short) code.length;
            code = Arrays.copyOf(code, code.length + s[i].length);
            for (int j = 0; j < s[i].length; j++) {
                code[offsets[i] + j] = (byte) s[i][j];
            }
        }
        set("scriptOffsets", offsets);
        set("scriptCode", code);
    }

    private static void runScript(int id) throws Exception {
        set("pendingScript", (short) id);
        callIn(0, "runScript");
    }

    // Events: runScript opcodes 12 message, 3 set script, 10/11 quest start/done with
    // experience, 8 give a bundle (206 when the army is full), 5 move/teleport, 13 sequence,
    // 14 remove an item, 4 with a > 0 refill mana, 4 with a = -11 progress by quests done.
    @Test
    public void d_scripts() throws Exception {
        scripts(new int[] {12, 21}, new int[] {12, 200}, new int[] {3, 16, 8}, new int[] {3, 17, -1},
                new int[] {10, 6}, new int[] {11, 6}, new int[] {8, 4 << 2 | 1}, new int[] {8, 3 << 2},
                new int[] {5, 0, 10, 2, 3}, new int[] {5, 6, 10, 5, 4}, new int[] {13, 3, 0, 11, 1},
                new int[] {12, 22}, new int[] {14, 36}, new int[] {4, 1}, new int[] {8, 6 << 2 | 1}, new int[] {4, -11});
        set("mapUnitData", world(new int[] {0, 2, 4, 9, 8, 0}, new int[] {3, 4, 7, 9, 0, 2}, new int[] {4, 6, 6, 9, 0, 3},
                new int[] {6, 3, 2, 9, 0, 6}, new int[] {8, 9, 2, 9, 4, 5}, new int[] {25, 5, 5, 9, 2, 1}));
        set("levelIndex", (byte) 9);
        set("turnOwner", (short) 0);
        set("enemyStart", 25);
        set("unitSummoned", false);
        set("baseHealing", (byte) 0);
        set("scriptSequenceLength", 0);
        int[][] slots = new int[22][];
        // All empty slots share one empty array. army only reads them, so sharing is harmless.
        Arrays.fill(slots, new int[0]);
        slots[0] = new int[] {0, 10, 1, 10, 3, 10, 4, 10, 5, 10, 6, 10};
        slots[1] = new int[] {36, 2, 28, 1, 30, 1};
        slots[2] = new int[] {0, 3, 1, 3, 2, 2, 7, 9};
        slots[3] = new int[] {7, 5};
        slots[4] = new int[] {31, 1};
        slots[6] = new int[] {34, 1, 35, 1};
        // Slot 21 holds bundle 21, the completed set that replaces its four pieces.
        slots[21] = new int[] {37, 1};
        army(slots);

        // 12: message; the id byte is unsigned.
        runScript(0);
        assertEquals(21, message);
        runScript(1);
        assertEquals(200, message);
        // 3: unit 8 gets script 16, its moves kept; -1 means the unit met.
        set("encounterUnit", (short) 4);
        runScript(2);
        // Unit 8 started with 4 moves and script 5. Only the script bits change.
        assertEquals(4 | 16 << 5, unitsNow()[8 * 4 + 2]);
        runScript(3);
        assertEquals(17, unitsNow()[4 * 4 + 2] >> 5);
        // 10/11: quest 6 opened, then done with 40 x (2 + 6) / 2 experience.
        set("score", 5);
        runScript(4);
        assertEquals(1, bytes("eventFlags")[6]);
        assertEquals(5, num("score"));
        runScript(5);
        assertEquals(2, bytes("eventFlags")[6]);
        // Worked: 40 x (2 + 6) / 2 = 160, so the score of 5 becomes 165.
        assertEquals(165, num("score"));
        // 8 into a full army from a wandering unit: message 206, the unit stays on the map.
        set("encounterUnit", (short) 25);
        runScript(7);
        assertEquals(206, message);
        // The refused bundle leaves the wandering unit on map 9, since bits 10 and up still hold
        // 9.
        assertEquals(9, unitsNow()[25 * 4 + 1] >> 10);
        assertEquals(6, slot(0).length / 2);
        // 8: the chest's bundle 4 goes to the artifacts (message 15) and the chest leaves the map.
        set("encounterUnit", (short) 3);
        runScript(6);
        assertEquals(15, message);
        assertArrayEquals(new int[] {36, 2, 28, 1, 30, 1, 31, 1}, slot(1));
        // The chest is moved to map 31, off the map.
        assertEquals(31, unitsNow()[3 * 4 + 1] >> 10);
        // 8 completing the set 28, 30, 34, 35: the four pieces become bundle 21.
        set("encounterUnit", (short) 4);
        runScript(14);
        // Script 14 gives bundle 6 (34, 35) to section 1, which already holds 28 and 30. The four
        // pieces are replaced by bundle 21's single entry 37.
        assertArrayEquals(new int[] {36, 2, 31, 1, 37, 1}, slot(1));
        // 14: item 36 removed from the artifacts.
        runScript(12);
        assertArrayEquals(new int[] {31, 1, 37, 1}, slot(1));
        // 4 with a > 0: mana = 50 x runes 0, 1, 2, 39 (rune 7 does not count).
        set("coins", 0);
        runScript(13);
        // Worked: runes 0, 1 and 2 hold 3 + 3 + 2 = 8, and 8 x 50 = 400. The 9 of rune 7 add
        // nothing.
        assertEquals(400, num("coins"));
        // 5: unit 6 moves to map 10 at (5,4) and drops off this map's list.
        runScript(9);
        assertEquals(5 | 4 << 5 | 10 << 10, unitsNow()[6 * 4 + 1]);
        String here = Arrays.toString((short[]) GameDriver.get("levelUnits"));
        // Units 3 and 4 left map 9 with their bundles, and unit 6 moved to map 10. That leaves 0,
        // 8 and 25 on this map's list.
        assertEquals("[0, 8, 25]", here);
        // 5 for the hero: to map 10 at (2,3), the map change queued (pendingLevel) and the walk flag set.
        runScript(8);
        // Index 1 is word 1 of unit 0, the hero.
        assertEquals(2 | 3 << 5 | 10 << 10, unitsNow()[1]);
        assertEquals(10, tool);
        assertTrue(walking);
        // The walker's position is in pixels, tile index times tile size.
        assertEquals(2 * num("tileWidth"), num("walkerX"));
        assertEquals(3 * num("tileHeight"), num("walkerY"));
        // 13: a sequence runs script 0 now, scripts 11 and 1 on the next calls, then stops.
        runScript(10);
        assertEquals(21, message);
        // -1 asks for the next script of the running sequence.
        runScript(-1);
        assertEquals(22, message);
        runScript(-1);
        assertEquals(200, message);
        assertEquals(0, num("scriptSequenceLength"));
        runScript(-1);
        assertEquals(-1, message);
        // 4 with a = -11: on map 9 the unit met moves on to its next script (127) once two quests
        // are done, else script 126 runs.
        set("encounterUnit", (short) 8);
        runScript(15);
        assertEquals(126, num("pendingScript"));
        // Quest 6 is already done (2). Marking quest 7 done makes two.
        bytes("eventFlags")[7] = 2;
        runScript(15);
        assertEquals(127, num("pendingScript"));
        // Unit 8 was given script 16 earlier, so moving on leaves 17 in its script bits.
        assertEquals(17, unitsNow()[8 * 4 + 2] >> 5);
    }

    // Cast a spell: the price of the chosen spell (state 24, right soft key) is taken from the
    // mana; too little mana gives message 212 and takes nothing.
    @Test
    public void e_spellCost() throws Exception {
        set("gridColumns", 0);
        set("gridCol", 0);
        set("unitSummoned", false);
        set("returnState", (short) 6);
        // Worked: type 7 costs (7 % 3 + 1) x 10 = 20. Type 21 is odd and costs 30, type 22 is even
        // and costs 50.
        int[][] cases = {{7, 20}, {21, 30}, {22, 50}}; // types below 21: (type % 3 + 1) x 10; odd 30, even 50
        for (int[] c : cases) {
            set("listEntries", new byte[] {(byte) c[0], -1});
            set("coins", c[1] - 1);
            callIn(24, "handleRightSoftKey");
            assertEquals("type " + c[0], 212, message);
            assertEquals(c[1] - 1, num("coins"));
            assertFalse(casting);
            set("coins", c[1]);
            callIn(24, "handleRightSoftKey");
            assertEquals("type " + c[0], 0, num("coins"));
            assertTrue(casting);
            assertEquals(6, next);
            assertEquals(c[0], num("actionType"));
        }
    }

    private static byte[] text(int... codes) {
        byte[] t = new byte[codes.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = (byte) codes[i];
        }
        return t;
    }

    // Every message, list and detail text: SpriteRenderer.measureText and splitLines/wrapText
    // (breaks at -1 within the width, forced at -2, line starts plus the end, shifted by offset).
    @Test
    public void f_textWrap() throws Exception {
        int w = SpriteRenderer.charWidths[10];
        int gap = 1 - SpriteRenderer.charSpacing;
        int space = SpriteRenderer.defaultWidth;
        int a = 10, s = -1, br = -2;
        assertEquals(0, SpriteRenderer.measureText(text(a, a), 1, 1));
        assertEquals(3 * w + 2 * gap, SpriteRenderer.measureText(text(a, a, a), 0, 3));
        assertEquals(2 * w + space + 2 * gap, SpriteRenderer.measureText(text(a, s, a), 0, 3));
        byte[] t = text(a, a, a, s, a, a, a, s, a, a, a);
        int two = SpriteRenderer.measureText(t, 0, 7);
        // At the full text's width everything fits, leaving just the start and the end.
        assertArrayEquals(new short[] {0, 11}, SpriteRenderer.splitLines(t, 0, SpriteRenderer.measureText(t, 0, 11)));
        // The width of the first seven codes fits two words. The break falls after the separator
        // at index 7, so the second line starts at 8.
        assertArrayEquals(new short[] {0, 8, 11}, SpriteRenderer.splitLines(t, 0, two));
        // One pixel narrower, the second word no longer fits with the first, and every word gets
        // its own line.
        assertArrayEquals(new short[] {0, 4, 8, 11}, SpriteRenderer.splitLines(t, 0, two - 1));
        assertArrayEquals(new short[] {100, 104, 108, 111}, SpriteRenderer.splitLines(t, 100, two - 1));
        // Forced breaks, also right after a line that had to be broken.
        assertArrayEquals(new short[] {0, 3, 5}, SpriteRenderer.splitLines(text(a, a, br, a, a), 0, 96));
        // At a width of three characters, "aaa aaa" breaks at the separator, giving a line start
        // of 4. The forced break at index 7 then starts a line at 8, and the text ends at 10.
        assertArrayEquals(new short[] {0, 4, 8, 10}, SpriteRenderer.splitLines(text(a, a, a, s, a, a, a, br, a, a), 0, 3 * w + 2 * gap));
        // Real texts at the widths the screens use: lines follow each other from the text start
        // to its end, each no wider than the width without its closing separator.
        int[][] uses = {{309, 96}, {16, 96}, {305, 72}, {122 + 39, 80}};
        for (int[] u : uses) {
            short[] lines = SpriteRenderer.wrapText(u[0], u[1]);
            assertEquals(SpriteRenderer.textOffsets[u[0]], lines[0]);
            assertEquals(SpriteRenderer.textOffsets[u[0] + 1], lines[lines.length - 1]);
            assertTrue("text " + u[0] + " in one line", lines.length > 2);
            for (int i = 0; i + 1 < lines.length; i++) {
                int end = lines[i + 1];
                assertTrue(Arrays.toString(lines), end >= lines[i]);
                // A line's closing separator is left out of the measured width.
                if (end > lines[i] && SpriteRenderer.textData[end - 1] < 0) {
                    end--;
                }
                assertTrue("text " + u[0] + " line " + i, SpriteRenderer.measureText(SpriteRenderer.textData, lines[i], end) <= u[1]);
            }
        }
    }

    // Autosave, continue, save, load, options: saveGame writes every field that
    // loadGame(false) reads back; loadGame(true) reads only the difficulty.
    @Test
    public void g_saveRecord() throws Exception {
        Object[][] fields = {{"difficulty", (byte) 2}, {"heroName", text(11, 12, 13)}, {"coins", 321},
            {"score", 1234}, {"level", (byte) 5}, {"levelUpScore", 3375}, {"baseHealing", (byte) 2},
            {"baseAttack", (byte) 3}, {"baseDefense", (byte) 4}, {"critMultiplier", (byte) 1},
            {"movesUsed", 77}, {"visitedLevels", text(1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)},
            {"eventFlags", text(2, 0, 1, 0, 0, 0, 2, 1)}, {"armyData", text(0, 12, 1, 7, 36, 1)},
            {"armySlotInfo", text(0, 2, 4, 1, 6, 0)}, {"dayCount", 9}, {"itemExpiryDays", 8}, {"spawnWave", 0},
            {"lastItem", -3}, {"unitRetireDays", 4}};
        short[] units = world(new int[] {0, 6, 3, 9, 8, 0}, new int[] {7, 1, 1, 10, 2, 3});
        for (Object[] f : fields) {
            set((String) f[0], f[1]);
        }
        set("mapUnitData", units.clone());
        set("levelIndex", (byte) 10);
        callIn(1, "saveGame");
        assertTrue((Boolean) callIn(1, "recordExists", "G"));
        // Clobber everything, then load.
        for (Object[] f : fields) {
            set((String) f[0], f[1] instanceof byte[] ? new byte[0] : f[1] instanceof Byte ? (Object) (byte) 0 : (Object) 0);
        }
        set("scriptSequenceLength", 3);
        set("firstRun", true);
        callIn(1, "loadGame", false);
        for (Object[] f : fields) {
            Object v = GameDriver.get((String) f[0]);
            if (f[1] instanceof byte[]) {
                assertArrayEquals((String) f[0], (byte[]) f[1], (byte[]) v);
            } else {
                assertEquals((String) f[0], ((Number) f[1]).intValue(), ((Number) v).intValue());
            }
        }
        // The save writes the current levelIndex (10) into the map bits of the hero's word.
        units[1] = (short) (units[1] & 0x3ff | 10 << 10); // the current map is kept in the hero's word
        assertArrayEquals(units, unitsNow());
        assertEquals(0, num("scriptSequenceLength"));
        assertEquals(0, num("firstRun"));
        // The header read: only the difficulty comes back.
        set("difficulty", (byte) 0);
        set("coins", 5);
        set("heroName", new byte[0]);
        callIn(1, "loadGame", true);
        assertEquals(2, num("difficulty"));
        assertEquals(5, num("coins"));
        assertEquals(0, bytes("heroName").length);
        assertEquals(0, num("inputBlocked"));
        // A stream may give fewer bytes per read than asked for: readBytes still reads them all.
        java.io.InputStream slow = new java.io.ByteArrayInputStream(text(1, 2, 3)) {
            public synchronized int read(byte[] b, int off, int len) {
                // Each read delivers at most one byte, however many are asked for.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(text(1, 2, 3), SpriteRenderer.readBytes(new java.io.DataInputStream(slow), 3));
    }
}
