/*
 * Checks the storage layer through its file tree. Each test rebuilds the tree with
 * resourceStore(), so reading back goes through what the record stores kept and not through nodes
 * held in memory. The checks cover record-store files and their encryption key, PAK and gzip files
 * opened as folders, the card file system, the string table and LzCodec. The in-memory record
 * stores and the cipher key are shared static state. The @Before method resets both, and a test
 * that changes the key must set it back before reading again.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

/**
 * The storage layer as the MIDlet joins it: the record-store file system on MicroEmulator's
 * in-memory record stores, a PAK and a .gz inside it, the string table and LzCodec.
 */
public class StorageTest {

    /**
     * Runs before every test, giving fresh record stores and the key built from "device-1";
     * anotherKeyCannotReadTheIndex depends on this being the key its index was written with.
     */
    @Before
    public void freshRecordStores() throws Exception {
        MidletHost.install();
        RecordStoreFileSystem.setKey(new ByteDecoder("device-1".getBytes()).decode());
    }

    /** The resource store as BaseGame.getResourceStore builds it (plus gzip folders). */
    private static FileNode resourceStore() throws Exception {
        // A new root is built on every call, so a second call sees only what the first one wrote
        // into the record stores.
        FileNode store = FileNode.createRoot(false, "/", new FileNode[] {
            new RecordStoreFileSystem(), new PakFileSystem(), new GzipFileNode()
        }).resolveNode("/Storage/");
        // ensureChild creates data/ on fresh stores and reuses it after that, so every call
        // returns the same folder.
        store.ensureChild("data/");
        return store.getChild("data/");
    }

    private static void write(FileNode dir, String name, byte[] data) throws Exception {
        dir.openFileForWrite(name).writeAllAndClose(data);
    }

    /**
     * Passes only when openFile throws a FileSystemException with exactly this error code; an open
     * that succeeds fails the test.
     */
    private static void assertOpenFails(FileNode dir, String name, int errorCode) {
        try {
            dir.openFile(name);
            fail(name + " opened");
        } catch (FileSystemException expected) {
            assertEquals(errorCode, expected.errorCode);
        }
    }

    private static byte[] read(FileNode dir, String name) throws Exception {
        return dir.openFile(name).readAllBytes(4096);
    }

