import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: palettes, modules (pixel rectangles), frames (modules placed around an anchor) and
 * animations (frame steps), with an image cache per palette and module. The font sprite also
 * draws text: its module i is the glyph of character i of the character map.
 */
public final class Sprite {
    /**
     * Width in pixels of a space (and of a character the font has no glyph for).
     */
    private static final int SPACE_WIDTH = 4;
    /**
     * Widest text line that drawTextBlock allows before it wraps (screen 240 less a margin).
     */
    private static final int MAX_LINE_WIDTH = 236;

    /**
     * The font's character map, UTF-8: character i is drawn with module i of the font sprite.
     */
    public static byte[] sharedData;
    /**
     * Global flag slots shared by all sprites (loadIntro clears slot 0); only holds values.
     */
    public static int[] globalFlags = new int[1];
    /**
     * Height in pixels of the text block last measured by measureText.
     */
    public static int textHeight;
    /**
     * The character map decoded from sharedData.
     */
    private static String charMap = "";
    /**
     * The sharedData array that charMap was decoded from.
     */
    private static byte[] charMapSource;

    /**
     * Palettes of ARGB colours (alpha 0 is transparent); 16 slots, room for derived ones.
     */
    public int[][] palettes;
    /**
     * Number of palettes in use.
     */
    public int paletteCount;
    /**
     * Palette that drawing (and text) uses.
     */
    public int palette;
    /**
     * Text style: bit 0 draws letters with no pixel between them (else one pixel).
     */
    public int textFlags;
    /**
     * Run-coded pixel data of all modules.
     */
    public byte[] pixelData;
    /**
     * Start offset of each module's pixels in pixelData.
     */
    public int[] frameOffsets;
    /**
     * Width in pixels of each module.
     */
    private int[] moduleWidth;
    /**
     * Height in pixels of each module.
     */
    private int[] moduleHeight;
    /**
     * Pieces of each frame, three values per piece: module, dx, dy from the anchor.
     */
    private short[][] framePieces;
    /**
     * Per animation, per step: the frame shown.
     */
    public int[][] animationFrames;
    /**
     * Per animation, per step: how many ticks the step lasts.
     */
    public int[][] animationTicks;
    /**
     * Per animation, per step: horizontal movement per tick (signed).
     */
    public int[][] animationMoveX;
    /**
     * Per animation, per step: vertical movement per tick (signed).
     */
    public int[][] animationMoveY;
    /**
     * Per animation: 1 if it loops, 0 if it plays once.
     */
    public int[] animationLoops;
    /**
     * Cached module images, indexed by palette, then module.
     */
    private Image[][] imageCache;
    /**
     * Height of the tallest module (a text line is this plus 2).
     */
    private int tallestModule;

    /**
     * Parses a sprite resource (little-endian, see the sprite format).
     *
     * @param data resource bytes
     * @param offset where the sprite starts in data
     */
    public final void load(byte[] data, int offset) {
        int pos = offset;
        paletteCount = data[pos++] & 0xFF;
        int colours = data[pos++] & 0xFF;
        // There are always 16 slots whatever paletteCount is, so the file must hold at most 16
        // palettes; the slots past paletteCount are free for derived palettes.
        palettes = new int[16][];
        for (int p = 0; p < paletteCount; p++) {
            palettes[p] = new int[colours];
            for (int c = 0; c < colours; c++, pos += 4) {
                palettes[p][c] = readInt(data, pos);
            }
        }
        int modules = readShort(data, pos) & 0xFFFF;
        pos += 2;
        moduleWidth = new int[modules];
        moduleHeight = new int[modules];
        frameOffsets = new int[modules];
        tallestModule = 0;
        // Each module record is 6 bytes: width u8, height u8, then a u32 offset into the pixel
        // data.
        for (int m = 0; m < modules; m++, pos += 6) {
            moduleWidth[m] = data[pos] & 0xFF;
            moduleHeight[m] = data[pos + 1] & 0xFF;
            frameOffsets[m] = readInt(data, pos + 2);
            tallestModule = Math.max(tallestModule, moduleHeight[m]);
        }
        int frames = readShort(data, pos) & 0xFFFF;
        pos += 2;
        framePieces = new short[frames][];
        for (int f = 0; f < frames; f++) {
            // A frame is a u8 piece count, then 3 s16 values per piece; a module index is read
            // back unsigned in drawFrame.
            short[] pieces = framePieces[f] = new short[(data[pos++] & 0xFF) * 3];
            for (int i = 0; i < pieces.length; i++, pos += 2) {
                pieces[i] = readShort(data, pos);
            }
        }
        int animations = readShort(data, pos) & 0xFFFF;
        pos += 2;
        animationFrames = new int[animations][];
        animationTicks = new int[animations][];
        animationMoveX = new int[animations][];
        animationMoveY = new int[animations][];
        animationLoops = new int[animations];
        for (int a = 0; a < animations; a++) {
            int steps = data[pos++] & 0xFF;
            animationLoops[a] = data[pos++] & 0xFF;
            animationFrames[a] = new int[steps];
            animationTicks[a] = new int[steps];
            animationMoveX[a] = new int[steps];
            animationMoveY[a] = new int[steps];
            // Each step is 5 bytes: frame u16, ticks u8, then dx and dy as signed bytes.
            for (int s = 0; s < steps; s++, pos += 5) {
                animationFrames[a][s] = readShort(data, pos) & 0xFFFF;
                animationTicks[a][s] = data[pos + 2] & 0xFF;
                // Left unmasked so the byte stays signed: 0xFF reads as -1.
                animationMoveX[a][s] = data[pos + 3]; // s8
                animationMoveY[a][s] = data[pos + 4];
            }
        }
        int length = readInt(data, pos);
        pos += 4;
        pixelData = new byte[length];
        System.arraycopy(data, pos, pixelData, 0, length);
        // A new cache per load, because cached images belong to the previous modules.
        imageCache = new Image[16][];
        palette = 0;
    }

