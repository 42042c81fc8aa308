/*
 * Reads a file through a connection opened by FileConnectionDirectory and closes that connection
 * when the stream closes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.file.FileConnection;

final class FileConnectionInputStream extends DataReader {

	private final FileConnection connection;

	public FileConnectionInputStream(FileConnectionDirectory pOwner, String pName) throws IOException {
		// pName is the full path that keys the owner's open-connection map.
		super(pOwner.getConnection(pName).openInputStream());
		connection = pOwner.getConnection(pName);
	}

	public final void close() {
		super.close();
		try {
			connection.close();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

}
