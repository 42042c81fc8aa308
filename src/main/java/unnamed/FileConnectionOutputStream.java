/*
 * Writes a file through a connection opened by FileConnectionDirectory and closes that connection
 * after the stream.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.file.FileConnection;

final class FileConnectionOutputStream extends DataWriter {

	private final FileConnection connection;

	public FileConnectionOutputStream(FileConnectionDirectory pOwner, String pName) throws IOException {
		super(pOwner.getConnection(pName).openOutputStream());
		connection = pOwner.getConnection(pName);
	}

	public final void close() {
		super.close();
		// The underlying stream is flushed and closed first, then the connection.
		try {
			connection.close();
		} catch (IOException e) {
			// close declares no checked exception, so the IOException is passed to sneakyThrow and
			// what it returns is thrown.
			throw sneakyThrow(e);
		}
	}

}
