import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs across the two maps (levels 9 and 10) of a new game, in order on one running game: cross
 * to the neighbouring map, world overview, a message unit (the well), hero stats, level-up, the
 * four pieces combine, quest log (the sage). Helpers are in
 * MapWalkTest. '*' is pressed before some walks to start them with a full day of moves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTravelTest {
    /**
     * Unit indices in mapUnitData, at four shorts per unit.
     */
    static final int WELL = 8, SAGE = 7, CHEST9 = 4, CHEST10 = 9;

    @BeforeClass
    public static void startGame() throws Exception {
        MapWalkTest.newGame();
    }

    static int num(String field) {
        return MapWalkTest.num(field);
    }

    static int[] tile(int unit) {
        return MapWalkTest.tile(unit);
    }

    static void walkTo(int x, int y) throws Exception {
        MapWalkTest.walkTo(x, y);
    }

    static byte[][] grid() {
        return (byte[][]) GameDriver.get("terrainGrid");
    }

    /** Item ids of armyData section 1 (artifacts). */
    static String artifacts() {
        byte[] army = (byte[]) GameDriver.get("armyData");
        byte[] slots = (byte[]) GameDriver.get("armySlotInfo");
        // slots[2] is section 1's byte offset and slots[3] its pair count. Only the ids, at even
        // offsets, are kept.
        int[] ids = new int[slots[3]];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = army[slots[2] + i * 2];
        }
        return Arrays.toString(ids);
    }

    static void endDay() throws Exception {
        GameDriver.key('*');
        MapWalkTest.idle();
    }

    @Test
    public void j11CrossToTheNeighbouringMap() throws Exception {
        int y = tile(0)[1];
        int width = grid().length;
        // One tile short first, so the next single step is the one that crosses the border.
        walkTo(width - 2, y);
        // East border of level 9 -> level 10, hero on its west side.
        walkTo(width - 1, y);
        assertTrue("map reloaded through state -1: " + MapWalkTest.seen, MapWalkTest.seen.contains(-1));
        assertEquals(10, num("levelIndex"));
        // The hero keeps his row and lands at column 1 of level 10.
        assertArrayEquals(new int[] {1, y}, tile(0));
        assertEquals("level 10 visited", 1, ((byte[]) GameDriver.get("visitedLevels"))[10]);
        // Level 10 is taken to have level 9's width.
        assertEquals("level 10's water east", 2, grid()[width - 1][y]);
        // West border of level 10 -> level 9, hero on its east side.
        walkTo(0, y);
        assertTrue(MapWalkTest.seen.contains(-1));
        assertEquals(9, num("levelIndex"));
        assertArrayEquals(new int[] {width - 2, y}, tile(0));
        assertEquals("level 9's water west", 2, grid()[0][y]);
    }

    @Test
    public void j14WorldOverview() throws Exception {
        MapWalkTest.mapMenu(5);
        MapWalkTest.idle();
        Thread.sleep(500);
        assertTrue((Boolean) GameDriver.get("overviewMode"));
        // 3x3 pages of 2 px per tile around level 9 (centre page); level 10 is the page to its
        // right, unvisited pages stay black. Box at (24, 33) for 12x10 maps, pages 24 px apart.
        BufferedImage screen = GameDriver.screen();
        // The centre page starts at 24 + 24 = 48, and level 10's page at 48 + 24 = 72. The top is
        // 33 + 24 = 57, below the screen offset.
        int x9 = 48, x10 = 72, top = 57 + MapWalkTest.TOP;
        // Tile y 6 is 2 * 6 = 12 px down on the page.
        assertEquals("level 9 west water", 4427237, rgb(screen, x9, top + 2 * 6));
        assertEquals("level 9 road", 9016670, rgb(screen, x9 + 2 * 3, top + 2 * 4));
        assertEquals("level 10 road", 9016670, rgb(screen, x10, top + 2 * 4));
        assertEquals("level 10 east water", 4427237, rgb(screen, x10 + 2 * 11, top + 2 * 6));
        assertEquals("unvisited page", 0, rgb(screen, x9 - 12, top + 10));
        int[] hero = tile(0);
        assertEquals("hero mark", 16713993, rgb(screen, x9 + hero[0] * 2, top + hero[1] * 2));

        // Any key closes it; the level map is loaded again (the overview left level 10's in place).
        assertEquals(1, grid()[0][4]);
        // Any key closes the overview. '1' is just one of them.
        GameDriver.key('1');
        MapWalkTest.idle();
        assertFalse((Boolean) GameDriver.get("overviewMode"));
        assertEquals(0, GameDriver.state());
        assertEquals("level 9 again", 2, grid()[0][4]);
    }

    static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xffffff;
    }

    @Test
    public void j15MessageUnit() throws Exception {
        int y = tile(0)[1];
        walkTo(grid().length - 1, y);
        assertEquals(10, num("levelIndex"));
        // Halfway, then a new day: a day ending within 4 tiles of the wolves (unit 26, 4 moves)
        // would start their battle.
        walkTo(5, y);
        endDay();
        int[] well = tile(WELL);
        walkTo(well[0] - 1, well[1]);
        assertEquals(0, num("coins"));
        // The well's script: mana refilled (50 per rune), message 26.
        walkTo(well[0], well[1]);
        assertEquals(26, MapWalkTest.message());
        // The well fills mana to exactly the computed maximum.
        assertEquals(GameDriver.call("computeMaxCoins"), num("coins"));
        assertTrue(num("coins") > 0);
        GameDriver.key(GameDriver.FIRE);
        MapWalkTest.idle();
        assertEquals(0, GameDriver.state());
    }

    @Test
    public void j16HeroStats() throws Exception {
        MapWalkTest.mapMenu(0);
        GameDriver.waitState(4, 3000);
        int[] page1 = pixels();
        GameDriver.key(GameDriver.DOWN);
        assertEquals(1, num("menuChoice"));
        int[] page2 = pixels();
        assertFalse("second page", Arrays.equals(page1, page2));
        GameDriver.key(GameDriver.DOWN);
        assertEquals(0, num("menuChoice"));
        assertArrayEquals("first page again", page1, pixels());
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitState(0, 3000);
    }

    static int[] pixels() {
        // The 120 x 128 area below TOP, one row of 120 pixels per scanline.
        return GameDriver.screen().getRGB(0, MapWalkTest.TOP, 120, 128, null, 0, 120);
    }

    @Test
    public void j17LevelUp() throws Exception {
        assertEquals(1, num("level"));
        assertEquals(300, num("levelUpScore"));
        // Experience set through the field (battles and quests give it, tested elsewhere).
        GameDriver.set("score", 300);
        assertEquals(211, MapWalkTest.message());
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(23, 3000);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(0, 3000);
        assertEquals(2, num("level"));
        assertEquals("first skill raised", 1, num("baseHealing"));
        // Each level multiplies the mark by 1.5: 300, then 450, then 675.
        assertEquals(450, num("levelUpScore"));

        // A skill at its cap (attack 5, set through the field): message 208, back to the choice.
        GameDriver.set("baseAttack", (byte) 5);
        GameDriver.set("score", 450);
        assertEquals(211, MapWalkTest.message());
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(23, 3000);
        // Row 1 is attack, already at its cap of 5.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        assertEquals(208, MapWalkTest.message());
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(23, 3000);
        assertEquals(2, num("level"));
        assertEquals(5, num("baseAttack"));
        // The cursor is back on row 0 here, so two DOWNs pick the third skill, defense.
        GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(0, 3000);
        assertEquals(3, num("level"));
        assertEquals(1, num("baseDefense"));
        assertEquals(675, num("levelUpScore"));
    }

    @Test
    public void j21CombiningTheFourPieces() throws Exception {
        endDay();
        int[] chest = tile(CHEST10);
        // Row 4 is taken as the road. Walking along it uses a full day of moves.
        walkTo(chest[0] + 1, 4); // along the road, a full day
        walkTo(chest[0], chest[1] - 1);
        walkTo(chest[0], chest[1]);
        assertEquals(15, MapWalkTest.message());
        GameDriver.key(GameDriver.FIRE);
        MapWalkTest.idle();
        assertEquals("[36, 34, 35]", artifacts());
        // Map index 31 marks the chest as taken.
        assertEquals("chest taken", 31, MapWalkTest.unitLevel(CHEST10));

        // West to level 9, next to its chest with the other two pieces.
        walkTo(0, chest[1] - 1);
        assertEquals(9, num("levelIndex"));
        chest = tile(CHEST9);
        assertArrayEquals(new int[] {chest[0], chest[1] - 1}, tile(0));
        walkTo(chest[0], chest[1]);
        assertEquals(15, MapWalkTest.message());
        // The two pieces here and the two carried are replaced by item 37.
        assertEquals("pieces replaced by bundle 21's item", "[36, 37]", artifacts());
        GameDriver.key(GameDriver.FIRE);
        MapWalkTest.idle();
    }

    @Test
    public void j22QuestLog() throws Exception {
        walkTo(grid().length - 1, tile(0)[1]);
        assertEquals(10, num("levelIndex"));
        endDay();
        int[] sage = tile(SAGE);
        walkTo(sage[0] - 1, sage[1]);
        // The sage's script sequence: quest 6 started, the well and the sage get new scripts,
        // message 23.
        walkTo(sage[0], sage[1]);
        assertEquals(23, MapWalkTest.message());
        GameDriver.key(GameDriver.FIRE);
        MapWalkTest.idle();
        assertEquals(1, ((byte[]) GameDriver.get("eventFlags"))[6]);
        // Word 2 shifted right by 5 gives the new script index: 15 for the sage, 16 for the well.
        assertEquals(15, MapWalkTest.units()[SAGE * 4 + 2] >> 5);
        assertEquals(16, MapWalkTest.units()[WELL * 4 + 2] >> 5);

        MapWalkTest.mapMenu(4);
        GameDriver.waitState(21, 3000);
        byte[] log = (byte[]) GameDriver.get("composedText");
        short[] off = SpriteRenderer.textOffsets;
        byte[] quest = Arrays.copyOfRange(SpriteRenderer.textData, off[224], off[225]);
        // One open quest: byte 120, then a space byte, then text 224. That makes 2 + quest.length
        // bytes.
        assertEquals("one open quest: marker 120, space, text 224", 2 + quest.length, log.length);
        assertEquals(120, log[0]);
        assertArrayEquals(quest, Arrays.copyOfRange(log, 2, log.length));
        GameDriver.key(GameDriver.RSOFT);
        GameDriver.waitState(0, 3000);
    }
}
