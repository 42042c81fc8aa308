package unnamed;

/**
 * The file browser: an Item list of the current folder of a FileNode tree. Folders, roots, ".."
 * and .pak and .gz archives are browsed into; a file confirms the panel, and the host acts on
 * getActionType and openCurrent.
 */
public final class InputField extends Item {

    /** The root of the browsed tree. */
    public FileSystemRoot root;
    /** The folder listed. */
    private FileNode current;
    /** A folder to list the next time the panel is shown, or null. */
    private String pendingPath;

    public InputField(String title) {
        super(title);
    }

    /**
     * Sets the file types (see Item.setTypeFilters) and builds the root from the last three
     * arguments, as FileNode.createRoot does. The host gets event 1200 with this browser.
     */
    public final void configure(String[] extensions, String[] hidden, boolean useFileConnection
                              , String resourceBase, FileNode[] roots) {
        setTypeFilters(extensions, hidden);
        // Browsing starts at the root, and root and current are the same node.
        current = root = FileNode.createRoot(useFileConnection, resourceBase, roots);
        // The event is queued, not dispatched, so the host handles it on its queue's thread after
        // configure returns.
        display.host.enqueue(1200, this, null);
    }

    /** Returns the folder listed. */
    public final FileNode getFolder() {
        return current;
    }

    /** Returns the type of the selected file: the index of its extension, or below 0. */
    public final int getActionType() {
        return getSelectedType();
    }

    /** Returns the name of the selected file. */
    public final String getCurrentName() {
        return getSelectedName();
    }

    /** Opens the selected file of the current folder. */
    public final DataReader openCurrent() {
        try {
            // The checked FileSystemException is rethrown unchecked, since this method declares
            // none.
            return current.openFile(getCurrentName());
        } catch (FileSystemException e) {
            throw DataReader.sneakyThrow(e);
        }
    }

    /** Lists the current folder again, read afresh; the root if it is gone. */
    public final void reset() {
        try {
            // The path is resolved and listed afresh. Any failure, a vanished folder included,
            // lists the root instead.
            open(root.resolveNode(current.getPath()));
        } catch (Exception e) {
            open(root);
        }
    }

    /** Returns the path of the current folder. */
    public final String getText() {
        return current.getPath();
    }

    /** Sets the folder (an absolute path) to list when the panel is next shown. */
    public final void setPendingPath(String path) {
        pendingPath = path;
    }

    /** Returns whether files of unknown type are listed. */
    public final boolean isEnabled() {
        return isShowOthers();
    }

    /** Sets whether files of unknown type are listed. */
    public final void setEnabled(boolean showAll) {
        setShowOthers(showAll);
    }

    /** Takes the current default soft-key labels and lists the folder if it is not listed yet. */
    public final void onShow() {
        super.onShow();
        setCommands(defaultLeftLabel, defaultRightLabel);
        if (pendingPath != null) {
            try {
                // If resolving fails, current stays as it was, but the pending path is still
                // dropped.
                current = root.resolveNode(pendingPath);
            } catch (Exception e) {
                // The folder is gone: the current one stays.
            }
            pendingPath = null;
            // Clearing the items makes the check below list the folder even if another listing was
            // shown.
            clearItems();
        }
        // An empty folder has no items, so it is listed again on every show.
        if (getItemCount() == 0) open(current);
    }

    /** Browses into folders and archives; returns true only for a file. */
    public final boolean handleKey(int key) {
        // Keys that do not confirm are passed back as not a file.
        if (!super.handleKey(key)) return false;
        final String name = getCurrentName(), lowerName = name.toLowerCase();
        // Types above -2 confirm the panel unless the name ends in .pak or the first gzip
        // extension. Types -2 and below are browsed into.
        if (getActionType() > -2 && !lowerName.endsWith(".pak")
            && !lowerName.endsWith(GzipFileNode.EXTENSIONS[0])) return true;
        try {
            open(current.getChild(name));
        } catch (Exception e) {
            // Reported as the host reports a failed event; the folder stays.
            display.host.enqueue(-1, e, null);
        }
        // This returns false after browsing into a folder, so the panel stays open.
        return false;
    }

    /** Makes the folder current and lists it, locked against the engine's painting. */
    private void open(FileNode folder) {
        // The folder is listed before taking the lock, so a slow read does not block painting. A
        // failing list leaves current unchanged.
        final String[] names = folder.list();
        // The folder and its items change together under the display's lock, so a paint never
        // shows one folder's items under another.
        synchronized (display) {
            current = folder;
            clearItems();
            addFiles(names);
        }
    }
}
