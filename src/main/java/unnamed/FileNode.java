/*
 * Models a tree of named nodes, in which directory names end in '/', and turns slash paths into
 * nodes and into reader or writer streams. Each node keeps its child names in a Vector that is
 * filled lazily. Child nodes are not stored: each lookup builds one by asking the nodes in the
 * root's roots list, in order, to resolve the name. Subclasses supply storage through protected
 * hooks whose defaults report E_NOT_SUPPORTED or 0, and the public wrappers add '..' checks and
 * keep the name list in step with storage.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

// Hierarchical filesystem node; directory names end with a slash.

public abstract class FileNode {

	/**
	 * This is the only public way to build a FileSystemRoot, since its constructors are
	 * package-private.
	 */
	public static final FileSystemRoot createRoot(boolean useFileConnection, String resourceBase, FileNode[] additionalRoots) {
		return new FileSystemRoot(useFileConnection, resourceBase, additionalRoots);
	}

	protected String name;
	protected FileNode parent;
	/**
	 * Holds child names only, filled by loadChildren on first use; duplicates are not filtered.
	 */
	private Vector children;
	
	/**
	 * A node built this way has no parent, so isRoot, getRoot and getPath treat it as a root.
	 */
	public FileNode() {
		parent = null;
		name = null;
		// the children vector is created lazily on first use
	}

	public FileNode(FileNode parent, String name) {
		this.parent = parent;
		this.name = name;
		// the children vector is created lazily on first use
	}

	public final FileSystemRoot getRoot() {
		FileNode lNode = this;
		// Walks up the parents to the top node, which must be a FileSystemRoot or the cast fails.
		for (; !lNode.isRoot(); lNode = lNode.parent);
		return (FileSystemRoot) lNode;
	}

	public final FileNode getParentOrThis() {
		return isRoot() ? this : parent;
	}

	/**
	 * Called on each node of the root's roots list, with the directory being searched as the
	 * parent; null means this node does not handle the name.
	 */
	protected FileNode resolveChild(FileNode parent, String path) throws FileSystemException {
		return null;
	}

	protected String getName() {
		return name;
	}

	public final String getNameOrNull() {
		// Tests the raw field before calling the overridable getName, so a subclass suffix is
		// added only to a name that is set.
		return (name != null) ? getName() : null;
	}

	public final String getPath() {
		if (isRoot()) {
			return getNameOrNull();
		}
		// Names are joined without separators because directory names carry their own '/', so "/"
		// + "E:/" + "a.txt" gives "/E:/a.txt".
		return parent.getPath() + getNameOrNull();
	}

	private boolean isRoot() {
		return (parent == null);
	}

	public final String[] list() {
		ensureChildrenLoaded();
		String[] lChildNames;
		int lIndex = 0;
		if (isRoot()) {
			lChildNames = new String[children.size()];
		} else {
			lChildNames = new String[children.size() + 1];
			// ".." comes first in every listing except the root's, and it is not stored in the
			// Vector.
			lChildNames[lIndex++] = "..";
		}
		for (int c = 0; c < children.size(); c++) {
			lChildNames[lIndex++] = (String) children.elementAt(c);
		}
		return lChildNames;
	}

	public final void addChild(String childName) {
		ensureChildrenLoaded();
		children.addElement(childName);
	}

	public final void removeChild(String childName) {
		ensureChildrenLoaded();
		// Removes only the first equal entry.
		children.removeElement(childName); 
	}

	public final boolean hasChild(String childName) {
		ensureChildrenLoaded();
		return children.contains(childName);
	}

	/**
	 * Hook that fills the name list; it runs once, on the first list, add, remove or hasChild
	 * call.
	 */
	protected void loadChildren() {}

	public final void ensureChild(String childName) throws FileSystemException {
		checkNotDotDot(childName);
		if (!hasChild(childName)) {
			// Storage is changed before the name list, so a failing createChild leaves the list as
			// it was.
			createChild(childName);
			addChild(childName);
		}
	}

	public final void deleteChild(String childName) throws FileSystemException {
		checkNotDotDot(childName);
		// If removeEntry throws, the name stays listed.
		removeEntry(childName);
		removeChild(childName);
	}

	/**
		Tells whether the child is a directory: its name ends with a slash or is the name of one of the roots.
	*/
	public final boolean isDirectory(String childName) {
		if (childName.endsWith("/")) {
			return true;
		}
		FileSystemRoot lRoot = getRoot();
		// Also true for the name of any named node in the roots list, even if that name does not
		// end in '/'.
		for (int c = 0; c < lRoot.roots.size(); c++) {
			FileNode lRoot2 = (FileNode) lRoot.roots.elementAt(c);
			String lName = lRoot2.getNameOrNull();
			if (lName != null && lName.equals(childName)) {
				return true;
			}
		}
		return false;
	}

	protected FileNode searchMountedChild(String childName) throws FileSystemException {
		FileSystemRoot lRoot = getRoot();
		// Nodes are tried in roots order and the first non-null result wins. The name list is not
		// consulted, so names that are not listed can still resolve.
		for (int c = 0; c < lRoot.roots.size(); c++) {
			FileNode lRoot2 = (FileNode) lRoot.roots.elementAt(c);
			FileNode lChild = lRoot2.resolveChild(this, childName);
			if (lChild != null) {
				return lChild;
			}
		}
		throw new FileSystemException(FileSystemException.E_DOES_NOT_EXIST);
	}
	
	public final FileNode getChild(String childName) throws FileSystemException {
		if (childName.equals("..")) {
			// At the root this returns null, because the root has no parent.
			return parent;
		}
		return searchMountedChild(childName);
	}

	protected void createChild(String childName) throws FileSystemException {
		throw new FileSystemException(FileSystemException.E_NOT_SUPPORTED);
	}

	protected void removeEntry(String childName) throws FileSystemException {
		throw new FileSystemException(FileSystemException.E_NOT_SUPPORTED);
	}

	protected InputStream openStream(String childName) throws FileSystemException {
		throw new FileSystemException(FileSystemException.E_NOT_SUPPORTED);
	}

	public final DataReader openFile(String childName) throws FileSystemException {
		checkNotDotDot(childName);
		if (!isDirectory(childName)) {
			InputStream lStream = openStream(childName);
			if (lStream != null) {
				// If openStream gives null, the result is null rather than an exception.
				return (lStream instanceof DataReader) ? (DataReader) lStream : new DataReader(lStream);
			}
		} else {
			throw new FileSystemException(FileSystemException.E_IS_A_DIRECTORY);
		}
		return null;
	}

	protected OutputStream openStreamForWrite(String childName) throws FileSystemException {
		throw new FileSystemException(FileSystemException.E_NOT_SUPPORTED);
	}

	public final DataWriter openFileForWrite(String childName) throws FileSystemException {
		checkNotDotDot(childName);
		if (!isDirectory(childName)) {
			// If the name is new, the file is first created in storage and added to the list.
			ensureChild(childName);
			OutputStream lStream = openStreamForWrite(childName);
			if (lStream != null) {
				return (lStream instanceof DataWriter) ? (DataWriter) lStream : new DataWriter(lStream);
			}
		} else {
			throw new FileSystemException(FileSystemException.E_IS_A_DIRECTORY);
		}
		return null;
	}

	protected long getLastModified(String childName) throws FileSystemException {
		return 0;
	}

	public final long lastModified(String childName) throws FileSystemException {
		checkNotDotDot(childName);
		long lStamp = getLastModified(childName);
		// A zero stamp, which is the hook's default, is reported as unsupported.
		if (lStamp == 0) {
			throw new FileSystemException(FileSystemException.E_NOT_SUPPORTED);
		}
		return lStamp;
	}

