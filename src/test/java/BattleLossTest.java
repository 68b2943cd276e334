import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tactical battle lost: game over and back to the main menu. Helpers are BattleTest's. */
public class BattleLossTest {
    @Test
    public void j23BattleLoss() throws Exception {
        BattleTest.newGame();
        BattleTest.startBattle(true);
        short[] v = BattleTest.counts();
        // Weakened player side (one man per stack) and strengthened enemies (500 each), so the enemy wins fast.
        for (int i = 0; i < v.length / 2; i++) {
            // Each group in battleUnits is a pair of shorts with the count second. The first
            // players() groups are the player's.
            v[i * 2 + 1] = (short) (i < BattleTest.players() ? 1 : 500);
        }
        // The player's units wait ('*') until the enemy has beaten them all.
        for (long end = System.currentTimeMillis() + 60000; GameDriver.state() == 6 && System.currentTimeMillis() < end;) {
            BattleTest.battleKey('*');
        }
        // A lost battle ends in a message box showing text 204. FIRE then leads to the main menu
        // (state 1).
        GameDriver.waitState(7, 3000);
        assertTrue(BattleTest.shows(204));
        BattleTest.pressUntil(GameDriver.FIRE, 1);
        assertEquals(1, GameDriver.state());
    }
}