    /**
     * Reads a little-endian s16.
     */
    private static final short readShort(byte[] data, int pos) {
        return (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
    }

    /**
     * Reads a little-endian u32 (as int).
     */
    private static final int readInt(byte[] data, int pos) {
        // Byte 3 lands in the sign bit, so values of 2^31 and above come out negative.
        return data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
    }

    /**
     * Makes a new palette from base: each RGB channel times (8 - mode) / 8, alpha kept.
     *
     * @param mode dimming step 0 (unchanged) .. 8 (black)
     * @param base palette to derive from
     * @return the new palette
     */
    public static final int[] derivePalette(int mode, int[] base) {
        // Mode is clamped, so below 0 acts as 0 and above 8 as 8; mode 2 gives scale 6, turning a
        // channel of 200 into 150.
        int scale = 8 - Math.max(0, Math.min(8, mode));
        int[] result = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int c = base[i];
            // Alpha is copied as is, so transparent entries stay transparent.
            result[i] = c & 0xFF000000 | ((c >> 16 & 0xFF) * scale / 8) << 16 | ((c >> 8 & 0xFF) * scale / 8) << 8 | (c & 0xFF) * scale / 8;
        }
        return result;
    }

    /**
     * Fills the image cache of a palette for modules first..last.
     *
     * @param palette palette whose cache is filled
     * @param first first module
     * @param last last module, -1 for the last one
     * @param source -1 renders from the pixel data; else reuses the images cached for that palette
     */
    public final void cacheImages(int palette, int first, int last, int source) {
        if (last < 0) {
            last = moduleWidth.length - 1;
        }
        for (int m = first; m <= last; m++) {
            Image image = null;
            // The source palette's Image object is reused, not copied; if that slot is empty the
            // module is rendered with this palette instead.
            if (source >= 0 && imageCache[source] != null) {
                image = imageCache[source][m];
            }
            if (image == null && pixelData != null && palettes != null) {
                image = renderModule(pixelData, frameOffsets[m], m, palettes[palette]);
            }
            storeImage(palette, m, image);
        }
    }

    /**
     * Renders a module's pixels given apart (same run coding) into the cache of a palette.
     *
     * @param palette palette to render with and cache under
     * @param module module whose cache slot is filled
     * @param data the module's run-coded pixels
     */
    public final void applyImageData(int palette, int module, byte[] data) {
        // The given array holds only this module, so decoding starts at offset 0.
        storeImage(palette, module, renderModule(data, 0, module, palettes[palette]));
    }

    /**
     * Puts an image in the cache slot of (palette, module).
     */
    private final void storeImage(int palette, int module, Image image) {
        if (imageCache[palette] == null) {
            // Each palette's slot array is created on first use, sized to the module count.
            imageCache[palette] = new Image[moduleWidth.length];
        }
        imageCache[palette][module] = image;
    }

