/**
 * Text tables: 0 menu texts, 1 game texts, 3 texts of the loaded level.
 */
public final class Assets {
    /**
     * Decoded strings of each table (null while a table is not loaded).
     */
    private static String[][] tables = new String[4][];

    /**
     * Loads a text table: index = u16 LE count, then count u16 LE start offsets into data; data
     * is UTF-8 and string i runs to the next start, or to the end of data.
     *
     * @param table table number 0..3
     * @param index index entry (null: no strings)
     * @param data text entry (null: all strings empty)
     */
    public static final void load(int table, byte[] index, byte[] data) {
        // Cleared first, so an index that is missing or shorter than 2 bytes leaves the table
        // unloaded rather than holding the old strings.
        tables[table] = null;
        if (index == null || index.length < 2) {
            return;
        }
        int count = index[0] & 0xFF | (index[1] & 0xFF) << 8;
        int end = data == null ? 0 : data.length;
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            // Offsets past the end of data clamp to it, so such strings come out ""; with data
            // null every string is "".
            int start = Math.min(end, readOffset(index, i));
            int stop = i + 1 < count ? Math.min(end, readOffset(index, i + 1)) : end;
            try {
                // A start at or after the next start gives "", so out-of-order offsets cannot
                // throw; with count 2, offsets 0 and 3 and 5 data bytes, strings take bytes 0..2
                // and 3..4.
                strings[i] = stop > start ? new String(data, start, stop - start, "UTF-8") : "";
            } catch (Exception ex) {
                strings[i] = "";
            }
        }
        // The table is published only after every string is built.
        tables[table] = strings;
    }

    /**
     * Reads start offset i of an index entry (0 if the index is short).
     */
    private static final int readOffset(byte[] index, int i) {
        int pos = 2 + i * 2;
        return pos + 1 < index.length ? index[pos] & 0xFF | (index[pos + 1] & 0xFF) << 8 : 0;
    }

    /**
     * Forgets a text table.
     */
    public static final void unload(int table) {
        tables[table] = null;
    }

    /**
     * String id of a table; "" when the table is not loaded or has no such string.
     */
    public static final String getString(int table, int id) {
        if (table < 0 || table >= tables.length || tables[table] == null || id < 0 || id >= tables[table].length) {
            return "";
        }
        return tables[table][id];
    }
}
