/*
 * Maps a directory tree onto MIDP record stores, one store per file or directory, each named by
 * hashing its path below the root prefix. Each operation first picks a target with setReadTarget
 * or setWriteTarget, which fill the shared fields storePrefix, entryName, recordName and
 * writeMode. It then opens that store on demand and usually ends with resetState, which clears the
 * target and closes the store; the entry methods are synchronized because of this shared state. A
 * directory keeps its child names, serialized and passed through the static cipher, in record 1,
 * and createChild and removeEntry keep the parent's list in step through updateIndex. openStore
 * and closeStore count opens per RecordStore object, and a stream takes over an open store through
 * getStore.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Writable file system backed by MIDP record stores.
 *
 * Every file and directory corresponds with a record store whose name is a
 * hash of its full path below "rms_file_system_root/". A file's contents are
 * stored in the records of its record store; a directory's record store holds
 * the encrypted list of its children in record 1.
 */
public final class RecordStoreFileSystem extends FileNode {
    /**
     * Store of the current target, opened on demand. It is null when no store is open or after a
     * stream has taken it through getStore.
     */
    private RecordStore store;
    /**
     * The current target: recordName is the hashed store name, storePrefix is the parent directory
     * path starting with the root prefix, and entryName is the last path part. resetState clears
     * all three.
     */
    private String recordName, storePrefix, entryName;
    /**
     * Set by the last set*Target call and used as the writable flag when the store is opened.
     */
    private boolean writeMode;

    /**
     * Static, so setKey replaces it for every node at once.
     */
    private static KeyCipher cipher;

    public static final void setKey (byte[] key) {
        cipher = new KeyCipher(key);
    }

    static {
        // Gives cipher a default key so directory lists can be read before setKey is ever called.
        setKey("rms_file_system_root/".getBytes());
    }

    public RecordStoreFileSystem() {
        super(null, "Storage");
    }

    private RecordStoreFileSystem (FileNode parent, String name) throws FileSystemException {
        super(parent, name);

        try {
            // Creates the root directory store on first use, so the top-level listing finds record
            // 1.
            ensureRootStore();
            setReadTarget(getRelativePath());

            Vector children = readNames();

            for (int i = 0; i < children.size(); i++) {
                addChild((String) children.elementAt(i));
            }

            // The names are now copied into the children, so the store is closed right away.
            resetState();
        } catch (Exception e) {
            throw new FileSystemException(e, FileSystemException.E_OPEN_CHILD);
        }
    }

    private String getRelativePath() {
        String p = getPath();
        // Skips "Storage" and the one separator character after it, so a path such as
        // "x/Storage/docs/" gives "docs/".
        int absPathStart = (p.indexOf("Storage") + "Storage".length()) + 1;
        return p.substring(absPathStart, p.length());
    }

    protected final FileNode resolveChild(FileNode parent, String name) throws FileSystemException {
        // Only directories get nodes here: "Storage" directly under a FileSystemRoot, or a name
        // ending in "/" below this file system. Other names give null.
        if (parent instanceof FileSystemRoot && name.equals("Storage")) {
            return new RecordStoreFileSystem(parent, name);
        } else {
            if (parent instanceof RecordStoreFileSystem && name.endsWith("/")) {
                return new RecordStoreFileSystem(parent, name);
            } else {
                return null;
            }
        }
    }

    protected final String getName() {
        // Only the top node adds "/", since "Storage" has none; subdirectory names already end
        // with it.
        if (parent instanceof FileSystemRoot) {
            return name + "/";
        } else {
            return name;
        }
    }

    protected final synchronized void createChild(String name) {
        try {
            setWriteTarget(getRelativePath() + name);

            // An existing store is left untouched, so creating the same child twice changes
            // nothing.
            if (!recordStoreExists(recordName)) {
                // updateIndex opens the parent's store without creating it, so the parent
                // directory must already exist.
                updateIndex(false);

                store = openStore(recordName, true, true);

                // A new directory gets an empty record 1, which getRecord returns as null and
                // deserializeNames reads as an empty list.
                if (isDirectory()) {
                    store.addRecord(new byte[0], 0, 0);
                }
            }

            resetState();
        } catch (Exception e) {
            throw sneakyThrow(new FileSystemException(e, FileSystemException.E_CREATE_CHILD));
        }
    }