    /**
     * Decodes run-coded pixels (b > 127: b - 128 pixels of the next byte's index; else one pixel
     * of index b) into an image of the module's size.
     *
     * @return the image, or null for an empty module
     */
    private final Image renderModule(byte[] data, int pos, int module, int[] colours) {
        int width = moduleWidth[module];
        int height = moduleHeight[module];
        if (width == 0 || height == 0 || colours == null) {
            return null;
        }
        int size = width * height;
        int[] rgb = new int[size];
        int n = 0;
        // If the data ends early, the remaining pixels stay 0, which is transparent because the
        // image keeps alpha.
        while (n < size && pos < data.length) {
            int count = 1;
            int index = data[pos++] & 0xFF;
            if (index > 127) { // run
                // A run byte holds 0..127 pixels, 128 meaning none; 0x85 0x03 gives 5 pixels of
                // colour index 3.
                count = index - 128;
                // A run byte at the very end of the data uses index 0.
                index = pos < data.length ? data[pos++] & 0xFF : 0;
            }
            // An index past the palette's end draws as 0, which is transparent.
            int colour = index < colours.length ? colours[index] : 0;
            for (; count > 0 && n < size; count--) {
                rgb[n++] = colour;
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * The image of a module in the current palette: cached, else rendered now (and cached) while
     * the pixel data is there, else the palette 0 image, else null.
     */
    private final Image moduleImage(int module) {
        // The palette must fall inside the 16 cache slots.
        if (imageCache == null || module < 0 || module >= moduleWidth.length || palette < 0 || palette >= 16) {
            return null;
        }
        Image[] cache = imageCache[palette];
        if (cache != null && cache[module] != null) {
            return cache[module];
        }
        if (pixelData != null && frameOffsets != null && palettes != null && palettes[palette] != null) {
            Image image = renderModule(pixelData, frameOffsets[module], module, palettes[palette]);
            storeImage(palette, module, image);
            return image;
        }
        // Used when the current palette has no colours and no cached image.
        return imageCache[0] != null ? imageCache[0][module] : null;
    }

    /**
     * Draws a module with its top-left at x, y.
     *
     * @param flags bit 0 mirrors it horizontally
     */
    public final void drawModule(Graphics g, int module, int x, int y, int flags) {
        Image image = moduleImage(module);
        if (image == null) {
            return;
        }
        if ((flags & 1) != 0) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a frame with its anchor at (x + dx, y + dy).
     *
     * @param flags bit 0 mirrors the frame about the anchor
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (framePieces == null || frame < 0 || frame >= framePieces.length) {
            return;
        }
        short[] pieces = framePieces[frame];
        for (int i = 0; i < pieces.length; i += 3) {
            int module = pieces[i] & 0xFFFF;
            int px = pieces[i + 1];
            if ((flags & 1) != 0 && module < moduleWidth.length) {
                // Mirrors the module's span about the anchor: px 3 with width 10 becomes -13, so
                // the piece covers -13..-3 instead of 3..13.
                px = -px - moduleWidth[module]; // mirrored about the anchor
            }
            // Only the mirror bit is passed on to each module.
            drawModule(g, module, x + dx + px, y + dy + pieces[i + 2], flags & 1);
        }
    }

    /**
     * Sets the text palette and text flags back to 0.
     */
    public final void resetStyle() {
        palette = 0;
        textFlags = 0;
    }

    /**
     * Draws one line of text placed by the anchor bits.
     */
    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        Vector lines = new Vector();
        lines.addElement(s);
        drawLines(g, lines, x, y, anchor);
    }

    /**
     * Draws text split at '\n' and wrapped at spaces to the screen width; each line aligned and
     * the block placed by the anchor bits.
     */
    public final void drawTextBlock(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, wrapText(s), x, y, anchor);
    }

    /**
     * Measures text as drawTextBlock lays it out; sets textHeight to the block height.
     *
     * @return width of the widest line
     */
    public final int measureText(String s) {
        Vector lines = wrapText(s);
        textHeight = blockHeight(lines.size());
        int width = 0;
        for (int i = 0; i < lines.size(); i++) {
            width = Math.max(width, lineWidth((String) lines.elementAt(i)));
        }
        return width;
    }

    /**
     * Height of a block of the given number of lines.
     */
    private final int blockHeight(int lines) {
        // Lines are tallestModule + 2 apart with no gap after the last; with tallest 10, three
        // lines give 34. Zero lines give -2.
        return lines * (tallestModule + 2) - 2;
    }

    /**
     * Draws lines: each aligned by the horizontal anchor bits, the block placed by the vertical
     * ones (anchor 0 means TOP | LEFT).
     */
    private final void drawLines(Graphics g, Vector lines, int x, int y, int anchor) {
        // VCENTER is tested first; BASELINE places the block like BOTTOM.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight(lines.size()) / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= blockHeight(lines.size());
        }
        for (int i = 0; i < lines.size(); i++, y += tallestModule + 2) {
            String line = (String) lines.elementAt(i);
            int left = x;
            // HCENTER wins over RIGHT; LEFT or no horizontal bit leaves x as given.
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= lineWidth(line) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= lineWidth(line);
            }
            drawLine(g, line, left, y);
        }
    }

    /**
     * Splits text at '\n' and wraps each part at spaces to MAX_LINE_WIDTH.
     *
     * @return the lines (Strings)
     */
    private final Vector wrapText(String s) {
        Vector lines = new Vector();
        if (s == null) {
            return lines;
        }
        int spacing = (textFlags & 1) != 0 ? 0 : 1;
        int spaceAdvance = SPACE_WIDTH + spacing;
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            String part = s.substring(start, end < 0 ? s.length() : end);
            StringBuffer line = new StringBuffer();
            int lineAdvance = 0; // advance of line, with the spacing after its last letter
            int wordStart = 0;
            // The test is <= so an empty part, or one ending in a space, still yields a final,
            // possibly empty, word.
            while (wordStart <= part.length()) {
                int wordEnd = part.indexOf(' ', wordStart);
                if (wordEnd < 0) {
                    wordEnd = part.length();
                }
                String word = part.substring(wordStart, wordEnd);
                // A word's advance includes the gap after its last letter, matching lineAdvance;
                // an empty word adds none.
                int wordAdvance = drawLine(null, word, 0, 0) + (word.length() > 0 ? spacing : 0);
                // The first word of a part never wraps, even if it is wider than MAX_LINE_WIDTH.
                if (wordStart == 0) {
                    lineAdvance = wordAdvance;
                } else if (lineAdvance + spaceAdvance + wordAdvance - spacing > MAX_LINE_WIDTH && line.length() > 0) {
                    lines.addElement(line.toString()); // wrap before this word
                    line.setLength(0);
                    lineAdvance = wordAdvance;
                } else {
                    line.append(' ');
                    lineAdvance += spaceAdvance + wordAdvance;
                }
                // After a wrap the word opens the new line, and the space at the wrap point is
                // dropped.
                line.append(word);
                wordStart = wordEnd + 1;
            }
            // Each '\n' part adds at least one line: "" gives one empty line and a trailing '\n'
            // gives an empty last line.
            lines.addElement(line.toString());
            if (end < 0) {
                return lines;
            }
            start = end + 1;
        }
    }

    /**
     * Width in pixels of one line of text.
     */
    private final int lineWidth(String line) {
        return drawLine(null, line, 0, 0);
    }

    /**
     * Draws one line of text with its top-left at x, y (or only measures it when g is null).
     *
     * @return the line's width in pixels
     */
    private final int drawLine(Graphics g, String line, int x, int y) {
        // A sprite that is not loaded measures every line as 0 and draws nothing.
        if (moduleWidth == null) {
            return 0;
        }
        // Compared by identity, so the map is decoded again only when sharedData is replaced by
        // another array; edits made inside the same array are not seen.
        if (charMapSource != sharedData) { // decode the character map once per array
            charMapSource = sharedData;
            try {
                charMap = sharedData == null ? "" : new String(sharedData, "UTF-8");
            } catch (Exception ex) {
                charMap = "";
            }
        }
        int spacing = (textFlags & 1) != 0 ? 0 : 1;
        int left = x;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A space never looks in the map. Characters not in the map, or mapped past the last
            // module, advance like a space.
            int glyph = c == ' ' ? -1 : charMap.indexOf(c);
            if (glyph < 0 || glyph >= moduleWidth.length) {
                x += SPACE_WIDTH + spacing;
                continue;
            }
            if (g != null) {
                drawModule(g, glyph, x, y, 0);
            }
            x += moduleWidth[glyph] + spacing;
        }
        // The gap after the last character is taken off: glyphs 5 and 6 wide with spacing 1 give 5
        // + 1 + 6 + 1 - 1 = 12.
        return line.length() > 0 ? x - left - spacing : 0;
    }
}
