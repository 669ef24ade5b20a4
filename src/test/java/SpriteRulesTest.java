/*
 * Checks the sprite and text-table readers against resources built byte by byte in memory rather
 * than read from files. The helpers append little-endian values to the shared stream out, sprite()
 * assembles one whole sprite resource from palettes, modules and frames, and each test loads it
 * and draws onto a fresh white canvas read back with px(). The emulator must be running before any
 * Image is created, so phone() runs before the tests.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that Sprite and Assets rest on: the sprite format, mirroring, anchors, text layout,
 * derived palettes, the image cache and the text tables.
 */
public class SpriteRulesTest {
    /**
     * Plain RGB colours, compared with px() results that have alpha masked off.
     */
    static final int R = 0xFF0000, G = 0x00FF00, B = 0x0000FF, W = 0xFFFFFF;
    static ByteArrayOutputStream out;
    static Image canvas;
    static Graphics g;

    /** Images need the phone's display, so the emulator is started first. */
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    static void u8(int v) {
        out.write(v & 0xFF);
    }

    static void u16(int v) {
        u8(v);
        u8(v >> 8);
    }

    static void u32(int v) {
        u16(v);
        // Writes the high half after the low half; the shift is unsigned, but u8 masks each byte
        // anyway.
        u16(v >>> 16);
    }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            // Keeps only the low 8 bits, so 0x82 becomes the byte -126 and is read back as 0x82.
            r[i] = (byte) v[i];
        }
        return r;
    }

    /** A sprite resource: palettes, modules {w, h} with their coded pixels, frames of pieces. */
    static byte[] sprite(int[][] palettes, int[][] modules, byte[][] pixels, int[][][] frames) {
        // Offsets and pieces are written as u16, so a negative piece offset such as -5 is stored
        // as 0xFFFB.
        out = new ByteArrayOutputStream();
        u8(palettes.length);
        u8(palettes[0].length);
        for (int[] p : palettes) {
            for (int c : p) {
                u32(c);
            }
        }
        u16(modules.length);
        int offset = 0;
        for (int i = 0; i < modules.length; i++) {
            u8(modules[i][0]);
            u8(modules[i][1]);
            // Each module's start is the total length of the pixel codes before it, e.g. 0 and
            // then 8 for sample().
            u32(offset);
            offset += pixels[i].length;
        }
        u16(frames.length);
        for (int[][] f : frames) {
            u8(f.length);
            for (int[] piece : f) {
                u16(piece[0]);
                u16(piece[1]);
                u16(piece[2]);
            }
        }
        u16(1); // one animation: two steps, looping
        u8(2);
        u8(1);
        u16(0);
        u8(3);
        u8(1);
        u8(-1);
        // The second step carries frame 1, 4 ticks and an x move of -2, which are the values the
        // first test reads back.
        u16(1);
        u8(4);
        u8(-2);
        u8(0);
        // The total length of the pixel codes comes before the codes themselves.
        u32(offset);
        for (byte[] p : pixels) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static void clear() {
        // A white background makes transparent pixels show as W.
        canvas = Image.createImage(60, 60);
        g = canvas.getGraphics();
        g.setColor(W);
        g.fillRect(0, 0, 60, 60);
    }

    static int px(int x, int y) {
        int[] a = new int[1];
        canvas.getRGB(a, 0, 1, x, y, 1, 1);
        return a[0] & 0xFFFFFF;
    }

    static final int[][] PALETTES = {{0x00000000, 0xFFFF0000, 0xFF00FF00}, {0x00FFFFFF, 0xFF0000FF, 0xFFFFFFFF}};

    /** Module 0: 4x2 "RR GG / . R . G"; module 1: 3x3 green; frame 1: m0 at (1,0), m1 at (-5,-3). */
    static Sprite sample() {
        // A code byte with the high bit set repeats the next palette index (b & 0x7F) times, and
        // any other byte is one index: 0x82,1 gives two reds and 0x89,2 gives nine greens.
        byte[] data = sprite(PALETTES, new int[][] {{4, 2}, {3, 3}},
                new byte[][] {b(0x82, 1, 0x82, 2, 0, 1, 0, 2), b(0x89, 2)},
                new int[][][] {{{0, -2, -2}}, {{0, 1, 0}, {1, -5, -3}}});
        // The three bytes of padding check that load() honours its start offset.
        byte[] padded = new byte[data.length + 3];
        System.arraycopy(data, 0, padded, 3, data.length);
        Sprite s = new Sprite();
        s.load(padded, 3);
        return s;
    }

    @Test
    public void spriteDecodesToPixelsMirrorsAndPlacesFramesByAnchor() {
        Sprite s = sample();
        assertEquals(2, s.paletteCount);
        assertEquals(0xFF0000FF, s.palettes[1][1]);
        assertEquals(8, s.frameOffsets[1]);
        assertEquals(-2, s.animationMoveX[0][1]);
        assertEquals(4, s.animationTicks[0][1]);
        clear();
        s.drawModule(g, 0, 1, 1, 0);
        assertEquals(R, px(1, 1));
        assertEquals(G, px(4, 1));
        assertEquals(W, px(1, 2)); // palette index 0 is transparent
        assertEquals(R, px(2, 2));
        clear();
        s.drawModule(g, 0, 1, 1, 1);
        assertEquals(G, px(1, 1));
        assertEquals(R, px(4, 1));
        assertEquals(R, px(3, 2));
        clear();
        // The first piece, module 0 at (1,0), lands at 22+1 = 23.
        s.drawFrame(g, 1, 20, 20, 0, 2, 1); // anchor at (22, 21)
        assertEquals(R, px(23, 21));
        assertEquals(W, px(22, 21));
        assertEquals(G, px(17, 18));
        clear();
        s.drawFrame(g, 1, 20, 20, 1, 2, 1); // mirrored about the anchor
        // Mirrored, a piece starts at anchor - (x + width), so 22 - (1+4) = 17 and the row runs G
        // G R R; module 1 starts at 22 - (-5+3) = 24.
        assertEquals(G, px(17, 21));
        assertEquals(R, px(20, 21));
        assertEquals(G, px(24, 18));
        assertEquals(W, px(23, 18));
    }

    @Test
    public void derivedPalettesAndTheImageCache() {
        // As the assertion shows, palette 4 halves each colour channel (FF to 7F, 80 to 40, 40 to
        // 20) and keeps alpha.
        assertEquals(0x807F4020, Sprite.derivePalette(4, new int[] {0x80FF8040})[0]);
        Sprite s = sample();
        s.paletteCount = 3;
        s.palettes[2] = Sprite.derivePalette(4, s.palettes[0]);
        s.cacheImages(0, 0, -1, -1);
        s.cacheImages(2, 0, -1, 0); // palette 2 reuses palette 0's images
        s.applyImageData(2, 0, b(0x88, 1)); // then module 0 gets its own, dimmed pixels
        // With these sources gone, the draws below can use only the cached images.
        s.pixelData = null;
        s.frameOffsets = null;
        s.palettes = null;
        clear();
        s.palette = 2;
        s.drawModule(g, 0, 1, 1, 0);
        s.drawModule(g, 1, 10, 10, 0);
        // Module 0 is now eight pixels of index 1 in the dimmed palette, 0xFF0000 halved; module 1
        // stays palette 0's green.
        assertEquals(0x7F0000, px(1, 1));
        assertEquals(0x7F0000, px(4, 2));
        assertEquals(G, px(10, 10));
    }

    @Test
    public void textWrapsAlignsAndMeasures() throws Exception {
        // According to the assertions, a character's place in this list selects its glyph module,
        // so A uses the 5x7 module 0 and é uses the green module 4.
        Sprite.sharedData = "ABC.é".getBytes("UTF-8");
        Sprite f = new Sprite();
        f.load(sprite(PALETTES, new int[][] {{5, 7}, {3, 5}, {3, 5}, {3, 5}, {3, 5}},
                new byte[][] {b(0x80 + 35, 1), b(0x8F, 1), b(0x8F, 1), b(0x8F, 1), b(0x8F, 2)},
                new int[0][][]), 0);
        f.resetStyle();
        f.measureText("A\nB");
        // Lines are 7 px, the tallest glyph, with a 2 px gap: 7+2+7.
        assertEquals(16, Sprite.textHeight); // two lines of 7 + 2
        StringBuffer words = new StringBuffer("ABC");
        for (int i = 1; i < 30; i++) {
            words.append(" ABC");
        }
        f.measureText(words.toString());
        // Three lines give 7*3 + 2*2 = 25.
        assertEquals(25, Sprite.textHeight); // wrapped at 236 px into three lines
        f.textFlags = 1;
        f.measureText(words.toString());
        assertEquals(16, Sprite.textHeight); // no gap between letters: two lines
        f.resetStyle();
        clear();
        f.drawTextBlock(g, "A\nBB", 30, 30, Graphics.HCENTER | Graphics.VCENTER);
        // The block is 16 px high, so its top is 30-8 = 22; A is 5 px wide, so it starts at 28.
        assertEquals(R, px(28, 22)); // "A" centred, block centred on y 30
        assertEquals(W, px(28, 21));
        // Two 3 px glyphs with a 1 px gap make 7 px, and the second line starts at 22+9 = 31.
        assertEquals(R, px(27, 31)); // "BB" 7 px wide
        assertEquals(W, px(26, 31));
        clear();
        f.drawText(g, "A", 30, 30, Graphics.BOTTOM | Graphics.RIGHT);
        assertEquals(R, px(25, 23));
        assertEquals(W, px(29, 30));
        clear();
        f.drawText(g, "Aé", 2, 2, Graphics.TOP | Graphics.LEFT);
        // A takes x 2..6, the 1 px gap follows, so é starts at 2+5+1 = 8.
        assertEquals(G, px(8, 2)); // "é", a two-byte UTF-8 character, is glyph 4
        f.palette = 1;
        f.drawText(g, "A", 2, 20, Graphics.TOP | Graphics.LEFT);
        // Palette 1's index 1 is opaque blue.
        assertEquals(B, px(2, 20));
    }

    @Test
    public void textTablesLookUpUtf8StringsById() throws Exception {
        String[] texts = {"Hi", "", "Grüße\nx", "end"};
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        out = new ByteArrayOutputStream();
        u16(texts.length);
        for (String t : texts) {
            // Each text's start offset into the data goes into the index table; a text's end comes
            // from the next start or from the end of the data.
            u16(data.size());
            data.write(t.getBytes("UTF-8"));
        }
        Assets.load(1, out.toByteArray(), data.toByteArray());
        assertEquals("", Assets.getString(1, 1));
        assertEquals("Grüße\nx", Assets.getString(1, 2));
        assertEquals("end", Assets.getString(1, 3));
        // An id past the table's count gives an empty string, as does any id once the table is
        // unloaded.
        assertEquals("", Assets.getString(1, 4));
        Assets.unload(1);
        assertEquals("", Assets.getString(1, 0));
    }
}
