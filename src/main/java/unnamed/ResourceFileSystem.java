package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Read-only file system of the MIDlet's own resources, mounted under the root as "Resources". The
 * names listed are those of the resource "/files.properties", under the keys "0", "1" and so on.
 */
public final class ResourceFileSystem extends FileNode {

    public ResourceFileSystem() {
        super(null, "Resources");
    }

    private ResourceFileSystem(FileNode parent, String name) {
        super(parent, name);
    }

    protected final FileNode resolveChild(FileNode parent, String name) throws FileSystemException {
        // Only this provider's own name directly under the root; every other name is left to the
        // providers after it.
        if (parent instanceof FileSystemRoot && name.equals(this.name)) {
            // A new node is made on every resolve; the mount point is not shared.
            return new ResourceFileSystem(parent, name);
        }
        return null;
    }

    protected final String getName() {
        if (parent instanceof FileSystemRoot) {
            // Only the mount point gets a trailing slash; its children keep their plain names.
            return name + "/";
        }
        return name;
    }

    protected final void loadChildren() {
        try {
            InputStream lResources = openStream("files.properties");
            // A missing files.properties leaves the folder empty.
            if (lResources != null) {
                PropertyList lNames = new PropertyList(lResources);
                // Keys are read as 0 to size-1, so every key must be a number in that range, with
                // no gaps.
                for (int c = 0, e = lNames.properties.size(); c < e; c++) {
                    addChild(lNames.getFormatted(String.valueOf(c), null, null));
                }
            }
        } catch (IOException e) {
        }
    }

    protected final InputStream openStream(String childName) throws FileSystemException {
        // The path is absolute from the resource root, whatever this node's depth. Only the child
        // name is used.
        return getClass().getResourceAsStream("/" + childName);
    }

    /**
     * Writes into dir, under gzName, a gzip file that holds the network-store entry srcName under
     * its own name, so that the browser shows it as a folder with that one file.
     */
    public static final void writeText(String srcName, String gzName, FileNode dir) {
        try {
            final byte[] data = BaseGame.getDataPak().openFile(srcName).readAllBytes(4096), buffer = new byte[4096];
            final CRC32 crc = new CRC32();
            crc.update(data, 0, data.length);
            // true gives raw deflate with no zlib header or checksum, which is the form gzip
            // needs.
            final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            deflater.setInput(data);
            deflater.finish();
            final DataWriter out = dir.openFileForWrite(gzName);
            // Magic, deflate, flag FNAME, no time, no extra flags, unknown system; then the name.
            out.write(new byte[] {0x1F, (byte)0x8B, 8, 8, 0, 0, 0, 0, 0, (byte)0xFF});
            // The name is written in the platform's default encoding.
            out.write(srcName.getBytes());
            // A zero byte ends the FNAME field.
            out.write(0);
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();
            // This is the gzip trailer: CRC-32, then the input size modulo 2^32, both
            // little-endian.
            out.writeIntLE((int)crc.getValue());
            out.writeIntLE(data.length);
            out.close();
        } catch (IOException e) {
            throw DataReader.sneakyThrow(e);
        }
    }
}
