package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Maps a directory onto the FileConnection API; open connections are kept per path until closed,
 * but for a stream's, which the stream keeps.
 */
public final class FileConnectionDirectory extends FileNode {

	private Hashtable openConnections;

	/**
	 * Only the prototype held in the root's list uses this; it has no name and acts as a resolver.
	 */
	FileConnectionDirectory() {
		openConnections = new Hashtable();
	}

	/**
	 * Lists the directory eagerly, so a missing or unreadable directory fails here.
	 */
	private FileConnectionDirectory(FileNode pParent, String pName) throws FileSystemException {
		super(pParent, pName);
		openConnections = new Hashtable();
		String lPath = getPath();
		try {
			openConnectionForRead(lPath);
			Enumeration lChildNames = listEntries(lPath);
			while (lChildNames.hasMoreElements()) {
				String lChildName = (String) lChildNames.nextElement();
				addChild(lChildName);
			}
			closeConnection(lPath);
		} catch (Exception e) {
			dropConnection(lPath);
			throw new FileSystemException(e, FileSystemException.E_OPEN_CHILD);
		}
	}

	/**
	 * Only directory names under the root or another such directory resolve, and only with
	 * FileConnection on.
	 */
	protected final FileNode resolveChild(FileNode pParent, String pName) throws FileSystemException {
		if ((pParent instanceof FileSystemRoot) || (pParent instanceof FileConnectionDirectory)) {
			if (pName.endsWith("/")) {
				FileSystemRoot lRoot = pParent.getRoot();
				if (lRoot.useFileConnection) {
					return new FileConnectionDirectory(pParent, pName);
				}
			}
		}
		return null;
	}

	protected final void createChild(String pName) throws FileSystemException {
		String lPath = getPath() + pName;
		try {
			openConnectionForWrite(lPath);
			// An existing entry is left as it is, so creating twice does nothing.
			if (!getConnection(lPath).exists()) {
				if (pName.endsWith("/")) {
					getConnection(lPath).mkdir();
				} else {
					getConnection(lPath).create();
				}
			}
			closeConnection(lPath);
		} catch (Exception e) {
			dropConnection(lPath);
			throw new FileSystemException(e, FileSystemException.E_CREATE_CHILD);
		}
	}

	protected final void removeEntry(String pName) throws FileSystemException {
		String lPath = getPath() + pName;
		try {
			openConnectionForWrite(lPath);
			if (getConnection(lPath).exists()) {
				getConnection(lPath).delete();
			}
			closeConnection(lPath);
		} catch (Exception e) {
			dropConnection(lPath);
			throw new FileSystemException(e, FileSystemException.E_DELETE_CHILD);
		}
	}

	protected final InputStream openStream(String pName) throws FileSystemException {
		String lPath = getPath() + pName;
		try {
			openConnectionForRead(lPath);
			// The connection stays open; the returned stream keeps it and closes it, and the map forgets
			// it, so a second stream on the same path has a connection of its own.
			InputStream lStream = new FileConnectionInputStream(this, lPath);
			openConnections.remove(lPath);
			return lStream;
		} catch (Exception e) {
			dropConnection(lPath);
			throw new FileSystemException(e, FileSystemException.E_OPEN_STREAM);
		}
	}

	protected final OutputStream openStreamForWrite(String pName) throws FileSystemException {
		String lPath = getPath() + pName;
		try {
			openConnectionForWrite(lPath);
			// As with reads, the stream owns the connection and closes it.
			OutputStream lStream = new FileConnectionOutputStream(this, lPath);
			openConnections.remove(lPath);
			return lStream;
		} catch (Exception e) {
			dropConnection(lPath);
			throw new FileSystemException(e, FileSystemException.E_OPEN_STREAM_WRITE);
		}
	}

	protected final long getLastModified(String pName) throws FileSystemException {
		String lPath = getPath() + pName;
		try {
			openConnectionForRead(lPath);
			long lStamp = getConnection(lPath).lastModified();
			closeConnection(lPath);
			return lStamp;
		} catch (Exception e) {
			dropConnection(lPath);
			throw new FileSystemException(e, FileSystemException.E_UNKNOWN_LAST_MODIFIED);
		}
	}

// *************
// p r i v a t e
// *************

	final FileConnection getConnection(String pPath) {
		return (FileConnection) openConnections.get(pPath);
	}

	private Enumeration listEntries(String pPath) throws IOException {
		return getConnection(pPath).list("*", true);
	}

	/**
	 * Opening the same path again replaces the map entry without closing the earlier connection.
	 */
	private void openConnectionForRead(String pPath) throws IOException {
		// remember to close the connection ;_;
		FileConnection lConnection = (FileConnection) Connector.open("file://" + pPath, Connector.READ);
		openConnections.put(pPath, lConnection);
	}

	private void openConnectionForWrite(String pPath) throws IOException {
		// remember to close the connection ;_;
		FileConnection lConnection = (FileConnection) Connector.open("file://" + pPath, Connector.READ_WRITE);
		openConnections.put(pPath, lConnection);
	}

	/**
	 * On an error path: closes the path's connection if it is still open, and forgets it. The error
	 * that is thrown after it matters more than one from this close.
	 */
	private void dropConnection(String pPath) {
		try {
			if (getConnection(pPath) != null) {
				closeConnection(pPath);
			}
		} catch (IOException e) {
			openConnections.remove(pPath);
		}
	}

	final void closeConnection(String pPath) throws IOException {
		// closes the connection opened for the path and forgets it
		getConnection(pPath).close();
		openConnections.remove(pPath);
	}

}