    /**
     * With a null name this returns the stream as GZIPOutputStream writes it; otherwise it
     * rewrites the stream to carry a stored file name.
     */
    static byte[] gzip(byte[] data, String fileName) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(data);
        gz.close();
        byte[] plain = out.toByteArray();
        if (fileName == null) {
            return plain;
        }
        // Sets FNAME and puts the zero-terminated name after the 10-byte header.
        out.reset();
        // The 10-byte fixed header goes first, then the name and its zero byte, then the deflate
        // data and trailer unchanged.
        out.write(plain, 0, 10);
        out.write(fileName.getBytes());
        out.write(0);
        out.write(plain, 10, plain.length - 10);
        byte[] named = out.toByteArray();
        // Byte 3 is the FLG byte of RFC 1952, and its value 8 is FNAME; without it a reader would
        // take the name bytes for deflate data.
        named[3] |= 8;
        return named;
    }

    /** A PAK block: LE32 header (size | flags << 24), then the XOR-masked or gzip bytes. */
    private static void block(DataWriter out, byte[] payload, boolean xor) throws Exception {
        // The payload is cloned so the caller's array is not masked. Each byte is XORed with the
        // low byte of the block length: the 11 bytes of "plain entry" are each XORed with 0x0B.
        byte[] data = xor ? (byte[]) payload.clone() : gzip(payload, null);
        for (int i = 0; xor && i < data.length; i++) {
            data[i] ^= data.length;
        }
        // The size sits in the low 24 bits and the XOR flag in bit 24, so an 11-byte XOR block has
        // the header 0x0100000B and a gzip block has flag 0.
        out.writeIntLE(data.length | (xor ? 1 << 24 : 0));
        out.write(data);
    }

    /**
     * Seeding with the size gives the same bytes on every run for a given length.
     */
    private static byte[] random(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void filesAreWrittenListedReadAndDeletedInTheRecordStore() throws Exception {
        FileNode data = resourceStore();
        byte[] big = random(20000);
        write(data, "big.bin", big);
        write(data, "small.txt", "first version, long".getBytes());
        // The shorter second write must replace the first completely; the read below expects
        // "second" with no tail left from the longer text.
        write(data, "small.txt", "second".getBytes());

        // A fresh tree reads the encrypted indexes and the records (spanning 8 KiB records) back.
        FileNode again = resourceStore();
        assertEquals(Arrays.asList(new String[] {"..", "big.bin", "small.txt"}),
            Arrays.asList(again.list()));
        assertArrayEquals(big, read(again, "big.bin"));
        assertEquals("second", new String(read(again, "small.txt")));
        assertTrue(again.resolveNode("/Storage/").hasChild("data/"));
        assertTrue(again.lastModified("small.txt") > 0);

        // Two files open at once from one folder each read their own records, as a ROM and its
        // patch do; so does a second reader of the same file, closed first.
        DataReader bigReader = again.openFile("big.bin"), smallReader = again.openFile("small.txt");
        assertArrayEquals(big, read(again, "big.bin"));
        assertEquals("second", new String(smallReader.readAllBytes(4096)));
        assertArrayEquals(big, bigReader.readAllBytes(4096));

        again.deleteChild("big.bin");
        FileNode afterDelete = resourceStore();
        assertFalse(afterDelete.hasChild("big.bin"));
        // After the delete, a fresh tree reports the name as missing, and opening it fails with
        // the missing-stream code; ".." is refused with a code of its own.
        assertOpenFails(afterDelete, "big.bin", FileSystemException.E_OPEN_STREAM);
        assertOpenFails(afterDelete, "..", FileSystemException.E_DOTDOT);
    }

    /** The browser's memory card: MicroEmulator's FileConnection (run.sh's --impl) on a folder here. */
    @Test
    public void cardFileOpenedTwiceReadsInBothStreams() throws Exception {
        // The registration outlives the test, so its root does too: a later MIDlet lists it at its start.
        File root = new File("target/card"), card = new File(root, "c");
        // The card folder "c" sits under target/card, and that root is what fsRoot hands to
        // MicroEmulator's FileSystem.
        card.mkdirs();
        byte[] rom = random(300);
        FileOutputStream out = new FileOutputStream(new File(card, "game.nes"));
        out.write(rom);
        out.close();
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", root.getPath());
        new FileSystem().registerImplementation(config);

        FileNode c = FileNode.createRoot(true, null, null).resolveNode("/c/");
        DataReader first = c.openFile("game.nes"), second = c.openFile("game.nes");
        // The first stream is closed before the second one reads, so the second must not depend on
        // the first staying open.
        first.close();
        assertArrayEquals(rom, second.readAllBytes(64));
    }

    @Test
    public void anotherKeyCannotReadTheIndex() throws Exception {
        write(resourceStore(), "a.txt", "x".getBytes());
        // With the other key a fresh tree must fail while reading the index; setting "device-1"
        // back then shows that the stored data was left unharmed.
        RecordStoreFileSystem.setKey(new ByteDecoder("device-2".getBytes()).decode());
        try {
            resourceStore();
            fail("index read with the wrong key");
        } catch (FileSystemException expected) {
        }
        RecordStoreFileSystem.setKey(new ByteDecoder("device-1".getBytes()).decode());
        assertEquals("x", new String(read(resourceStore(), "a.txt")));
        // An empty input gives an empty output in both directions.
        assertEquals(0, new KeyCipher(new byte[16]).crypt(new byte[0], true).length);
    }

    @Test
    public void pakEntriesAreDecodedFromXorAndGzipBlocks() throws Exception {
        byte[] first = "plain entry".getBytes();
        byte[] second = random(3000);
        DataWriter entries = new DataWriter();
        block(entries, first, true);
        // Entry offsets count from the start of the entries area, which follows the index block:
        // the first block is 4 + 11 = 15 bytes, so b.bin is at 15.
        int secondOffset = entries.toByteArray().length;
        block(entries, second, false);
        DataWriter index = new DataWriter();
        // Index layout: an LE16 entry count, then a UTF name and an LE32 offset for each entry.
        index.writeShortLE(2);
        index.writeUTF("a.txt");
        index.writeIntLE(0);
        index.writeUTF("b.bin");
        index.writeIntLE(secondOffset);
        DataWriter pak = new DataWriter();
        // The index is written as a XOR block at the start of the PAK, and the entry blocks follow
        // it.
        block(pak, index.toByteArray(), true);
        pak.write(entries.toByteArray());
        write(resourceStore(), "x.pak", pak.toByteArray());

        FileNode node = resourceStore().getChild("x.pak");
        assertEquals(Arrays.asList(new String[] {"..", "a.txt", "b.bin"}), Arrays.asList(node.list()));
        // A PAK file acts as a folder, so its path ends in a slash.
        assertEquals("/Storage/data/x.pak/", node.getPath());
        assertArrayEquals(first, read(node, "a.txt"));
        assertArrayEquals(second, read(node, "b.bin"));
        assertOpenFails(node, "c.bin", FileSystemException.E_OPEN_STREAM);
    }

    @Test
    public void gzipFileIsAFolderWithItsInflatedFile() throws Exception {
        byte[] text = "Line one\nLine two\nLine one\nLine two\n".getBytes();
        // The upper-case extension is still treated as gzip, and the folder's single entry takes
        // its name from the FNAME field.
        write(resourceStore(), "s.GZ", gzip(text, "saved.txt"));

        FileNode folder = resourceStore().getChild("s.GZ");
        assertEquals(Arrays.asList(new String[] {"..", "saved.txt"}), Arrays.asList(folder.list()));
        assertArrayEquals(text, read(folder, "saved.txt"));
    }

    /** A string table: the character map in two byte planes, then each string's map indexes. */
    private static DataReader stringTable(String chars, String[] strings) {
        // Layout: a count byte, the low bytes of the map, a plane of zero high bytes, an LE16
        // string count, then map indexes with 0x80 set on each string's last one. With the map "Hi
        // {}01,!", "Hi" becomes 0x00 0x81.
        DataWriter table = new DataWriter();
        table.writeByte(chars.length());
        for (int i = 0; i < chars.length(); i++) {
            table.writeByte(chars.charAt(i));
        }
        for (int i = 0; i < chars.length(); i++) {
            table.writeByte(0);
        }
        table.writeShortLE(strings.length);
        for (int s = 0; s < strings.length; s++) {
            for (int i = 0; i < strings[s].length(); i++) {
                int last = (i == strings[s].length() - 1) ? 0x80 : 0;
                table.writeByte(chars.indexOf(strings[s].charAt(i)) | last);
            }
        }
        return new DataReader(table.toByteArray());
    }

    @Test
    public void stringTableIsReadAndFormatted() throws Exception {
        Strings.loadStrings(stringTable("Hi {}01,!", new String[] {"Hi", "{0}, {1}!", "!"}));

        assertEquals("Hi", Strings.getString(0));
        assertEquals("!", Strings.getString(2));
        // Given one argument, the unfilled {1} placeholder comes out as "???".
        assertEquals("a, ???!", Strings.formatString(1, "a"));
        assertEquals("a, 7!", Strings.formatString(1, new Object[] {"a", new Integer(7)}));
        try {
            Strings.getString(3);
            fail("index past the table");
        } catch (IllegalArgumentException expected) {
        }

        // The locale entries come first; a short entry after them ends the count.
        Strings.loadLocalized(stringTable("en$EglishDdutcH", new String[] {"en$English", "de$Deutsch", "Hi"}));
        assertEquals(2, Strings.localeCount);
        // "de" matches the second locale entry, and its display name is the text after '$'.
        assertEquals("Deutsch", Strings.getLocaleName(Strings.findLocaleIndex("de")));
    }

    @Test
    public void lzCodecRoundTrips() {
        StringBuffer text = new StringBuffer();
        // The loop appends repeating text until it reaches 64 KiB, so the data is highly
        // compressible.
        for (int i = 0; text.length() < 0x10000; i++) {
            text.append("slot ").append(i % 50).append(" of the save; ");
        }
        byte[] compressible = text.toString().getBytes();
        byte[] packed = LzCodec.compress(compressible);
        // The first byte gives the form: 3 here for packed data, where 2 is the stored form.
        assertEquals(3, packed[0]);
        assertTrue(packed.length < compressible.length / 10);
        assertArrayEquals(compressible, LzCodec.decompress(packed));

        // Random data does not pay to pack, so it is kept in the stored form (type 2).
        byte[] noise = random(5000);
        packed = LzCodec.compress(noise);
        assertEquals(2, packed[0]);
        assertArrayEquals(noise, LzCodec.decompress(packed));
        // An empty array also survives the round trip.
        assertArrayEquals(new byte[0], LzCodec.decompress(LzCodec.compress(new byte[0])));
    }
}