// ******************
// p r i v a t e
// ******************

	private void ensureChildrenLoaded() {
		if (children == null) {
			// The Vector is set before loadChildren runs, so the addChild calls inside it find a
			// non-null Vector and do not load again.
			children = new Vector();
			loadChildren();
		}
	}

	private void checkNotDotDot(String childName) throws FileSystemException {
		if (childName.equals("..")) {
			throw new FileSystemException(FileSystemException.E_DOTDOT);
		}
	}

// ****************
// s t a t i c
// ****************

	public static String getDirPart(String pName) {
		// "/a/b.txt" gives "/a/", "/a/b/" gives "/a/", and a name with no inner slash gives "/".
		int lIndex = lastSlashIndex(pName);
		if (lIndex < 0) {
			return "/";
		} else {
			return pName.substring(0, lIndex + 1);
		}
	}

	public static String getBaseName(String pName) {
		int lIndex = lastSlashIndex(pName);
		if (lIndex < 0) {
			return pName;
		} else {
			// "/a/b/" gives "b/", which keeps a directory's trailing slash.
			return pName.substring(lIndex + 1, pName.length());
		}
	}

	public final FileNode resolveNode(String pFileName) throws FileSystemException {
		// Always starts from the root, whatever node it is called on. The path must start and end
		// with '/', as getDirPart results do, because each segment is cut at the next slash.
		FileNode lParent = getRoot();
		FileNode lChild;
		String lFileName = pFileName;
		// acquaint ourselves with the directory structure
		if (!pFileName.equals("/")) {
			int lBegin = 1;
			int lEnd = lBegin;
			do {
				lEnd = lFileName.indexOf("/", lBegin);
				String lName = lFileName.substring(lBegin, lEnd);
				try {
					// For "/E:/m/", the segment "E:" is looked up first; if that throws, "E:/" is
					// tried, and a second failure propagates.
					lChild = lParent.getChild(lName); // could be a file
				} catch (FileSystemException e) {
					lChild = lParent.getChild(lName + "/"); // or a directory
				}
				lParent = lChild;
				lBegin = lEnd + 1;
			} while (lBegin < (lFileName.length()));
		} else {
			lChild = lParent;
		}
		return lChild;
	}

	public final DataReader openPath(String pFileName) throws FileSystemException {
		FileNode lNode = resolveNode(getDirPart(pFileName));
		return lNode.openFile(getBaseName(pFileName));
	}

	public final DataWriter openPathForWrite(String pFileName) throws FileSystemException {
		FileNode lNode = resolveNode(getDirPart(pFileName));
		return lNode.openFileForWrite(getBaseName(pFileName));
	}

	protected static final int lastSlashIndex(String pName) {
		final char lSlashChar = '/';
		// Gives the index of the slash before the last segment, ignoring a trailing slash: "/a/b/"
		// gives 2, while "dir/" and "x" give -1.
		int lIndex = pName.indexOf(lSlashChar);
		if (lIndex < 0 || lIndex == (pName.length() - 1)) {
			// uh oh! there is no slash
			// or there is a slash but as the last character
			return -1;
		}
		if (pName.endsWith("/")) {
			return pName.substring(0, pName.length() - 1).lastIndexOf(lSlashChar);
		}
		return pName.lastIndexOf(lSlashChar);
	}

	protected static final String getExtension(String pName) {
		// The name must contain a dot, and the result includes the dot, as in ".gz".
		int lDotIndex = pName.lastIndexOf('.');
		return pName.substring(lDotIndex, pName.length());
	}

	protected static final String stripExtension(String pName) {
		int lDotIndex = pName.lastIndexOf('.');
		return pName.substring(0, lDotIndex);
	}

	protected static final boolean endsWithAny(String[] pExtensions, String pFileName) {
		// Only the file name is lower-cased, so extensions must be given in lower case; "A.GZ"
		// matches ".gz".
		String lName = pFileName.toLowerCase();
		for (int c = 0; c < pExtensions.length; c++) {
			if (lName.endsWith(pExtensions[c])) {
				return true;
			}
		}
		return false;
	}

}
