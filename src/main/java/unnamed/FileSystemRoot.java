/*
 * Acts as the "/" node. It lists device roots, the named entries of the roots list and the files
 * named in a bundled resource, and it maps mounted names to paths elsewhere in the tree. Lookups
 * check the mount table before the roots list, and reads of names that are not mounted come from
 * classpath resources under resourceBase.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

/**
	File paths always begin with '/' and directory names always end with '/'.
	The root directory has no ".." entry.
*/
public final class FileSystemRoot extends FileNode {

	/**
		Whether the FileConnection API is used.
	*/
	public boolean useFileConnection;
	/**
	 * Nodes asked in order to resolve children: a FileConnectionDirectory first, then any
	 * additional roots.
	 */
	protected Vector roots;
	private String resourceBase;
	private Hashtable mountTable;

	FileSystemRoot() {
	}

	FileSystemRoot(boolean pUseFileConnection, String pResourceBase, FileNode[] pAdditionalRoots) {
		super(null, "/");
		// Requires both the flag and the FileConnection version property, so a device without that
		// API never uses it.
		useFileConnection = pUseFileConnection && System.getProperty("microedition.io.file.FileConnection.version") != null;
		resourceBase = pResourceBase;
		roots = new Vector();
		roots.addElement(new FileConnectionDirectory());
		if (pAdditionalRoots != null) {
			for (int c = 0; c < pAdditionalRoots.length; c++) {
				roots.addElement(pAdditionalRoots[c]);
			}
		}
		mountTable = new Hashtable();
	}

	public final void mount(String pName, String pPath) {
		// addChild loads the child list first if needed, then appends the mounted name.
		addChild(pName);
		mountTable.put(pName, pPath);
	}

	protected final void loadChildren() {
		if (useFileConnection) {
			try {
				// Registered once, since loadChildren runs once, and keeps the name list in step
				// with later root changes.
				new RootChangeListener(this);
				Enumeration lRoots = FileSystemRegistry.listRoots();
				while (lRoots.hasMoreElements()) {
					String lName = (String) lRoots.nextElement();
					addChild(lName);
				}
			} catch (SecurityException e) {
				// user security blocked
			}
		}
		for (int c = 0; c < roots.size(); c++) {
			FileNode lEntry = (FileNode) roots.elementAt(c);
			String lName = lEntry.getNameOrNull();
			if (lName != null) {
				addChild(lName);
			}
		}
		if (resourceBase != null) {
			try {
				// Reads resourceBase + "files.properties". Entries keyed "0", "1" and so on name
				// bundled files, and any directory names among them are left out. An IOException
				// here keeps only the names added so far.
				InputStream lResources = openStream("files.properties");
				if (lResources != null) {
					PropertyList lMounts = new PropertyList(lResources);
					for (int c = 0, e = lMounts.properties.size(); c < e; c++) {
						String lIndex = String.valueOf(c);
						String lName = lMounts.getFormatted(lIndex, null, null);
						if (!isDirectory(lName)) {
							addChild(lName);
						}
					}
				}
			} catch (IOException e) {
			}
		}
	}

	protected final FileNode searchMountedChild(String childName) throws FileSystemException {
		if (mountTable.containsKey(childName)) {
			String lPath = (String) mountTable.get(childName);
			// A name mounted to "/E:/songs/" resolves "/E:/" and then that node's child "songs/".
			return resolveNode(getDirPart(lPath)).getChild(getBaseName(lPath));
		}
		return super.searchMountedChild(childName);
	}

	protected final InputStream openStream(String childName) throws FileSystemException {
		if (mountTable != null && mountTable.containsKey(childName)) {
			return openPath((String) mountTable.get(childName));
		}
		// getResourceAsStream gives null for a missing resource, which makes openFile return null.
		return getClass().getResourceAsStream(resourceBase + childName);
	}

	protected final OutputStream openStreamForWrite(String childName) throws FileSystemException {
		if (mountTable != null && mountTable.containsKey(childName)) {
			return openPathForWrite((String) mountTable.get(childName));
		}
		return super.openStreamForWrite(childName);
	}

}
