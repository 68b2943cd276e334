import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tactical battle won, casting a spell: one new game, tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void newGame() throws Exception {
        GameDriver.start();
        GameDriver.key(GameDriver.FIRE); // "New game" (no saved game yet)
        GameDriver.waitState(12, 5000);
        GameDriver.key(GameDriver.RSOFT); // keep the empty name
        closeMessages(); // intro, then "game saved"
    }

    static int num(String field) {
        return GameDriver.num(field);
    }

    static boolean flag(String field) {
        return (Boolean) GameDriver.get(field);
    }

    /** Closes message boxes until the map has been quiet for a second. */
    static void closeMessages() throws Exception {
        long quiet = System.currentTimeMillis();
        for (long end = quiet + 20000; System.currentTimeMillis() < end;) {
            int s = GameDriver.state();
            // A message box (state 7 or 11) with no change pending waits for FIRE. Each press
            // restarts the quiet second.
            if ((s == 7 || s == 11) && num("nextState") == -100) {
                GameDriver.key(GameDriver.FIRE);
                quiet = System.currentTimeMillis();
            } else if (s != 0 || num("nextState") != -100) {
                quiet = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quiet > 1000) {
                return;
            }
            Thread.sleep(50);
        }
        // Reached only after 20 s without one quiet second on the map.
        throw new AssertionError("map not reached, state " + GameDriver.state());
    }

    /**
     * Runs the battle script of a world unit (on the hero's map if onMap), as meeting the unit does; the walk
     * there belongs to the map walk and the scripts.
     */
    static int startBattle(boolean onMap) throws Exception {
        short[] units = (short[]) GameDriver.get("mapUnitData");
        byte[] code = (byte[]) GameDriver.get("scriptCode");
        short[] scripts = (short[]) GameDriver.get("scriptOffsets");
        // Four shorts per unit. Unit 0 is the hero and is skipped.
        for (int u = 1; u < units.length / 4; u++) {
            // Bits 5 to 14 of word 2 hold the unit's script index. Word 1 shifted right by 10 is
            // the unit's map.
            int script = units[u * 4 + 2] >> 5 & 0x3ff;
            // Only a script whose first byte is 2 is taken as a battle.
            if ((!onMap || units[u * 4 + 1] >> 10 == num("levelIndex")) && script < scripts.length && code[scripts[script]] == 2) {
                // With both fields set, the game runs the script itself, so the test only waits
                // for the battle screen (state 6).
                GameDriver.set("encounterUnit", (short) u);
                GameDriver.set("pendingScript", (short) script);
                GameDriver.waitState(6, 5000);
                return u;
            }
        }
        throw new AssertionError("no battle unit on the map");
    }

    static int players() {
        byte[] info = (byte[]) GameDriver.get("armySlotInfo");
        // Byte 1 is the pair count of section 0, the army. This is also how many battle groups are
        // the player's, since they come first.
        return info[1];
    }

    static short[] counts() {
        return (short[]) GameDriver.get("battleUnits");
    }

    /** True when the player's unit is active and the game takes keys (1 s after the last battle event). */
    static boolean ready() {
        // keyLockStart is when the last battle event locked the keys. 1100 ms leaves a margin over
        // the game's one second.
        return GameDriver.state() == 6 && num("turnOwner") == 0 && !flag("effectPlaying") && !flag("animating")
                && !flag("attacking") && !flag("choosingTarget") && num("attackTarget") == 100 && num("hitMarkUnit") == -1
                && num("nextState") == -100 && System.currentTimeMillis() - ((Number) GameDriver.get("keyLockStart")).longValue() > 1100;
    }

    static boolean battleKey(int code) throws Exception {
        // Returns false once the battle screen is left or after 20 s, so callers can end their
        // loops.
        for (long end = System.currentTimeMillis() + 20000; !ready(); Thread.sleep(50)) {
            if (GameDriver.state() != 6 || System.currentTimeMillis() > end) {
                return false;
            }
        }
        GameDriver.key(code);
        return true;
    }

    static void moveCursor(int x, int y) throws Exception {
        // At most 20 steps, columns first, then rows. Stops early when a key is refused.
        for (int i = 0; i < 20 && (num("selectorCol") != x || num("selectorRow") != y); i++) {
            int c = num("selectorCol"), r = num("selectorRow");
            if (!battleKey(c < x ? GameDriver.RIGHT : c > x ? GameDriver.LEFT : r < y ? GameDriver.DOWN : GameDriver.UP)) {
                return;
            }
        }
    }

    @Test
    public void j23BattleWin() throws Exception {
        int unit = startBattle(true);
        short[] world = (short[]) GameDriver.get("mapUnitData");
        int scoreBefore = num("score");
        short[] v = counts();
        // Weakened enemy side: every enemy group is left with one man, so one hit beats it.
        for (int i = players(); i < v.length / 2; i++) {
            v[i * 2 + 1] = 1;
        }
        // Each of the player's units attacks the first enemy standing: arrows to it, FIRE; out of reach, '*' skips.
        for (long end = System.currentTimeMillis() + 60000; GameDriver.state() == 6 && System.currentTimeMillis() < end;) {
            int e = players();
            // A count of zero or less means that group is beaten.
            while (e < counts().length / 2 && counts()[e * 2 + 1] <= 0) {
                e++;
            }
            if (e == counts().length / 2) { // all beaten: the game ends the battle next frame
                Thread.sleep(100);
                continue;
            }
            byte[] pos = (byte[]) GameDriver.get("unitPositions");
            moveCursor(pos[e * 2], pos[e * 2 + 1]);
            int active = num("actingUnit");
            // If the same unit is still active, can move and nothing is playing, the FIRE did not
            // attack, so the loop must not stall on it.
            if (battleKey(GameDriver.FIRE) && num("actingUnit") == active && flag("canMove") && !flag("animating") && !flag("attacking")) {
                battleKey('*');
            }
        }
        // The report may come in either message state, 11 or 7.
        GameDriver.waitState(GameDriver.state() == 11 ? 11 : 7, 5000);
        assertTrue(flag("messageFromBytes"));
        byte[] report = (byte[]) GameDriver.get("composedText");
        // Only the start of the composed report is compared with text 203; what follows is not
        // checked.
        assertArrayEquals(text(203), java.util.Arrays.copyOf(report, text(203).length));
        // The score rises by 15 times (bits 5 to 7 of word 0, plus 1). For example, bits of 2 give
        // 15 * 3 = 45.
        assertEquals(scoreBefore + 15 * ((world[unit * 4] >> 5 & 7) + 1), num("score"));
        // Map index 31 is the same mark a taken chest gets.
        assertEquals(31, world[unit * 4 + 1] >> 10);
        closeMessages();
    }

    /** Presses a key until the screen is in the given state. */
    static void pressUntil(int code, int state) throws Exception {
        // A press that does not reach the state within 1.5 s is repeated, five times at most.
        // waitState then fails after 3 s more.
        for (int i = 0; i < 5 && (GameDriver.state() != state || num("nextState") != -100); i++) {
            GameDriver.key(code);
            for (long end = System.currentTimeMillis() + 1500; GameDriver.state() != state && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
        }
        GameDriver.waitState(state, 3000);
    }

    /** True when the message box shows text id. */
    static boolean shows(int id) {
        short[] lines = (short[]) GameDriver.get("textLines");
        int s = GameDriver.state();
        // textLines holds offsets into the text table. Its first and last entries match text id's
        // start and end only when that text is the one laid out. Composed messages never count.
        return (s == 7 || s == 11) && !flag("messageFromBytes") && lines[0] == SpriteRenderer.textOffsets[id]
                && lines[lines.length - 1] == SpriteRenderer.textOffsets[id + 1];
    }

    @Test
    public void j24CastSpell() throws Exception {
        startBattle(false);
        short[] v = counts();
        // Stronger enemy groups (250 each) so that the spell's 200 damage does not end the battle.
        for (int i = players(); i < v.length / 2; i++) {
            v[i * 2 + 1] = 250;
        }
        short[] before = v.clone();
        GameDriver.set("coins", 40); // less mana than spell 22 costs; refilling mana is the well's
        assertTrue(battleKey(GameDriver.LSOFT));
        GameDriver.waitState(24, 3000);
        byte[] spells = (byte[]) GameDriver.get("listEntries");
        // Cursor index = columns * (row + scroll) + column, so 0 is the first spell.
        assertEquals(0, num("gridColumns") * (num("gridRow") + num("listScroll")) + num("gridCol"));
        assertEquals(22, spells[0]); // mass damage to the enemy side; cost (4 + 1) * 10 = 50
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitState(7, 3000);
        // Too little mana: message 212 shows, and no coins are taken.
        assertTrue(shows(212));
        assertEquals(40, num("coins"));
        // FIRE closes the message and goes back to the spell list.
        pressUntil(GameDriver.FIRE, 24);
        // 90 is enough: 90 - 50 = 40 left, as checked after the cast.
        GameDriver.set("coins", 90);
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitState(6, 3000);
        assertEquals(40, num("coins"));
        // actionType is -1 once the spell's effect has ended. Counts are read only after that, or
        // after 5 s.
        for (long end = System.currentTimeMillis() + 5000; num("actionType") != -1 && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        v = counts();
        for (int i = 0; i < v.length / 2; i++) {
            // Each enemy group goes from 250 to 50, and the player's groups are unchanged.
            assertEquals(before[i * 2 + 1] - (i < players() ? 0 : 200), v[i * 2 + 1]);
        }
    }

    static byte[] text(int id) {
        return GameDriver.text(id);
    }
}
