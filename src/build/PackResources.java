/*
 * Turns the text sources under the resource folder into little-endian binary packs in the output
 * folder: sprites, a rasterised font, text tables, level maps, actor and script records, a cosine
 * table and MIDI tunes. main stores both folders in the static res and out, which every reader and
 * writePack resolve against, so they must be set before build runs. build first parses and checks
 * the three map tile sprites, because each level's legend is bounded by their module counts. It
 * then reads all texts, derives the font's character set from them, and writes each pack through
 * writePack. Any bad or missing source raises BuildError, which main turns into a message and exit
 * status 1.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Builds the game's resource packs from the plain text sources under the resource folder.
 * Run: java src/build/PackResources.java src/main/res target/classes
 */
public class PackResources {
    /** Language codes in language index order. */
    static final String[] LANGS = {"en", "fr", "de", "it", "es"};
    /** Tile type of each /s1bk module: 0 passable, 1 solid, 2 hazard. */
    static final byte[] TILE_TYPES = {1, 1, 2, 0, 1, 0};
    /** Characters the font always carries besides the texts': GameScreen's own strings, accents. */
    static final String EXTRA_CHARS = "©^ÄÖÜäöüßÀÂÆÇÈÉÊËÎÏÔŒÙÛŸàâæçèéêëîïôœùûÿÁÍÓÚÑáíóúñÌÒìò¡¿«»°€’‘“”–…";
    /** Font ink colour of each of the 16 text palettes. */
    static final int[] INKS = {
        0xFFFFFF, 0x80C8FF, 0xFFF0A0, 0xC8C8C8, 0xFFE070, 0x9C8A58, 0xFFA030, 0x8C8C8C,
        0xE8D8B8, 0xFFFF40, 0xFF7830, 0x90F090, 0xFFC000, 0xA0E8FF, 0xFF98C8, 0xFF7868};
    /** Script op name, opcode, operand kinds (b u8, w u16, d u32). */
    static final String[][] OPS = {
        {"pan", "11", "wwb"}, {"puppet", "21", "bbbwwb"}, {"remove", "22", "b"}, {"setflags", "23", "bd"},
        {"clearflags", "24", "bd"}, {"animrange", "25", "bbb"}, {"anim", "26", "bb"}, {"animvar", "27", "bbb"},
        {"halt", "29", "b"}, {"pos", "30", "bww"}, {"animid", "33", "bb"}, {"waitanim", "41", "b"},
        {"wait", "42", "b"}, {"event", "43", "bb"}, {"setvar", "46", "bb"}};

    /**
     * Set once by main; every source path is resolved from res and every pack is written under
     * out.
     */
    static Path res, out;

