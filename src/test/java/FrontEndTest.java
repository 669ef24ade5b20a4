import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The start of the game (intro, credits pages, language menu, loading), and the resource
 * pack rules the loaders rest on.
 */
public class FrontEndTest {
    /**
     * Each test starts its own MIDlet, so this stops it and the next test begins from the intro
     * again.
     */
    @After
    public void end() {
        Phone.stop();
    }

    static int language() {
        // The setting comes back boxed, so anything but an Integer fails here with a
        // ClassCastException.
        return ((Integer) Phone.get("Settings", "language")).intValue();
    }

    @Test
    public void introCreditsLanguageMenuAndLoading() {
        Phone.start();
        Phone.waitState(1, 10000);
        Phone.waitState(2, 10000);
        assertEquals(0, Phone.intOf("levelIndex"));
        Phone.waitUntil("the third credits page", new Phone.Check() {
            public boolean ok() {
                return Phone.intOf("levelIndex") == 2;
            }
        }, 10000);
        Phone.waitState(25, 10000);
        // Each cursor move sets the language at once, before FIRE. Two DOWN presses from 0 give 2,
        // and UP gives 1.
        assertEquals(0, language());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, language());
        Phone.press(Phone.UP);
        assertEquals(1, language());
        Phone.press(Phone.FIRE);
        Phone.waitState(4, 5000);
        Phone.waitState(6, 30000);
        assertEquals(31, Phone.intOf("progressFilled")); // the bar filled up
        assertEquals(6, Phone.intOf("currentMenu")); // the sound question
        assertEquals("Oui", Phone.call("GameScreen", "getText", 0, 27).toString().substring(0, 3));
    }

    /** Entry i of a pack file, read straight from the built file. */
    static byte[] entry(String pack, int i) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream("target/classes" + pack));
        // The pack starts with a 16-bit little-endian count, read as two unsigned bytes, then
        // count little-endian int offsets, hence reverseBytes.
        int count = in.read() | in.read() << 8;
        int[] offsets = new int[count];
        for (int k = 0; k < count; k++) {
            offsets[k] = Integer.reverseBytes(in.readInt());
        }
        // Offsets count from the end of the offset table. Entry i runs to offset i + 1, so i must
        // stay below count - 1; offsets 0, 10, 10 give an entry 1 of length 0.
        in.skipBytes(offsets[i]);
        byte[] data = new byte[offsets[i + 1] - offsets[i]];
        in.readFully(data);
        in.close();
        return data;
    }

    @Test
    public void packEntriesReadBackEmptyOrPastTheEndReadNull() throws Exception {
        Phone.start();
        Phone.waitState(25, 20000); // the language menu reads no pack
        Phone.call("GameScreen", "loadResourceTable", "/l0a", Boolean.TRUE);
        // The count includes the end mark, so count - 1 is the last index and has no data of its
        // own.
        int count = Phone.intOf("resourceCount");
        assertTrue(Arrays.equals(entry("/l0a", 11), (byte[]) Phone.call("GameScreen", "readResource", 11, Boolean.TRUE)));
        // An entry whose two offsets are equal reads back as null, not as an empty array.
        assertNull(Phone.call("GameScreen", "readResource", 1, Boolean.FALSE)); // level 1 is empty
        assertNull(Phone.call("GameScreen", "readResource", count - 1, Boolean.FALSE)); // the end mark
        // Once discarded, entry 11 reads null here, although it read back fully above.
        Phone.call("GameScreen", "discardResourceData", 11);
        assertNull(Phone.call("GameScreen", "readResource", 11, Boolean.FALSE));
        // Opened without its data, the table reads each entry from the file.
        Phone.call("GameScreen", "loadResourceTable", "/l0a", Boolean.FALSE);
        assertTrue(Arrays.equals(entry("/l0a", 35), (byte[]) Phone.call("GameScreen", "readResource", 35, Boolean.FALSE)));
        Phone.call("GameScreen", "clearResourceTable");
    }
}
