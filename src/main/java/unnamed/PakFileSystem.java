package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read-only "file system" backed by a .pak file.
 *
 * The .pak file starts with an index block listing the names of its entries
 * together with their offsets. Each block is prefixed with a 32-bit header
 * whose low 24 bits hold the block size and whose high bits hold flags: if
 * bit 0 is set, the block is XOR-masked with its size, otherwise it is
 * compressed.
 */
public final class PakFileSystem extends FileNode {
    private static String[] extensions = new String[] {".pak"};

    public PakFileSystem () {}

    /**
     * Loads only the entry names, skipping each 4-byte offset; offsets are read again on every
     * openStream call.
     */
    private PakFileSystem (FileNode parent, String name) throws FileSystemException {
        super(parent, name);

        DataReader storage = null;
        try {
            storage = parent.openFile(name);
            DataReader entries = new DataReader(readEntryData(storage));

            storage.close();

            int entryCount = entries.readUnsignedShortLE();

            for (int i = 0; i < entryCount; i++) {
                addChild(entries.readUTF());

                entries.skipFully(4);
            }

            entries.close();
        } catch (Exception e) {
            closeQuietly(storage);
            throw new FileSystemException(e, FileSystemException.E_OPEN_CHILD);
        }
    }

    private byte[] readEntryData(DataReader data) throws IOException {
        int firstByte = data.readIntLE();
        // The header splits into a size and flags: 0x01000010 gives a 16-byte block with flag 1.
        int fileSize = firstByte & 0x00FFFFFF;
        int flag = firstByte >>> 24;
        byte[] fileData = new byte[fileSize];

        data.read(fileData);

        if ((flag & 1) != 0) {
            for (int i = 0; i < fileSize; ++i) {
                // The mask is the size truncated to a byte, so a 0x110-byte block is XORed with
                // 0x10.
                fileData[i] ^= fileSize;
            }

            return fileData;
        } else {
            // Any block whose flag bit 0 is clear is treated as compressed, whatever the other
            // flag bits hold.
            return inflate(fileData);
        }
    }

    private byte[] inflate(byte[] data) throws IOException {
        DataReader reader = new DataReader(new GzipInputStream(
            new ByteArrayInputStream(data)));
        byte[] uncompressed = reader.readAllBytes(4096);
        reader.close();
        return uncompressed;
    }

    /**
     * Closes the archive on an error path, where the error that is thrown matters more than one
     * from this close.
     */
    private static void closeQuietly(DataReader storage) {
        try {
            if (storage != null) {
                storage.close();
            }
        } catch (Exception e) {
        }
    }

    protected final FileNode resolveChild(FileNode parent, String name) throws FileSystemException {
        if (endsWithAny(extensions, name)) {
            return new PakFileSystem(parent, name);
        } else {
            return null;
        }
    }

    protected final String getName() {
        return name + "/";
    }

    /**
     * Rereads and decodes the index on every call, then skips from the end of the index block to
     * the entry's offset.
     */
    protected final InputStream openStream(String name) throws FileSystemException {
        DataReader storage = null;
        try {
            storage = parent.openFile(this.name);
            DataReader entries = new DataReader(readEntryData(storage));
            int entryCount = entries.readUnsignedShortLE();

            for (int i = 0; i < entryCount; i++) {
                String entryName = entries.readUTF();
                int entryOffset = entries.readIntLE();

                if (entryName.equals(name)) {
                    entries.close();

                    // The offset counts from the end of the index block, since the storage reader
                    // is already past it.
                    storage.skipFully(entryOffset);

                    InputStream stream = new ByteArrayInputStream(readEntryData(storage));
                    storage.close();
                    return stream;
                }
            }

            entries.close();
            storage.close();
        } catch (Exception e) {
            closeQuietly(storage);
            throw new FileSystemException(e, FileSystemException.E_OPEN_STREAM);
        }

        // This exception is only thrown when a non-existent file is opened.
        throw new FileSystemException(FileSystemException.E_OPEN_STREAM);
    }
}
