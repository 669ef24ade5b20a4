import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the menu map and the scenes: run-length layers, tile lookups and cell types
 * (level 11, loaded behind the main menu), the trig table, and animation steps, loops and ranges.
 */
public class MapRulesTest {
    /**
     * The class starts only one MIDlet, and every test reads from it. The map tests rely on the
     * main menu's level 11 staying loaded.
     */
    @BeforeClass
    public static void toMenu() {
        Phone.toMainMenu();
    }

    @AfterClass
    public static void end() {
        Phone.stop();
    }

    @Test
    public void runLengthLayersDecode() {
        // As the expected cells show, a byte with bit 7 set copies the next (byte & 0x7F) bytes,
        // so 0x83 copies 1, 2, 3. Any other byte n repeats the next byte n times, so 5 gives five
        // 7s. Cells past the coded data stay 0.
        byte[] coded = {(byte) 0x83, 1, 2, 3, 5, 7};
        byte[] cells = (byte[]) Phone.call("GameScreen", "decompressRle", coded, 9);
        assertEquals("[1, 2, 3, 7, 7, 7, 7, 7, 0]", java.util.Arrays.toString(cells));
    }

    /** The skin module drawn at a cell, through layer A and the skin tile ids. */
    static int skin(int col, int row) {
        byte[] layer = (byte[]) Phone.get("GameScreen", "tileMapA");
        short[] ids = (short[]) Phone.get("GameScreen", "tileIds");
        // Layer bytes are unsigned indexes into the skin ids, hence & 0xFF. The layer is stored
        // row by row, mapCols cells wide.
        return ids[layer[col + row * Phone.intOf("mapCols")] & 0xFF];
    }

    static int cellType(int col, int row) {
        return ((Integer) Phone.call("GameScreen", "getCellType", col, row)).intValue();
    }

    @Test
    public void level11LooksUpSkinsAndCellTypes() {
        assertEquals(24, Phone.intOf("mapCols"));
        assertEquals(16, Phone.intOf("mapRows"));
        assertEquals(0, skin(0, 0)); // '%' dark wall
        assertEquals(1, skin(2, 2)); // '.' brick
        assertEquals(3, skin(3, 4)); // '*' night sky
        assertEquals(1, cellType(1, 1)); // '#' wall block
        assertEquals(1, cellType(5, 13)); // '_' floor
        assertEquals(0, cellType(2, 2)); // no lit tile
        assertEquals(0, cellType(1, 2)); // column: passable
        // Columns 0..23 and rows 0..15 are inside the map, and any cell outside reads -1, on
        // either side.
        assertEquals(-1, cellType(-1, 5));
        assertEquals(-1, cellType(24, 5));
        assertEquals(-1, cellType(3, 16));
    }

    static int trig(String name, int degrees) {
        return ((Integer) Phone.call("Actor", name, degrees)).intValue();
    }

    @Test
    public void trigValuesAndSymmetry() {
        // Results are scaled so that 1.0 is 256. Any integer angle works, including negative ones
        // and ones past 360: cosine is even, sine is odd.
        assertEquals(256, trig("cosine", 0));
        assertEquals(128, trig("cosine", 60));
        assertEquals(0, trig("cosine", 90));
        assertEquals(-256, trig("cosine", 180));
        assertEquals(trig("cosine", 60), trig("cosine", -60));
        assertEquals(trig("cosine", 60), trig("cosine", 420));
        assertEquals(trig("cosine", 100), trig("cosine", 260));
        assertEquals(128, trig("sine", 30));
        assertEquals(-128, trig("sine", -30));
        assertEquals(-256, trig("sine", 270));
    }

    /** A scene puppet of the guard sprite (animations: 0 idle loop, 1 walk, 2 strike, 3 hurt). */
    static Object puppet(int param) throws Exception {
        // The puppet's x and y are whole units here but read back with 8 fraction bits, so 100
        // becomes 100 << 8. Param 0 faces right and 1 faces left.
        return Phone.type("Actor").getConstructor(int.class, int.class, int.class, int.class, int.class)
                .newInstance(1, 17, 100, 200, param);
    }

    static boolean finished(Object actor) {
        return ((Boolean) Phone.call(actor, "isAnimationFinished")).booleanValue();
    }

    static void ticks(Object actor, int n) {
        for (int i = 0; i < n; i++) {
            Phone.call(actor, "animate");
        }
    }

    @Test
    public void animationsLoopFinishAndRunThroughARange() throws Exception {
        Object guard = puppet(0);
        Phone.call(guard, "setAnimation", 0);
        ticks(guard, 100);
        assertFalse(finished(guard)); // a loop never finishes
        Phone.call(guard, "setAnimation", 2); // strike: 8 + 6 + 4 ticks, once
        // Strike lasts 8 + 6 + 4 = 18 ticks, so it is not finished after 17 ticks and is finished
        // at 18.
        ticks(guard, 17);
        assertFalse(finished(guard));
        ticks(guard, 1);
        assertTrue(finished(guard));
        // In range mode -1, a finished animation goes on to the next id up to animEnd, then wraps
        // back to animStart.
        Phone.set(guard, "animRangeMode", -1);
        Phone.set(guard, "animStart", 2);
        Phone.set(guard, "animEnd", 3);
        Phone.call(guard, "setAnimation", 2);
        ticks(guard, 18);
        assertEquals(3, Phone.intOf(guard, "animationId"));
        ticks(guard, 8); // hurt: 8 ticks, then back to the start of the range
        assertEquals(2, Phone.intOf(guard, "animationId"));
    }

    @Test
    public void puppetsMoveByTheirStepsMirroredByFacing() throws Exception {
        Object right = puppet(0);
        Object left = puppet(1);
        Phone.call(right, "setAnimation", 1);
        Phone.call(left, "setAnimation", 1);
        ticks(right, 4);
        ticks(left, 4);
        // Walk moves 256, one whole unit, per tick: +4 units facing right and -4 facing left after
        // 4 ticks.
        assertEquals((100 << 8) + 4 * 256, Phone.intOf(right, "x"));
        assertEquals((100 << 8) - 4 * 256, Phone.intOf(left, "x"));
        // After halt the animation still ticks, but x no longer changes.
        Phone.call(right, "halt");
        ticks(right, 4);
        assertEquals((100 << 8) + 4 * 256, Phone.intOf(right, "x"));
    }
}
