import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Items, magic items, army, through the map menu (state 15). Helpers are BattleTest's. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsArmyTest {
    @BeforeClass
    public static void newGame() throws Exception {
        BattleTest.newGame();
    }

    static int num(String field) {
        return BattleTest.num(field);
    }

    static void press(int code, int state) throws Exception {
        GameDriver.key(code);
        GameDriver.waitState(state, 3000);
    }

    /** Opens map menu item row (0 hero, 1 items, 2 magic items, 3 army) and waits for its screen. */
    static void openMenu(int row, int state) throws Exception {
        choose(15, row, state);
    }

    /** Left soft key opens menu state menu; row DOWNs and FIRE lead to state. */
    static void choose(int menu, int row, int state) throws Exception {
        press(GameDriver.LSOFT, menu);
        for (int i = 0; i < row; i++) {
            GameDriver.key(GameDriver.DOWN);
        }
        press(GameDriver.FIRE, state);
    }

    /** Section s of armyData as (id, count) pairs. */
    static byte[] section(int s) {
        byte[] info = (byte[]) GameDriver.get("armySlotInfo");
        byte[] army = (byte[]) GameDriver.get("armyData");
        // info[s * 2] is the section's byte offset and info[s * 2 + 1] its pair count. For
        // example, offset 6 with 3 pairs gives bytes 6 to 11.
        return Arrays.copyOfRange(army, info[s * 2], info[s * 2] + info[s * 2 + 1] * 2);
    }

    /** Moves the list cursor to entry i (one column lists: arrows up and down). */
    static void select(int i) throws Exception {
        for (int n = 0; n < 10 && selected() != i; n++) {
            GameDriver.key(selected() < i ? GameDriver.DOWN : GameDriver.UP);
        }
        assertEquals(i, selected());
    }

    static int selected() {
        // Entry index = columns * (row + scroll) + column. In a one-column list this is row +
        // scroll.
        return num("gridColumns") * (num("gridRow") + num("listScroll")) + num("gridCol");
    }

    /** Entry action menu (state 19) of the selected entry: row 0 info/merge, 1 use/split, 2 discard/dismiss. */
    static void action(int row, int state) throws Exception {
        choose(19, row, state);
    }

    static byte[] text(int id) {
        // Text ids are stored as signed bytes. The mask gives 0 to 255, so (byte) -56 becomes 200.
        return BattleTest.text(id & 0xff);
    }

    @Test
    public void j18ItemUseAndDiscard() throws Exception {
        // A chest's script adds an item bundle to the items section, as opening the chest on the map does.
        short[] units = (short[]) GameDriver.get("mapUnitData");
        byte[] code = (byte[]) GameDriver.get("scriptCode");
        short[] scripts = (short[]) GameDriver.get("scriptOffsets");
        for (int u = 1; u < units.length / 4; u++) {
            int s = units[u * 4 + 2] >> 5 & 0x3ff;
            // A script whose first byte is 8, with the low two bits of the next byte equal to 1,
            // is taken as a chest that adds an item bundle.
            if (s < scripts.length && code[scripts[s]] == 8 && (code[scripts[s] + 1] & 3) == 1) {
                GameDriver.set("encounterUnit", (short) u);
                GameDriver.set("pendingScript", (short) s);
                break;
            }
        }
        // Lets the pending script run and closes every message it shows.
        BattleTest.closeMessages();
        byte[] items = section(1);
        assertEquals(36, items[0]); // the potion, two of them, then the chest's item
        assertEquals(2, items[1]);
        assertTrue(items.length >= 4);
        // A new game starts with no mana.
        assertEquals(0, num("coins"));
        openMenu(1, 2);
        assertArrayEquals(section(1), (byte[]) GameDriver.get("listEntries"));
        action(1, 2); // Use
        // One potion gives 50 mana, and the potion count drops from 2 to 1.
        assertEquals(50, num("coins"));
        assertEquals(1, section(1)[1]);
        int max = (Integer) GameDriver.call("computeMaxCoins");
        // max - 20 + 50 would pass the maximum, so the potion must clamp it to max.
        GameDriver.set("coins", max - 20); // mana near its maximum (set: refilling is the well's)
        action(1, 2);
        assertEquals(max, num("coins"));
        items = section(1);
        // With its count at 0, the potion's pair leaves the list.
        assertTrue(items.length > 0 && items[0] != 36); // the last potion is gone
        action(2, 22); // Discard, asks first
        press(GameDriver.FIRE, 2); // Yes
        // Discarding removes one (id, count) pair: 2 bytes.
        assertEquals(items.length - 2, section(1).length);
        press(GameDriver.RSOFT, 0);
    }

    @Test
    public void j19MagicItems() throws Exception {
        openMenu(2, 18);
        byte[] list = section(2);
        assertArrayEquals(list, (byte[]) GameDriver.get("listEntries"));
        select(1);
        press(GameDriver.FIRE, 16);
        byte[] item = (byte[]) GameDriver.get("itemInfo");
        // list[2] is the id of entry 1. itemInfo has 4 bytes per type: byte 1 is the name, byte 2
        // the description's text id.
        int type = list[2];
        assertEquals(18, num("callerState"));
        assertEquals(item[type * 4 + 1] & 0xff, num("detailName")); // name
        byte[] description = text(item[type * 4 + 2]);
        assertArrayEquals(description, Arrays.copyOf((byte[]) GameDriver.get("composedText"), description.length));
        press(GameDriver.RSOFT, 18);
        press(GameDriver.RSOFT, 0);
    }

    @Test
    public void j20ArmyInfoSplitMergeDismiss() throws Exception {
        openMenu(3, 17);
        byte[] army = section(0);
        assertArrayEquals(army, (byte[]) GameDriver.get("listEntries"));
        byte[] stats = (byte[]) GameDriver.get("unitStats");
        int type = army[0];
        select(0);
        press(GameDriver.FIRE, 16); // info: the unit's name and stats, group size first
        assertEquals(17, num("callerState"));
        // unitStats has 6 bytes per type: byte 1 is the name, byte 2 the group size.
        assertEquals(stats[type * 6 + 1], num("detailName"));
        byte[] block = (byte[]) GameDriver.get("composedText");
        byte[] size = (byte[]) GameDriver.call("toDigits", (int) stats[type * 6 + 2]);
        assertArrayEquals(size, Arrays.copyOf(block, size.length));
        press(GameDriver.RSOFT, 17);
        // The first stack must be of 10, of a type that appears once, with two more stacks (the new game's army).
        assertEquals(10, army[1]);
        assertEquals(6, army.length);
        action(1, 17); // split 10: 5 stay, a new stack of 5 at the end
        action(1, 17); // split 5: 2 stay, the new stack gets 3 (rounded up)
        // Five pairs: (type, 2), the other two stacks, (type, 5), (type, 3).
        byte[] split = {army[0], 2, army[2], army[3], army[4], army[5], army[0], 5, army[0], 3};
        assertArrayEquals(split, section(0));
        action(0, 17); // merge: then pick the other stack of the same type
        // Entry 4 is the stack of 3 of the first stack's type.
        select(4);
        press(GameDriver.FIRE, 17);
        split[1] = 5; // 2 + 3, the picked stack is gone
        assertArrayEquals(Arrays.copyOf(split, 8), section(0));
        // Merging over the stack cap (25 per leadership level) fills the first stack to the cap and
        // leaves the rest in the other. Stack 0 is set near the cap; raising leadership is the level-up's.
        int cap = 25 * ((Byte) GameDriver.call("computeHealing") + 1);
        ((byte[]) GameDriver.get("armyData"))[((byte[]) GameDriver.get("armySlotInfo"))[0] + 1] = (byte) (cap - 3);
        select(0);
        action(0, 17);
        // Entry 3 is the stack of 5. 3 of them fill stack 0 to the cap, and 2 stay.
        select(3);
        press(GameDriver.FIRE, 17);
        assertArrayEquals(new byte[] {army[0], (byte) cap, army[2], army[3], army[4], army[5], army[0], 2}, section(0));
        // Splitting needs room: the army holds at most 6 stacks, then message 206 shows.
        select(0);
        action(1, 17);
        action(1, 17);
        // Four stacks plus two splits: six stacks, 12 bytes.
        assertEquals(12, section(0).length);
        // A seventh stack is refused with a message box (state 7).
        action(1, 7);
        assertTrue(BattleTest.shows(206));
        BattleTest.pressUntil(GameDriver.FIRE, 17);
        assertEquals(12, section(0).length);
        // Dismiss asks first; Yes removes the selected stack.
        select(2);
        byte[] before = section(0);
        action(2, 22);
        press(GameDriver.FIRE, 17);
        byte[] after = new byte[10];
        // Dismissing entry 2 drops bytes 4 and 5. The rest closes up.
        System.arraycopy(before, 0, after, 0, 4);
        System.arraycopy(before, 6, after, 4, 6);
        assertArrayEquals(after, section(0));
        press(GameDriver.RSOFT, 0);
    }
}
