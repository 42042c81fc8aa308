package unnamed;

import java.io.IOException;

/**
 * Closes its FileConnection when the stream closes.
 */
final class FileConnectionOutputStream extends DataWriter {

	private final FileConnectionDirectory owner;
	private String path;

	public FileConnectionOutputStream(FileConnectionDirectory pOwner, String pName) throws IOException {
		super(pOwner.getConnection(pName).openOutputStream());
		owner = pOwner;
		path = pName;
	}

	public final void close() {
		super.close();
		// Closing twice would call closeConnection with a null path.
		try {
			owner.closeConnection(path);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		path = null;
	}

}
