package unnamed;

import java.io.IOException;

/**
 * Closes its FileConnection when the stream closes.
 */
final class FileConnectionInputStream extends DataReader {

	private final FileConnectionDirectory owner;
	private String path;

	public FileConnectionInputStream(FileConnectionDirectory pOwner, String pName) throws IOException {
		super(pOwner.getConnection(pName).openInputStream());
		owner = pOwner;
		path = pName;
	}

	public final void close() {
		super.close();
		// The underlying stream is closed first, then the connection.
		try {
			owner.closeConnection(path);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		path = null;
	}

}