    protected final synchronized void removeEntry(String entry) {
        try {
            setWriteTarget(getRelativePath() + entry);

            if (recordStoreExists(recordName)) {
                // MIDP refuses to delete a store that is still open, so it is closed first.
                closeRecordStore();
                RecordStore.deleteRecordStore(recordName);
                updateIndex(true);
            }

            resetState();
        } catch (Exception e) {
            throw sneakyThrow(new FileSystemException(e, FileSystemException.E_DELETE_CHILD));
        }
    }

    protected final synchronized InputStream openStream(String entry) throws FileSystemException {
        try {
            setReadTarget(getRelativePath() + entry);

            if (isDirectory()) {
                // Can open only files, not directories.
                throw new FileSystemException();
            }

            openStoreIfNeeded();
            // The stream takes this node's open store and closes it on close.
            return new RecordStoreInputStream(this);
        } catch (Exception e) {
            throw new FileSystemException(e, FileSystemException.E_OPEN_STREAM);
        }
    }

    protected final synchronized OutputStream openStreamForWrite(String child) throws FileSystemException {
        try {
            setWriteTarget(getRelativePath() + child);

            if (isDirectory()) {
                // Can open only files, not directories.
                throw new FileSystemException();
            }

            // The store is opened writable but not created, so a file that createChild never made
            // fails here and is reported as E_OPEN_STREAM_WRITE.
            openStoreIfNeeded();
            return new RecordStoreOutputStream(this);
        } catch (Exception e) {
            throw new FileSystemException(e, FileSystemException.E_OPEN_STREAM_WRITE);
        }
    }

    protected final synchronized long getLastModified(String entry) {
        try {
            setReadTarget(getRelativePath() + entry);
            openStoreIfNeeded();
            // The date is read while the store is open, since resetState closes it next.
            long date = store.getLastModified();
            resetState();
            return date;
        } catch (Exception e) {
            throw sneakyThrow(new FileSystemException(e, FileSystemException.E_UNKNOWN_LAST_MODIFIED));
        }
    }

    private void ensureRootStore() throws RecordStoreException {
        // Hashes the bare root prefix, the same name updateIndex opens when getParentDir returns
        // only the root prefix.
        String rootRecordName = hashName("rms_file_system_root/");

        if (!recordStoreExists(rootRecordName)) {
            RecordStore newRMS = openStore(rootRecordName, true, true);
            newRMS.addRecord(new byte[0], 0, 0);
            closeStore(newRMS);
        }
    }

    /**
     * Selects the given entry for reading.
     */
    private void setReadTarget(String entry) {
        storePrefix = getParentDir(entry);
        entryName = getEntryName(entry);
        // The hash is at most 8 hex digits, which keeps every store name within MIDP's
        // 32-character limit whatever the path length.
        recordName = hashName(storePrefix + entryName);
        writeMode = false;
    }

    private void setWriteTarget(String entry) {
        storePrefix = getParentDir(entry);
        entryName = getEntryName(entry);
        recordName = hashName(storePrefix + entryName);
        writeMode = true;
    }

    private Vector readNames() throws FileSystemException, RecordStoreException {
        if (!isDirectory()) {
            throw new FileSystemException();
        }

        openStoreIfNeeded();
        byte[] recordData = store.getRecord(1);
        return deserializeNames(recordData);
    }

    private void resetState() {
        try {
            recordName = null;
            storePrefix = null;
            entryName = null;
            closeRecordStore();
        } catch (RecordStoreException e) {
            throw sneakyThrow(new IOException(e.getMessage()));
        }
    }

    private String hashName(String str) {
        int accum = 0xA55AA55A;
        for (int i = 0; i < str.length(); i++) {
            // Each character is XORed in and then mixed with the inverted value shifted left by 3.
            // The value is then shifted left by 4 until its top four bits are nonzero, at most 8
            // times, so a zero accumulator stays zero.
            accum ^= str.charAt(i);
            accum ^= ~(accum << 3);

            int shifts = 8;
            while ((accum & 0xF0000000) == 0 && shifts > 0) {
                accum = accum << 4;
                shifts -= 1;
            }
        }
        return Integer.toHexString(accum);
    }

    private String getParentDir(String entry) {
        int lastSlash = lastSlashIndex(entry);
        if (lastSlash < 0) {
            return "rms_file_system_root/";
        } else {
            // Keeps everything up to the last slash, with the slash, behind the root prefix, so
            // storePrefix + entryName rebuilds the full path.
            return "rms_file_system_root/" + entry.substring(0, lastSlash + 1);
        }
    }

