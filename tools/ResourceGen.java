import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Builds the binary resources the MIDlet reads from its jar root out of the readable sources:
 * java tools/ResourceGen.java src/main/resources-src target/classes
 *
 * defines.txt / en.txt: one "index TAB text" line per entry (\n escapes a line break); the names
 * of the .pak, its entries and the locale file are the /defines entries 84, 96, 102..110, 116.
 * The font PNGs were drawn once from the X11 misc bitmap fonts clR8x8, clR6x8 (Schumacher Clean)
 * and 4x6 (public domain), 8x8 cells with glyph n at column n%32, row n/32; glyphs 7 (choice dot),
 * 16 (submenu arrow) and 251 (check mark), which the menus draw, were added by hand.
 */
public class ResourceGen {

    public static void main(String[] args) throws Exception {
        Path src = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out);
        String[] defines = readTable(src.resolve("defines.txt"));

        // .pak entries: fonts, splash, theme and text are copied; palette and note map are built
        List<String> names = new ArrayList<>();
        List<byte[]> entries = new ArrayList<>();
        // Entries 103 to 110 go into the .pak in this order; 108 and 109 are built, the rest read
        // from files of those names.
        for (int i = 103; i <= 110; i++) {
            names.add(defines[i]);
            entries.add(i == 108 ? palette(src.resolve("palette.txt")) : i == 109 ? noteMap()
                : Files.readAllBytes(src.resolve(defines[i])));
        }
        // The text table is stored as entry 116 plus entry 84, and built from entry 116 plus
        // ".txt".
        names.add(defines[116] + defines[84]);
        entries.add(stringTable(readTable(src.resolve(defines[116] + ".txt"))));
        Files.write(out.resolve(defines[102]), pak(names, entries));

        // entry 117 is the MD5 hex of the resource named by entry 96
        byte[] digest = MessageDigest.getInstance("MD5")
            .digest(Files.readAllBytes(out.resolve(defines[96].substring(1))));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b & 0xFF));
        // Only the placeholder "=md5" is replaced. The digest reads the output, so it must follow
        // the .pak write.
        if (defines[117].equals("=md5")) defines[117] = hex.toString();
        Files.write(out.resolve("defines"), stringTable(defines));

        // the browser's Resources root lists the resources named in files.properties; both are copied
        java.util.Properties files = new java.util.Properties();
        files.load(Files.newBufferedReader(src.resolve("files.properties")));
        Files.write(out.resolve("files.properties"), Files.readAllBytes(src.resolve("files.properties")));
        for (Object name : files.values()) Files.write(out.resolve((String) name), Files.readAllBytes(src.resolve((String) name)));
    }

    /** Reads "index TAB text" lines; every index from 0 to the highest must be given once. */
    static String[] readTable(Path file) throws Exception {
        TreeMap<Integer, String> map = new TreeMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty()) continue;
            int tab = line.indexOf('\t');
            if (map.put(Integer.valueOf(line.substring(0, tab)), line.substring(tab + 1).replace("\\n", "\n")) != null)
                throw new IllegalArgumentException(file + ": index given twice: " + line);
        }
        // Indices are distinct here, so highest equal to count less one means none is missing: 0,
        // 1, 3 fails, as 3 != 2. An empty file makes lastKey throw.
        if (map.lastKey() != map.size() - 1) throw new IllegalArgumentException(file + ": an index is missing");
        return map.values().toArray(new String[0]);
    }

    /**
     * Table as Strings.readStringTable reads it: u8 N, N low bytes, N high bytes of the character
     * map, u16LE count, then per string one map index a character, bit 7 set on the last.
     */
    static byte[] stringTable(String[] strings) {
        StringBuilder map = new StringBuilder();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String s : strings) {
            // An empty string would leave no byte to carry the end mark.
            if (s.isEmpty()) throw new IllegalArgumentException("empty entry");
            for (int i = 0; i < s.length(); i++) {
                int c = map.indexOf(s.substring(i, i + 1));
                if (c < 0) {
                    c = map.length();
                    map.append(s.charAt(i));
                }
                // Map indices follow first use: "ab", "b" give map "ab" and body 00 81 81.
                body.write(i == s.length() - 1 ? c | 0x80 : c);
            }
        }
        // Indices must stay below 128, leaving bit 7 free for the end mark.
        if (map.length() > 128) throw new IllegalArgumentException("more than 128 characters");
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        table.write(map.length());
        for (int i = 0; i < map.length(); i++) table.write(map.charAt(i));
        for (int i = 0; i < map.length(); i++) table.write(map.charAt(i) >> 8);
        // u16LE count: 300 strings give 2C 01.
        table.write(strings.length);
        table.write(strings.length >> 8);
        table.write(body.toByteArray(), 0, body.size());
        return table.toByteArray();
    }

    /** 64 colours written as RRGGBB hex become 192 bytes. */
    static byte[] palette(Path file) throws Exception {
        String[] colors = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim().split("\\s+");
        if (colors.length != 64) throw new IllegalArgumentException("palette needs 64 colours");
        byte[] rgb = new byte[192];
        // Byte i is hex pair i % 3 of colour i / 3: i = 4 is the green of colour 1.
        for (int i = 0; i < 192; i++) rgb[i] = (byte) Integer.parseInt(colors[i / 3].substring(i % 3 * 2, i % 3 * 2 + 2), 16);
        return rgb;
    }

    /** MIDI note of each 11-bit APU timer period p, at f = 1789773 / (16 * (p + 1)) Hz. */
    static byte[] noteMap() {
        byte[] notes = new byte[2048];
        for (int p = 0; p < 2048; p++) {
            double f = 1789773.0 / (16 * (p + 1));
            long note = Math.round(69 + 12 * Math.log(f / 440) / Math.log(2));
            // Clamped to MIDI's 0..127: p = 0, about 111861 Hz, would be note 165; p = 253 gives
            // 440.4 Hz, note 69.
            notes[p] = (byte) Math.max(0, Math.min(127, note));
        }
        return notes;
    }

    /**
     * PakFileSystem layout: an index block (u16LE count, then per entry its UTF name and the s32LE
     * offset of its block counted from the end of the index block), then one block per entry. A
     * block is u32LE (size | flag 1 << 24) and its bytes XORed with the low byte of the size.
     */
    static byte[] pak(List<String> names, List<byte[]> entries) throws Exception {
        ByteArrayOutputStream index = new ByteArrayOutputStream(), blocks = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(index);
        w.write(names.size());
        w.write(names.size() >> 8);
        for (int i = 0; i < names.size(); i++) {
            w.writeUTF(names.get(i));
            // Taken before the block is added, so it is where this block starts after the index
            // block.
            writeIntLE(w, blocks.size());
            block(blocks, entries.get(i));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        block(file, index.toByteArray());
        blocks.writeTo(file);
        return file.toByteArray();
    }

    static void block(ByteArrayOutputStream out, byte[] data) throws Exception {
        writeIntLE(new DataOutputStream(out), data.length | 1 << 24);
        // write keeps the low byte: a 300-byte entry is XORed with 2C, under the header 2C 01 00
        // 01.
        for (byte b : data) out.write(b ^ data.length);
    }

    static void writeIntLE(DataOutputStream w, int v) throws Exception {
        // DataOutputStream writes big-endian; reversing the bytes first makes it little-endian.
        w.writeInt(Integer.reverseBytes(v));
    }
}