    /** Byte buffer with little-endian writers. */
    static final class Buf extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so u16(0x1234) emits 34 12.
         * Negative values come out in two's complement, e.g. u16(-1) gives FF FF, which is how
         * signed 16-bit values are stored.
         */
        Buf u8(int v) { write(v); return this; }
        Buf u16(int v) { write(v); write(v >> 8); return this; }
        Buf u32(int v) { u16(v); return u16(v >> 16); }
        Buf bytes(byte[] b) { write(b, 0, b.length); return this; }
        /**
         * Most significant byte first: be(0x07A120, 3) writes 07 A1 20.
         */
        Buf be(int v, int bytes) { // big-endian (MIDI)
            for (int i = bytes - 1; i >= 0; i--) { write(v >> (8 * i)); }
            return this;
        }
    }

    /** A bad or missing source; main prints the message and exits with status 1. */
    static final class BuildError extends RuntimeException {
        BuildError(String message) { super(message); }
    }

    /** A parsed sprite source. */
    static final class Spr {
        /**
         * All palettes share one length (checked at the end of parseSprite), and modules and
         * pixels are parallel lists, entry i of one belonging to entry i of the other.
         */
        List<int[]> palettes = new ArrayList<>();
        List<int[]> modules = new ArrayList<>(); // width, height, flat colour index (-1: light)
        List<byte[]> pixels = new ArrayList<>(); // coded pixels per module
        List<int[]> frames = new ArrayList<>(); // module, dx, dy per piece
        List<int[]> anims = new ArrayList<>(); // loop, then frame, ticks, mx, my per step
    }

    /** A level source encoded into its pack entries (null fields: empty entries). */
    static final class Level {
        /**
         * writeLevelPacks puts maps[k] of level l at entry 12 * k + l of /l0a.
         */
        byte[][] maps = new byte[6][]; // skin ids, layer A, lookup A, layer B, lookup B, layer C
        byte[] actors, scripts;
        /**
         * Five lists, one per LANGS entry; a list's index is the text id, and ids that were
         * skipped hold empty strings.
         */
        List<List<String>> texts = new ArrayList<>(); // text table 3 per language
    }

    public static void main(String[] args) throws Exception {
        // Set before any AWT class is used, so the font can be rasterised without a display.
        System.setProperty("java.awt.headless", "true");
        if (args.length != 2) {
            System.err.println("usage: java src/build/PackResources.java <resDir> <outDir>");
            System.exit(2);
        }
        res = Paths.get(args[0]);
        out = Paths.get(args[1]);
        try {
            build();
        } catch (BuildError e) {
            System.err.println("PackResources: " + e.getMessage());
            System.exit(1);
        }
    }

    /** Writes every pack. */
    static void build() throws IOException {
        if (!Files.isDirectory(res)) { throw new BuildError("resource folder not found: " + res); }
        Files.createDirectories(out);
        Spr skin = parseSprite("s1sk");
        Spr lit = parseSprite("s1bk");
        Spr light = parseSprite("s1lm");
        // Runs before loadLevel, whose legend bounds use these sprites' module counts.
        checkTileSprites(skin, lit, light);
        Level[] levels = new Level[12];
        for (int l = 0; l < 12; l++) {
            levels[l] = loadLevel(l, skin.modules.size(), lit.modules.size(), light.modules.size());
        }
        // Indices 0..4 are menu tables and 5..9 game tables, both in LANGS order; dataPack reads
        // them by that layout.
        List<List<String>> texts = new ArrayList<>(); // menu en..es, then game en..es
        for (String table : new String[] {"menu", "game"}) {
            for (String lang : LANGS) {
                texts.add(readTexts(res.resolve("text").resolve(table + "." + lang + ".txt")));
            }
        }
        // Computed after the level files are loaded, because their texts also need glyphs.
        String chars = charset(texts, levels);

        // Glyph i of the font sprite is character i of chars, so the UTF-8 string stored first
        // serves as the glyph lookup.
        writePack("d1", utf8(chars), sprite("d1-01"), sprite("d1-02"), encode(font(chars)));
        byte[][] s0 = new byte[8][];
        for (int i = 0; i < 8; i++) { s0[i] = sprite(String.format("s0-%02d", i)); }
        writePack("s0", s0);
        writePack("s2", spritePack2());
        writePack("d2", dataPack(texts));
        writeLevelPacks(levels);
        writePack("s1sk", encode(skin));
        writePack("s1bk", encode(lit));
        writePack("s1lm", encode(light));
        BufferedImage logo = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB); // operator logo
        // Walks the 4800 pixels in row order: index i is column i % 120, row i / 120. Every pixel
        // gets the one grey.
        for (int i = 0; i < 120 * 40; i++) { logo.setRGB(i % 120, i / 120, 0xE0E0E0); }
        ImageIO.write(logo, "png", out.resolve("voda.png").toFile());
        System.out.println("PackResources: packs written to " + out + " (" + chars.length() + " font glyphs)");
    }

    /** Writes a pack: u16 count N, N u32 offsets (after the table; last = end), the data. */
    static void writePack(String name, byte[]... entries) throws IOException {
        // The count is one more than the number of entries because the table holds a leading 0
        // plus the end of each entry. Entries of lengths 3, null, 5 give count 4 and offsets 0, 3,
        // 3, 8. A null entry adds no bytes, so its start and end are equal.
        Buf b = new Buf();
        b.u16(entries.length + 1);
        int offset = 0;
        b.u32(0);
        for (byte[] e : entries) {
            offset += e == null ? 0 : e.length;
            b.u32(offset);
        }
        for (byte[] e : entries) {
            if (e != null) { b.bytes(e); }
        }
        Files.write(out.resolve(name), b.toByteArray());
    }

    /** /s2: sprites 0..17, then module 0 of sprite 0 coded in colours 1..8. */
    static byte[][] spritePack2() throws IOException {
        // 18 parsed sprites plus the 8 recoloured copies of module 0.
        byte[][] entries = new byte[26][];
        Spr hero = null;
        for (int i = 0; i < 18; i++) {
            Spr s = parseSprite(String.format("s2-%02d", i));
            if (i == 0) { hero = s; }
            entries[i] = encode(s);
        }
        // The palette check guards colour indices 1..8 used below; hero is always set because the
        // loop starts at i = 0.
        if (hero.palettes.get(0).length < 9 || hero.modules.isEmpty()) {
            throw new BuildError("s2-00.txt: needs a module 0 and at least 9 palette colours");
        }
        int[] m = hero.modules.get(0);
        // Entry 18 + i is module 0's width by height filled with colour i + 1, coded by runs like
        // any module.
        for (int i = 0; i < 8; i++) { entries[18 + i] = flat(m[0], m[1], i + 1); }
        return entries;
    }

    /** /d2: cosines, text tables 0 and 1 per language, tile types, music. */
    static byte[][] dataPack(List<List<String>> texts) {
        // One cosine entry, 4 text entries for each of 5 languages, the tile types and 5 tunes.
        byte[][] entries = new byte[27][];
        Buf cos = new Buf();
        // 181 values, rounded 256 * cos(d) stored as signed 16 bits: d = 60 gives 128, and d = 180
        // gives -256, written FF 00.
        for (int d = 0; d <= 180; d++) {
            cos.u16((int) Math.round(256 * Math.cos(Math.toRadians(d))));
        }
        entries[0] = cos.toByteArray();
        // Language l fills entries 1 + 4l .. 4 + 4l as menu index, menu data, game index, game
        // data; fr (l = 1) gets 5..8.
        for (int l = 0; l < 5; l++) {
            byte[][] menu = textTable(texts.get(l), "menu." + LANGS[l]);
            byte[][] game = textTable(texts.get(5 + l), "game." + LANGS[l]);
            entries[1 + 4 * l] = menu[0];
            entries[2 + 4 * l] = menu[1];
            entries[3 + 4 * l] = game[0];
            entries[4 + 4 * l] = game[1];
        }
        // The clone keeps the pack entry separate from the shared constant array.
        entries[21] = TILE_TYPES.clone();
        // Track 0 title and cutscene theme, 1..3 level music, 4 menu click. Notes: pitch, eighths.
        entries[22] = midi(48, 84, new int[] {57, 2, 60, 1, 64, 1, 65, 2, 64, 1, 62, 1, 64, 2, 60, 2,
            62, 2, 59, 1, 62, 1, 64, 3, -1, 1, 69, 2, 68, 1, 65, 1, 64, 4});
        // Each pair is a pitch and a length in eighths.
        entries[23] = midi(24, 120, new int[] {57, 1, 57, 1, 64, 1, 57, 1, 62, 1, 57, 1, 60, 1, 59, 1,
            57, 1, 57, 1, 64, 1, 57, 1, 65, 1, 64, 1, 62, 1, 60, 1, 57, 4});
        entries[24] = midi(73, 100, new int[] {69, 2, 72, 2, 71, 1, 69, 1, 68, 2, 69, 2, 76, 2, 74, 1,
            72, 1, 71, 4});
        entries[25] = midi(46, 110, new int[] {52, 1, 55, 1, 57, 2, 55, 1, 52, 1, 50, 2, 52, 1, 55, 1,
            57, 1, 60, 1, 59, 4});
        // Two one-eighth notes.
        entries[26] = midi(13, 160, new int[] {84, 1, 91, 1});
        return entries;
    }

    /** /l0a and /l0b from the level sources (absent levels: empty entries). */
    static void writeLevelPacks(Level[] levels) throws IOException {
        // /l0a groups its 72 entries by map kind: 6 kinds times 12 levels. /l0b holds actors at
        // 0..11 and scripts at 12..23, then 24 entries per language: text index at 24 + 24 * lang
        // + l and text data 12 further on. Level 3 in de (lang 2) uses 75 and 87.
        byte[][] maps = new byte[72][];
        byte[][] records = new byte[144][];
        for (int l = 0; l < 12; l++) {
            Level v = levels[l];
            // An absent level leaves its slots null, which writePack turns into empty entries.
            if (v == null) { continue; }
            for (int k = 0; k < 6; k++) { maps[12 * k + l] = v.maps[k]; }
            records[l] = v.actors;
            records[12 + l] = v.scripts;
            for (int lang = 0; lang < 5; lang++) {
                byte[][] table = textTable(v.texts.get(lang), "level " + l + " texts " + LANGS[lang]);
                records[24 + l + 24 * lang] = table[0];
                records[36 + l + 24 * lang] = table[1];
            }
        }
        writePack("l0a", maps);
        writePack("l0b", records);
    }

    /** Reads a text file: one string a line, every line counts, `\n` a line break. */
    static List<String> readTexts(Path p) throws IOException {
        // No line is skipped, so an empty line still takes an id and a string's id is its line
        // number minus one.
        List<String> lines = readLines(p);
        // Turns the two characters backslash and n into a real newline.
        lines.replaceAll(s -> s.replace("\\n", "\n"));
        return lines;
    }

    /** A text table: index (u16 count, u16 start offsets) and UTF-8 data. */
    static byte[][] textTable(List<String> strings, String what) {
        // The index stores only start offsets; a string ends where the next one starts, or at the
        // end of the data. ["Hi", "Ok"] gives index 02 00 00 00 02 00 and data "HiOk".
        Buf index = new Buf();
        Buf data = new Buf();
        index.u16(strings.size());
        for (String s : strings) {
            // Checked before each append because only start offsets go into the u16 index.
            if (data.size() > 0xFFFF) { throw new BuildError(what + ": text data over 64 KB"); }
            index.u16(data.size());
            data.bytes(utf8(s));
        }
        return new byte[][] {index.toByteArray(), data.toByteArray()};
    }

    /** The font's characters: printable ASCII, the extras and every text character, sorted. */
    static String charset(List<List<String>> texts, Level[] levels) {
        StringBuilder sb = new StringBuilder(EXTRA_CHARS);
        // Printable ASCII 32..126, always present.
        for (char c = 32; c < 127; c++) { sb.append(c); }
        texts.forEach(list -> list.forEach(sb::append));
        for (Level v : levels) {
            if (v != null) { v.texts.forEach(list -> list.forEach(sb::append)); }
        }
        // The TreeSet sorts by char value and drops duplicates, so the order in which characters
        // were appended has no effect.
        TreeSet<Character> set = new TreeSet<>();
        for (char c : sb.toString().toCharArray()) {
            // The font holds one glyph per char, so a pair of surrogates cannot be represented.
            need(!Character.isSurrogate(c), "texts", "a character outside the basic plane");
            // Control characters, including newlines from the texts, get no glyph.
            if (c >= 32 && c != 127) { set.add(c); }
        }
        StringBuilder chars = new StringBuilder();
        set.forEach(chars::append);
        return chars.toString();
    }

    /** Parses and encodes sprites/<name>.txt. */
    static byte[] sprite(String name) throws IOException {
        return encode(parseSprite(name));
    }

    /** Parses sprites/<name>.txt. */
    static Spr parseSprite(String name) throws IOException {
        Path p = res.resolve("sprites").resolve(name + ".txt");
        List<String> lines = readLines(p);
        Spr s = new Spr();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            // Blank lines and # comments are skipped, but n still counts them, so where reports
            // the file's real 1-based line.
            if (line.isEmpty() || line.startsWith("#")) { continue; }
            String where = name + ".txt:" + (n + 1);
            String[] t = line.split("\\s+");
            String key = t[0];
            if (key.equals("palette")) {
                int[] pal = new int[t.length - 1];
                for (int i = 1; i < t.length; i++) {
                    try {
                        // Hex with or without 0x, parsed as a long and cast, so 8-digit colours
                        // such as FF000000 keep their bits as a negative int.
                        pal[i - 1] = (int) Long.parseLong(t[i].replaceFirst("^0[xX]", ""), 16);
                    } catch (NumberFormatException e) {
                        throw new BuildError(where + ": bad colour " + t[i]);
                    }
                }
                s.palettes.add(pal);
                continue;
            }
            // Every key other than palette must be followed only by numbers.
            int[] v = ints(t, 1, where);
            if (key.equals("module")) {
                need(v.length == 3, where, "module W H C");
                need(v[0] > 0 && v[0] < 256 && v[1] > 0 && v[1] < 256, where, "module size 1..255");
                need(v[2] >= 0 && v[2] < 256, where, "colour index 0..255");
                s.modules.add(v);
                s.pixels.add(flat(v[0], v[1], v[2]));
            } else if (key.equals("light") || key.equals("lightgrad")) {
                need(v.length == (key.equals("light") ? 3 : 4), where, key + " W H L" + (key.equals("light") ? "" : "0 L1"));
                need(v[0] > 0 && v[0] < 256 && v[1] > 0 && v[1] < 256, where, "module size 1..255");
                // Light pixels are 4-bit levels packed two to a byte, high nibble first, so the
                // pixel count must be even.
                need((v[0] * v[1]) % 2 == 0, where, "light module needs an even pixel count");
                // For a light line bottom is v[2] again, so the level is constant.
                int top = v[2], bottom = v[v.length - 1];
                need(top >= 0 && top < 16 && bottom >= 0 && bottom < 16, where, "light levels 0..15");
                byte[] px = new byte[v[0] * v[1] / 2];
                for (int i = 0; i < px.length * 2; i++) {
                    int row = i / v[0];
                    // For lightgrad each row's level is interpolated from top to bottom and
                    // rounded. With H = 3, top 0 and bottom 15, rows get 0, round(7.5) = 8 and 15.
                    int level = v[1] < 2 ? top : Math.round(top + (bottom - top) * row / (float) (v[1] - 1));
                    px[i / 2] |= (byte) (i % 2 == 0 ? level << 4 : level);
                }
                // Colour -1 marks a light module; the colour check below and checkTileSprites rely
                // on it.
                s.modules.add(new int[] {v[0], v[1], -1});
                s.pixels.add(px);
            } else if (key.equals("frame")) {
                // The piece count must stay under 256 because encode writes it as one byte; dx and
                // dy must fit signed 16 bits.
                need(v.length % 3 == 0 && v.length / 3 < 256, where, "frame M DX DY [M DX DY ...]");
                for (int i = 0; i < v.length; i++) {
                    need(i % 3 == 0 ? v[i] >= 0 : v[i] >= -32768 && v[i] <= 32767, where, "piece value out of range");
                }
                s.frames.add(v);
            } else if (key.equals("anim") || key.startsWith("anim*")) {
                // anim*3 parses the suffix 3 and adds the same step array three times, giving
                // three consecutive identical animations.
                int repeat = key.equals("anim") ? 1 : integer(key.substring(5), where);
                need(repeat > 0, where, "anim*N needs N > 0");
                // One loop value, then groups of frame, ticks, mx, my, with fewer than 256 steps
                // because encode writes the step count as a byte.
                need(v.length >= 1 && (v.length - 1) % 4 == 0 && (v.length - 1) / 4 < 256, where, "anim LOOP F T MX MY ...");
                for (int i = 1; i < v.length; i += 4) {
                    // Only the lower bound of the frame index is checked here. Frames may be
                    // declared further down, so references are checked after the whole file is
                    // read.
                    need(v[i] >= 0 && v[i + 1] >= 0 && v[i + 1] < 256, where, "anim frame >= 0, ticks 0..255");
                    need(v[i + 2] >= -128 && v[i + 2] < 128 && v[i + 3] >= -128 && v[i + 3] < 128, where, "anim movement -128..127");
                }
                for (int r = 0; r < repeat; r++) { s.anims.add(v); }
            } else {
                throw new BuildError(where + ": unknown line '" + key + "'");
            }
        }
        // Between 1 and 16 palettes.
        need(!s.palettes.isEmpty() && s.palettes.size() <= 16, name + ".txt", "needs 1..16 palette lines");
        int colours = s.palettes.get(0).length;
        for (int[] pal : s.palettes) {
            need(pal.length == colours && colours > 0 && colours < 256, name + ".txt", "palettes need the same 1..255 colours");
        }
        for (int[] m : s.modules) {
            // Light modules carry -1, so they always pass.
            need(m[2] < colours, name + ".txt", "module colour index " + m[2] + " outside the palette");
        }
        for (int[] f : s.frames) {
            for (int i = 0; i < f.length; i += 3) {
                need(f[i] < s.modules.size(), name + ".txt", "frame uses missing module " + f[i]);
            }
        }
        for (int[] a : s.anims) {
            for (int i = 1; i < a.length; i += 4) {
                need(a[i] < s.frames.size(), name + ".txt", "anim uses missing frame " + a[i]);
            }
        }
        return s;
    }

    /** Encodes a sprite in the resource format that Sprite.load reads. */
    static byte[] encode(Spr s) {
        Buf b = new Buf();
        // Layout: u8 palette count, u8 colours, each colour as u32. Next come a u16 module count
        // with u8 width, u8 height and u32 pixel offset for each, and a u16 frame count with a u8
        // piece count and u16 values for each. A u16 anim count follows, each with u8 steps, u8
        // loop and per step u16 frame, u8 ticks, u8 mx, u8 my. Last are a u32 pixel total and the
        // pixel codes.
        b.u8(s.palettes.size()).u8(s.palettes.get(0).length);
        for (int[] pal : s.palettes) {
            for (int c : pal) { b.u32(c); }
        }
        b.u16(s.modules.size());
        int offset = 0;
        for (int i = 0; i < s.modules.size(); i++) {
            b.u8(s.modules.get(i)[0]).u8(s.modules.get(i)[1]).u32(offset);
            // Offsets accumulate: pixel codes of lengths 4 and 6 get offsets 0 and 4, and the
            // total written below is 10.
            offset += s.pixels.get(i).length;
        }
        b.u16(s.frames.size());
        for (int[] f : s.frames) {
            b.u8(f.length / 3);
            for (int v : f) { b.u16(v); }
        }
        b.u16(s.anims.size());
        for (int[] a : s.anims) {
            b.u8((a.length - 1) / 4).u8(a[0]);
            // Movement values -128..127 go out as one two's-complement byte each.
            for (int i = 1; i < a.length; i += 4) { b.u16(a[i]).u8(a[i + 1]).u8(a[i + 2]).u8(a[i + 3]); }
        }
        b.u32(offset);
        for (byte[] px : s.pixels) { b.bytes(px); }
        return b.toByteArray();
    }

    /** Pixel coding of a W x H rectangle of one colour index. */
    static byte[] flat(int w, int h, int colour) {
        byte[] px = new byte[w * h];
        Arrays.fill(px, (byte) colour);
        return runs(px);
    }

    /** Sprite pixel coding: b > 127 = run of b - 128 of the next index, else one pixel of b. */
    static byte[] runs(byte[] px) {
        Buf b = new Buf();
        for (int i = 0; i < px.length;) {
            int n = 1;
            // Runs stop at 127 so that the header 128 + n stays at most 255.
            while (i + n < px.length && px[i + n] == px[i] && n < 127) { n++; }
            int v = px[i] & 0xFF;
            // A lone pixel with index 128 or more would read as a run header, so it is written as
            // a run of one. 5, 5, 5, 200 codes as 83 05 81 C8.
            if (n == 1 && v < 128) {
                b.u8(v);
            } else {
                b.u8(128 + n).u8(v);
            }
            i += n;
        }
        return b.toByteArray();
    }

    /** Checks the map tile sprites: 20x20 modules, lit tiles in colours 0..127, light palette. */
    static void checkTileSprites(Spr skin, Spr lit, Spr light) {
        for (Spr s : new Spr[] {skin, lit, light}) {
            for (int[] m : s.modules) {
                need(m[0] == 20 && m[1] == 20, "map tile sprites", "modules must be 20x20");
                // Each condition is true for the other two sprites and restricts only the sprite
                // it names.
                need(s != lit || m[2] >= 0 && m[2] < 128, "s1bk.txt", "lit tiles use colours 0..127 (module lines)");
                need(s != light || m[2] < 0, "s1lm.txt", "light modules are light/lightgrad lines");
            }
        }
        // Light levels are 0..15, so at most 16 colours.
        need(light.palettes.get(0).length <= 16, "s1lm.txt", "at most 16 light colours");
        // Exactly one lit module per TILE_TYPES entry, so every lit module index has a tile type.
        need(lit.modules.size() == TILE_TYPES.length, "s1bk.txt", TILE_TYPES.length + " modules (one per tile type)");
    }

    /** The font sprite: glyph i of chars rasterised bold, 1-bit, shared line height. */
    static Spr font(String chars) {
        Font f = new Font("DejaVu Sans", Font.BOLD, 11);
        // When DejaVu Sans is not installed the created font reports another family, and Dialog
        // bold is used instead.
        if (!f.getFamily().startsWith("DejaVu")) { f = new Font(Font.DIALOG, Font.BOLD, 11); }
        int size = 48;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // With antialiasing and fractional metrics off, every pixel drawn is pure black or white,
        // which the 1-bit threshold below relies on.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        int ascent = fm.getAscent();
        int height = ascent + fm.getDescent();
        int left = 8; // margins for ink that reaches left of the pen or above the line
        int top = 8;
        Spr s = new Spr();
        for (int ink : INKS) {
            // Colour 0 is all zero bits and colour 1 is the opaque ink, so text palette p draws
            // glyphs in INKS[p].
            s.palettes.add(new int[] {0, 0xFF000000 | ink});
        }
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            if (!f.canDisplay(c)) {
                System.err.println("PackResources: warning: font has no glyph for U+" + Integer.toHexString(c));
            }
            g.setColor(Color.BLACK);
            // The one 48x48 scratch image is cleared before each glyph.
            g.fillRect(0, 0, size, size);
            g.setColor(Color.WHITE);
            // The pen baseline is at top + ascent, so the line box covers rows top .. top + height
            // - 1.
            g.drawString(String.valueOf(c), left, top + ascent);
            int minX = size, maxX = -1;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Reads the blue channel; after the white-on-black drawing, a value above 127
                    // means ink.
                    if ((img.getRGB(x, y) & 0xFF) > 127) {
                        // Ink outside the shared line box is reported and left out of the bounds
                        // and the bitmap.
                        if (y < top || y >= top + height) {
                            System.err.println("PackResources: warning: glyph U+" + Integer.toHexString(c) + " cut at the line's top or bottom");
                        } else {
                            minX = Math.min(minX, x);
                            maxX = Math.max(maxX, x);
                        }
                    }
                }
            }
            // No ink found: the glyph takes its advance width, at least 1, starting at the pen.
            if (maxX < 0) { // blank glyph (space): its advance
                minX = left;
                maxX = left + Math.max(1, fm.charWidth(c)) - 1;
            }
            int w = maxX - minX + 1; // ink width: the text drawer adds the gap between letters
            byte[] px = new byte[w * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < w; x++) {
                    px[y * w + x] = (byte) ((img.getRGB(minX + x, top + y) & 0xFF) > 127 ? 1 : 0);
                }
            }
            // encode uses only width and height from a module entry; the glyph's real pixels go
            // into pixels.
            s.modules.add(new int[] {w, height, 1});
            s.pixels.add(runs(px));
            // Frame i shows module i with no offset, so glyph, frame and position in chars share
            // one index.
            s.frames.add(new int[] {i, 0, 0});
        }
        g.dispose();
        return s;
    }

    /** Parses levels/levelNN.txt; null when the file is absent. */
    static Level loadLevel(int l, int skins, int lits, int lights) throws IOException {
        String name = String.format("level%02d.txt", l);
        Path p = res.resolve("levels").resolve(name);
        if (!Files.exists(p)) {
            // Only levels 0 and 11 warn; any other absent level is left empty silently.
            if (l == 0 || l == 11) {
                System.err.println("PackResources: warning: " + p + " missing, level " + l + " left empty");
            }
            return null;
        }
        // Map character to its skin, lit-tile and light module ids.
        Map<Character, int[]> legend = new HashMap<>();
        List<String> rows = null;
        Buf actors = new Buf();
        List<Buf> sections = new ArrayList<>();
        // The script section that ops are appended to. Every other line type resets it, so ops
        // must follow their script line with nothing in between.
        Buf section = null;
        Level v = new Level();
        for (int lang = 0; lang < 5; lang++) { v.texts.add(new ArrayList<>()); }
        List<String> lines = readLines(p);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            String where = name + ":" + (n + 1);
            if (line.isEmpty() || line.startsWith("#")) { continue; }
            String[] t = line.split("\\s+");
            String key = t[0];
            if (key.equals("legend")) {
                need(t.length == 5 && t[1].length() == 1, where, "legend C SKIN LIT LIGHT");
                int[] e = ints(t, 2, where);
                need(e[0] >= -1 && e[0] < skins, where, "skin module -1.." + (skins - 1));
                need(e[1] >= -1 && e[1] < lits, where, "lit-tile module -1.." + (lits - 1));
                need(e[2] >= 0 && e[2] < lights, where, "light module 0.." + (lights - 1));
                legend.put(t[1].charAt(0), e);
                section = null;
            } else if (key.equals("map")) {
                need(rows == null, where, "a second map");
                rows = new ArrayList<>();
                // Rows are taken raw until a line that trims to end; only trailing whitespace is
                // stripped. The for loop's own n++ then steps past end.
                for (n++; n < lines.size() && !lines.get(n).trim().equals("end"); n++) {
                    rows.add(lines.get(n).stripTrailing());
                }
                need(n < lines.size(), where, "map without end");
                section = null;
            } else if (key.equals("actor")) {
                int[] a = ints(t, 1, where);
                need(a.length >= 3 && a.length <= 17, where, "actor KIND X Y [up to 14 payload values]");
                // An actor record is a u8 value count, then each value as u16. actor 5 10 20 gives
                // 03 05 00 0A 00 14 00.
                actors.u8(a.length);
                for (int x : a) {
                    // The range accepts both signed and unsigned 16-bit values.
                    need(x >= -32768 && x <= 65535, where, "actor value outside 16 bits");
                    actors.u16(x);
                }
                section = null;
            } else if (key.equals("script")) {
                // The section number must equal the count of sections so far, so scripts are
                // numbered 0, 1, 2 in file order.
                need(t.length == 2 && integer(t[1], where) == sections.size(), where, "script sections must come in order 0, 1, 2 ...; expected script " + sections.size());
                section = new Buf();
                sections.add(section);
            } else if (key.equals("text")) {
                // A limit of 4 keeps the text after the id as one part, inner spacing included.
                String[] parts = line.split("\\s+", 4);
                int lang = Arrays.asList(LANGS).indexOf(parts.length > 1 ? parts[1] : "");
                need(parts.length >= 3 && lang >= 0, where, "text LANG ID words... (LANG one of en fr de it es)");
                int id = integer(parts[2], where);
                need(id >= 0 && id < 1000, where, "text id 0..999");
                List<String> list = v.texts.get(lang);
                // Pads the list with empty strings up to id, so id 3 in an empty list leaves ids
                // 0..2 as "". A repeated id overwrites the earlier text.
                while (list.size() <= id) { list.add(""); }
                list.set(id, parts.length > 3 ? parts[3].replace("\\n", "\n") : "");
                section = null;
            } else {
                String[] op = null;
                for (String[] o : OPS) {
                    if (o[0].equals(key)) { op = o; }
                }
                need(op != null, where, "unknown line '" + key + "'");
                need(section != null, where, "op '" + key + "' outside a script section");
                int[] a = ints(t, 1, where);
                String kinds = op[2];
                need(a.length == kinds.length(), where, key + " takes " + kinds.length() + " values");
                // The opcode is stored as decimal text in OPS. pos 2 100 40 writes 1E 02 64 00 28
                // 00.
                section.u8(Integer.parseInt(op[1]));
                for (int i = 0; i < a.length; i++) {
                    char k = kinds.charAt(i);
                    if (k == 'b') {
                        need(a[i] >= 0 && a[i] <= 255, where, "value " + a[i] + " is not 0..255");
                        section.u8(a[i]);
                    } else if (k == 'w') {
                        need(a[i] >= 0 && a[i] <= 65535, where, "value " + a[i] + " is not 0..65535");
                        section.u16(a[i]);
                    } else {
                        section.u32(a[i]);
                    }
                }
            }
        }
        need(rows != null, name, "no map");
        // The width comes from the first row; every later row must match it.
        int cols = rows.isEmpty() ? 0 : rows.get(0).length();
        need(cols >= 13 && cols <= 255 && rows.size() >= 16 && rows.size() <= 255, name, "map must be 13..255 columns by 16..255 rows, is " + cols + "x" + rows.size());
        List<Integer> skinIds = new ArrayList<>(), litIds = new ArrayList<>(), lightIds = new ArrayList<>();
        // Each cell k = r * cols + col gets a small index in each layer rather than a module id.
        // If skin ids -1 and 4 appear in that order, skinIds becomes [-1, 4] and the cells hold 0
        // or 1.
        byte[] a = new byte[cols * rows.size()], b = new byte[a.length], c = new byte[a.length];
        for (int r = 0; r < rows.size(); r++) {
            need(rows.get(r).length() == cols, name, "map row " + r + " is " + rows.get(r).length() + " wide, not " + cols);
            for (int col = 0; col < cols; col++) {
                int[] e = legend.get(rows.get(r).charAt(col));
                need(e != null, name, "map row " + r + " column " + col + ": '" + rows.get(r).charAt(col) + "' has no legend");
                int k = r * cols + col;
                a[k] = (byte) indexOf(skinIds, e[0], name);
                b[k] = (byte) indexOf(litIds, e[1], name);
                c[k] = (byte) indexOf(lightIds, e[2], name);
            }
        }
        // Only the lit-tile lookup carries the map size in its header bytes; the order matches
        // Level.maps.
        v.maps = new byte[][] {lookup(0, 0, skinIds), rle(a), lookup(cols, rows.size(), litIds), rle(b),
            lookup(0, 0, lightIds), rle(c)};
        v.actors = actors.toByteArray();
        Buf scripts = new Buf();
        // Scripts start with a zero byte; each section follows as a u16 length and its bytes.
        scripts.u8(0);
        for (int i = 0; i < sections.size(); i++) {
            need(sections.get(i).size() <= 0xFFFF, name, "script " + i + " too long");
            scripts.u16(sections.get(i).size()).bytes(sections.get(i).toByteArray());
        }
        v.scripts = scripts.toByteArray();
        return v;
    }

    /** Index of value in list, adding it on first use. */
    static int indexOf(List<Integer> list, int value, String where) {
        // New values are appended, so indices follow order of first use.
        if (!list.contains(value)) { list.add(value); }
        int i = list.indexOf(value);
        // Keeps every index within one byte.
        need(i < 255, where, "more than 255 distinct values in one lookup");
        return i;
    }

    /** A lookup entry: two header bytes, u8 count, s16 values. */
    static byte[] lookup(int b0, int b1, List<Integer> values) {
        Buf b = new Buf().u8(b0).u8(b1).u8(values.size());
        // u16 writes negative values in two's complement, so a -1 module id is stored as FF FF.
        for (int v : values) { b.u16(v); }
        return b.toByteArray();
    }

    /** Layer coding read by decompressRle: 0x80|n + n literal bytes, or n + one repeated byte. */
    static byte[] rle(byte[] d) {
        Buf b = new Buf();
        int i = 0;
        while (i < d.length) {
            // Runs of 3 or more equal bytes, up to 127, become a count and the byte. Shorter
            // stretches join a literal block of up to 127 bytes, which ends where a run of 3
            // begins. 7, 7, 7, 7, 1, 2 codes as 04 07 82 01 02.
            int run = runAt(d, i, 127);
            if (run >= 3) {
                b.u8(run).u8(d[i]);
                i += run;
                continue;
            }
            int start = i;
            while (i < d.length && i - start < 127 && runAt(d, i, 3) < 3) { i++; }
            b.u8(0x80 | (i - start));
            b.write(d, start, i - start);
        }
        return b.toByteArray();
    }

    /** Length (up to max) of the run of equal bytes starting at i. */
    static int runAt(byte[] d, int i, int max) {
        // Always at least 1, since the byte at i counts itself.
        int n = 1;
        while (i + n < d.length && d[i + n] == d[i] && n < max) { n++; }
        return n;
    }

    /** A format 0 MIDI file: one instrument playing notes (pitch, eighths; pitch -1 a rest). */
    static byte[] midi(int program, int bpm, int[] notes) {
        Buf t = new Buf();
        // Microseconds per quarter note: 48 bpm gives 1,250,000, written as the three bytes 13 12
        // D0.
        int tempo = 60000000 / bpm;
        t.u8(0).u8(0xFF).u8(0x51).u8(3).be(tempo, 3);
        t.u8(0).u8(0xC0).u8(program);
        int delay = 0;
        for (int i = 0; i < notes.length; i += 2) {
            // A note on after the pending delay, a note off ticks - 4 later, and the 4-tick gap
            // carried into the next delay, so each note takes exactly its length. A {60, 2} note
            // lasts 96 ticks.
            int ticks = notes[i + 1] * 48; // 96 ticks a quarter
            if (notes[i] < 0) { // rest
                delay += ticks;
            } else {
                varLength(t, delay).u8(0x90).u8(notes[i]).u8(100);
                varLength(t, ticks - 4).u8(0x80).u8(notes[i]).u8(0);
                delay = 4;
            }
        }
        // The end-of-track event absorbs the last gap plus any rests at the end.
        varLength(t, delay).u8(0xFF).u8(0x2F).u8(0);
        Buf m = new Buf();
        // Header: length 6, format 0, one track, 96 ticks per quarter note.
        m.bytes("MThd".getBytes(StandardCharsets.US_ASCII)).be(6, 4).be(0, 2).be(1, 2).be(96, 2);
        m.bytes("MTrk".getBytes(StandardCharsets.US_ASCII)).be(t.size(), 4).bytes(t.toByteArray());
        return m.toByteArray();
    }

    /** Writes a MIDI variable-length number. */
    static Buf varLength(Buf b, int v) {
        // Seven bits per byte, most significant first, with the high bit set on all but the last.
        // 92 is 5C, and 200 is 81 48.
        for (int shift = 21; shift > 0; shift -= 7) {
            if (v >> shift != 0) { b.u8(0x80 | (v >> shift) & 0x7F); }
        }
        return b.u8(v & 0x7F);
    }

    /** Lines of a UTF-8 file (no BOM, no CR; a final newline ends the last line). */
    static List<String> readLines(Path p) throws IOException {
        if (!Files.isRegularFile(p)) { throw new BuildError("missing source file " + p); }
        // CRs are removed and a leading BOM is dropped, so CRLF files and BOM-prefixed files read
        // the same as plain ones.
        String s = new String(Files.readAllBytes(p), StandardCharsets.UTF_8).replace("\r", "");
        if (s.startsWith("\uFEFF")) { s = s.substring(1); }
        // The -1 limit keeps empty lines; only the empty piece after a final newline is removed.
        // "a\n\nb\n" gives ["a", "", "b"].
        List<String> lines = new ArrayList<>(Arrays.asList(s.split("\n", -1)));
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) { lines.remove(lines.size() - 1); }
        return lines;
    }

    /** Tokens t[from..] as numbers. */
    static int[] ints(String[] t, int from, String where) {
        // A start beyond the tokens gives an empty array.
        int[] v = new int[Math.max(0, t.length - from)];
        for (int i = 0; i < v.length; i++) { v[i] = integer(t[from + i], where); }
        return v;
    }

    /** A decimal or 0x hex number (hex up to 32 bits). */
    static int integer(String s, String where) {
        try {
            // Hex goes through a long and is cast, so 0xFFFFFFFF becomes -1; decimal accepts a
            // leading minus sign.
            if (s.startsWith("0x") || s.startsWith("0X")) { return (int) Long.parseLong(s.substring(2), 16); }
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new BuildError(where + ": bad number '" + s + "'");
        }
    }

    /** Fails with where: what unless ok. */
    static void need(boolean ok, String where, String what) {
        if (!ok) { throw new BuildError(where + ": " + what); }
    }

    /** UTF-8 bytes. */
    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