    private String getEntryName(String entry) {
        int lastSlash = lastSlashIndex(entry);
        if (lastSlash < 0) {
            return entry;
        } else {
            return entry.substring(lastSlash + 1, entry.length());
        }
    }

    private boolean recordStoreExists(String rmsName) {
        // listRecordStores returns null when the suite owns no stores, which counts as not found.
        String[] stores = RecordStore.listRecordStores();

        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                if (stores[i].equals(rmsName)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isDirectory() {
        // A target is a directory exactly when its path ends with "/", matching how resolveChild
        // names directory nodes.
        return (storePrefix + entryName).endsWith("/");
    }

    private void openStoreIfNeeded() throws RecordStoreException {
        if (store == null) {
            // Never creates a store, so a missing target fails here; a store that is already open
            // is reused.
            store = openStore(recordName, false, writeMode);
        }
    }

    private void closeRecordStore() throws RecordStoreException {
        if (store != null) {
            closeStore(store);
        }

        store = null;
    }

    private byte[] serializeNames(Vector names) {
        DataWriter writer = new DataWriter();
        // The count is written as 16-bit little-endian, then each name as modified UTF.
        // deserializeNames reads the same layout after reversing the cipher with false, so both
        // methods must change together.
        writer.writeShortLE(names.size());

        for (int i = 0; i < names.size(); i++) {
            writer.writeUTF((String) names.elementAt(i));
        }

        writer.close();
        return cipher.crypt(writer.toByteArray(), true);
    }

    private Vector deserializeNames(byte[] recordData) {
        Vector names = new Vector();

        // An empty record 1, as written by createChild or ensureRootStore, comes back as null and
        // means no children.
        if (recordData == null) {
            return names;
        }

        DataReader reader = new DataReader(cipher.crypt(recordData, false));
        int len = reader.readUnsignedShortLE();

        for (int i = 0; i < len; i++) {
            names.addElement(reader.readUTF());
        }

        return names;
    }

    private void updateIndex(boolean remove) throws RecordStoreException {
        // The parent directory's store is named by hashing storePrefix alone, the parent's full
        // path with its trailing slash.
        RecordStore index = openStore(hashName(storePrefix), false, true);
        try {
            byte[] namePack = index.getRecord(1);
            Vector nameVector = deserializeNames(namePack);

            if (remove) {
                // removeElement drops only the first equal name. addElement does not check for
                // duplicates; createChild adds a name only for a new store.
                nameVector.removeElement(entryName);
            } else {
                nameVector.addElement(entryName);
            }

            byte[] newRecord = serializeNames(nameVector);
            index.setRecord(1, newRecord, 0, newRecord.length);
        } finally {
            // The index is closed when reading or writing record 1 fails, too.
            closeStore(index);
        }
    }

    /**
     * How often each store is open now: MicroEmulator closes a store at its first
     * closeRecordStore, where MIDP counts the opens, so a stream still reading it would fail.
     */
    private static final Hashtable openCounts = new Hashtable();

    private static RecordStore openStore(String name, boolean create, boolean writable) throws RecordStoreException {
        final RecordStore store = RecordStore.openRecordStore(name, create, 0, writable);
        synchronized (openCounts) {
            // Keyed by the RecordStore object, so opens that return the same object share one
            // count.
            final Integer count = (Integer) openCounts.get(store);
            openCounts.put(store, new Integer(count == null ? 1 : count.intValue() + 1));
        }
        return store;
    }

    /**
     * Closes a store once it is closed as often as it was opened.
     */
    static void closeStore(RecordStore store) throws RecordStoreException {
        synchronized (openCounts) {
            // A store opened twice is closed by its second closeStore: the first call only lowers
            // the count to 1, and the second removes the entry and closes the store.
            final int count = ((Integer) openCounts.get(store)).intValue() - 1;
            if (count > 0) {
                openCounts.put(store, new Integer(count));
                return;
            }
            openCounts.remove(store);
        }
        store.closeRecordStore();
    }

    /**
     * Hands the open store to a stream, which closes it; the node forgets it.
     */
    static RecordStore getStore(RecordStoreFileSystem object) {
        final RecordStore store = object.store;
        // Clearing the field keeps resetState from closing a store the stream still uses.
        object.store = null;
        return store;
    }

    /**
     * Throws the given exception without requiring callers to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
