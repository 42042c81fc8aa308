/*
 * Keeps a FileSystemRoot's child list in step as device roots are added or removed; it registers
 * itself with FileSystemRegistry as soon as it is built.
 */
package unnamed;

import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

final class RootChangeListener implements FileSystemListener {

	private final FileSystemRoot root;

	public RootChangeListener(FileSystemRoot pRoot) {
		root = pRoot;
		FileSystemRegistry.addFileSystemListener(this);
	}

	public final void rootChanged(int pChangeType, String pName) {
		if (pChangeType == ROOT_ADDED) {
			root.addChild(pName);
		} else if (pChangeType == ROOT_REMOVED) {
			root.removeChild(pName);
		}
	}

}
