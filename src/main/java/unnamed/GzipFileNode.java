/*
 * Presents a .gz file as a directory, named with a trailing slash, whose only child is the name
 * stored in the gzip header, and streams the decompressed data for that child.
 */
package unnamed;

import java.io.InputStream;

/**
	Presents a gzip file as a directory holding the single file named in its header.
*/
public final class GzipFileNode extends FileNode {

	public static final String[] EXTENSIONS = {".gz"};

	public GzipFileNode() {
	}

	private GzipFileNode(FileNode pParent, String pName) throws FileSystemException {
		super(pParent, pName);
		try {
			DataReader lStream = pParent.openFile(pName);
			StringBuffer lBuf = new StringBuffer();
			// Skips the fixed 10-byte gzip header, then reads the file-name field up to its zero
			// byte or the end of the stream.
			lStream.skip(10);
			int lByte;
			while ((lByte = lStream.read()) > 0) {
				lBuf.append((char) lByte);
			}
			addChild(lBuf.toString());
			lStream.close();
		} catch (Exception e) {
			throw new FileSystemException(e, FileSystemException.E_OPEN_CHILD);
		}
	}

	protected final FileNode resolveChild(FileNode pParent, String pName) throws FileSystemException {
		// Accepts any parent, and the extension match ignores case.
		if (endsWithAny(EXTENSIONS, pName)) {
			return new GzipFileNode(pParent, pName);
		}
		return null;
	}

	protected final String getName() {
		// gzip filesystems mount their internally-mapped gzip data as a folder
		return name + "/";
	}

	protected final InputStream openStream(String pName) throws FileSystemException {
		try {
			// pName is ignored, so any child name opens the decompressed contents of the parent's
			// .gz file.
			return new GzipInputStream(parent.openFile(name));
		} catch (Exception e) {
			throw new FileSystemException(e, FileSystemException.E_OPEN_STREAM);
		}
	}

	protected final long getLastModified(String pName) throws FileSystemException {
		return parent.lastModified(name);
	}

}
