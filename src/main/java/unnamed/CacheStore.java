/*
 * Keeps per-game save-state slots as files in the resource store and shows them as a carousel of
 * dated thumbnails. Each file is named from the current file name, a fixed suffix string and the
 * slot number. writeState writes a header (key, timestamp, optional compressed screen thumbnail),
 * then the compressed data, the slot number and two names. readState checks the key, skips the
 * header and decompresses the data, while readSlot reads only the header to build a carousel item.
 * loadAll fills slots 0 to 2, refreshSlot replaces one item after a write or delete, and
 * savedIndex carries the selection across clears.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;

public final class CacheStore extends CarouselList
{
    /**
     * The file whose slots were last shown; when the current file differs, onShow resets the
     * selection to the first slot.
     */
    private String cacheOwner;
    /**
     * Selection kept while the item list is cleared, so that loadAll can restore it after
     * rebuilding.
     */
    private int savedIndex;
    
    protected CacheStore() {
        super(null);
    }
    
    public final void reload() {
        CacheStore.display.currentPanel.startSpin();
        this.loadAll();
        CacheStore.display.currentPanel.stopSpin();
    }
    
    /**
     * Returns null when the slot file does not exist or its key does not match, so callers must
     * treat null as an empty slot.
     */
    public final synchronized byte[] readState(final int cacheIndex) throws IOException {
        if (cacheIndex < 0 || cacheIndex > 3) {
            throw new IllegalArgumentException();
        }
        DataReader dataReader = null;
        byte[] bytes = null;
        try {
            // The spinner is started and stopped only when this panel is on screen, so a call from
            // elsewhere touches no UI.
            if (CacheStore.display.currentPanel == this) {
                this.startSpin();
            }
            FileNode fileNode;
            String s;
            if ((fileNode = BaseGame.getResourceStore()).hasChild(s = new StringBuffer().append(EmulatorCanvas.currentFile).append(Strings.getString(87)).append(cacheIndex).toString())) {
                dataReader = fileNode.openFile(s);
                if (this.isValid(dataReader)) {
                    this.skipHeader(dataReader);
                    // After skipHeader the reader sits on the little-endian length of the
                    // compressed save data, which writeState put right after the thumbnail.
                    final byte[] packed = new byte[dataReader.readUnsignedShortLE()];
                    dataReader.read(packed);
                    bytes = LzCodec.decompress(packed);
                }
            }
        }
        finally {
            // dataReader is still null when no file was opened; the resulting exception is
            // swallowed here along with any close failure.
            try {
                dataReader.close();
            }
            catch (Exception ex) {}
            if (CacheStore.display.currentPanel == this) {
                this.stopSpin();
            }
        }
        return bytes;
    }
    
    public final synchronized void writeState(final int cacheIndex, final byte[] data) throws IOException {
        if (cacheIndex < 0 || cacheIndex > 3 || data == null) {
            throw new IllegalArgumentException();
        }
        DataWriter dataWriter = null;
        try {
            if (CacheStore.display.currentPanel == this) {
                this.startSpin();
            }
            FileNode fileNode;
            dataWriter = (fileNode = BaseGame.getResourceStore()).openFileForWrite(new StringBuffer().append(EmulatorCanvas.currentFile).append(Strings.getString(87)).append(cacheIndex).toString());
            // Layout: two-byte key, little-endian timestamp, width byte, height byte, thumbnail
            // length and bytes, data length and bytes, slot byte, then two UTF strings. readSlot
            // and skipHeader depend on this order.
            dataWriter.writeShort(BaseGame.getStateKey());
            dataWriter.writeLongLE(System.currentTimeMillis());
            final Canvas viewport;
            if ((viewport = EmulatorCanvas.getViewport()) != null) {
                dataWriter.writeByte(viewport.width);
                dataWriter.writeByte(viewport.height);
                final byte[] thumbnail = LzCodec.compress(Canvas.toBytes(viewport.pixels, false));
                dataWriter.writeShortLE(thumbnail.length);
                dataWriter.write(thumbnail);
            }
            else {
                // Without a viewport this single short stands in for the width and height bytes as
                // two zeros, which readers take as "no thumbnail" and so do not expect a length
                // field.
                dataWriter.writeShortLE(0);
            }
            final byte[] packed = LzCodec.compress(data);
            dataWriter.writeShortLE(packed.length);
            dataWriter.write(packed);
            dataWriter.writeByte(cacheIndex);
            dataWriter.writeUTF(EmulatorCanvas.currentFile);
            dataWriter.writeUTF(EmulatorCanvas.loadingName);
            // Closed here, so a failure to store the last bytes reaches the caller; the close in
            // finally is for the error paths and does nothing after this one.
            dataWriter.close();
        }
        finally {
            try {
                dataWriter.close();
            }
            catch (Exception ex) {}
            // Runs in finally so the carousel item matches what is on disk even when the write
            // failed partway.
            this.refreshSlot(cacheIndex);
            if (CacheStore.display.currentPanel == this) {
                this.stopSpin();
            }
        }
    }
    
    /**
     * Deletes every slot file of every game, updating a progress display with the count found in a
     * first pass.
     */
    public final synchronized void purge() {
        FileNode fileNode;
        final String[] list = (fileNode = BaseGame.getResourceStore()).list();
        final String suffix;
        // The extra one allows exactly one character after the suffix, the slot digit; for example
        // a name made of a game name, the suffix and "2" ends at suffix index plus suffix length
        // plus one.
        final int suffixLength = (suffix = Strings.getString(87)).length() + 1;
        int total = 0;
        // first pass counts the slot files, second pass deletes them
        for (int pass = 0; pass < 2; ++pass) {
            int deleted = 0;
            for (int i = 0; i < list.length; ++i) {
                if (list[i].indexOf(suffix) >= 0 && list[i].indexOf(suffix) + suffixLength == list[i].length()) {
                    if (pass == 0) {
                        ++total;
                    }
                    else {
                        // Reports the running count against the total, so the third of five
                        // deletions shows 3 of 5.
                        CacheStore.display.setProgress(total, ++deleted);
                        try {
                            fileNode.deleteChild(list[i]);
                        } catch (FileSystemException e) {
                            throw DataReader.sneakyThrow(e);
                        }
                    }
                }
            }
        }
        CacheStore.display.currentPanel.hideProgress();
    }
    
    public final void onShow() {
        super.onShow();
        this.setCommands(CarouselList.defaultLeftLabel, CarouselList.defaultRightLabel);
        if (!EmulatorCanvas.currentFile.equals(this.cacheOwner)) {
            this.cacheOwner = EmulatorCanvas.currentFile;
            this.selectedIndex = 0;
            this.savedIndex = 0;
        }
    }
    
    public final void invalidateImages() {
        super.invalidateImages();
        this.savedIndex = this.selectedIndex;
        this.clearItems();
    }
    
    /**
     * Key code 8 deletes the selected slot's file and refreshes its item to the placeholder before
     * the key is passed on to the base handling.
     */
    public final boolean handleKey(final int keyCode) {
        if (keyCode == 8) {
            this.startSpin();
            try {
                BaseGame.getResourceStore().deleteChild(new StringBuffer().append(EmulatorCanvas.currentFile).append(Strings.getString(87)).append(this.selectedIndex).toString());
            } catch (FileSystemException e) {
                throw DataReader.sneakyThrow(e);
            }
            this.refreshSlot(this.selectedIndex);
            this.stopSpin();
        }
        return super.handleKey(keyCode);
    }
    
    /**
     * Reads only three slots, 0 to 2, and restores the selection saved before the clear, or the
     * one set by onShow or invalidateImages.
     */
    private void loadAll() {
        if (this.itemCount > 0) {
            this.savedIndex = this.selectedIndex;
            this.clearItems();
        }
        for (int i = 0; i < 3; ++i) {
            this.addItem(this.readSlot(i));
        }
        this.selectedIndex = this.savedIndex;
    }
    
    private void refreshSlot(final int slot) {
        this.items[slot] = this.readSlot(slot);
    }
    
    /**
     * Any failure, including a missing file, a wrong key or a zero-sized thumbnail, leaves the
     * localized placeholder label and a viewport-sized canvas filled with a table colour.
     */
    private Slot readSlot(final int slot) {
        DataReader dataReader = null;
        String s = Strings.getLocalizedString(4);
        Canvas canvas;
        try {
            try {
                dataReader = BaseGame.getResourceStore().openFile(new StringBuffer().append(EmulatorCanvas.currentFile).append(Strings.getString(87)).append(slot).toString());
                if (!this.isValid(dataReader)) {
                    throw new Exception();
                }
                // Date.toString gives "EEE MMM dd HH:mm:ss zzz yyyy"; characters 4 to 18 keep the
                // month, day and time, for example "Mar 05 14:22:07".
                s = new Date(dataReader.readLongLE()).toString().substring(4, 19);
                final int width = dataReader.readUnsignedByte();
                final int height = dataReader.readUnsignedByte();
                if (width == 0 || height == 0) {
                    throw new Exception();
                }
                final byte[] array = new byte[dataReader.readUnsignedShortLE()];
                dataReader.read(array);
                final byte[] pixels = LzCodec.decompress(array);
                canvas = new Canvas(Canvas.fromBytes(pixels, false), width, height);
            }
            catch (Exception ex) {
                final Canvas viewport;
                (canvas = new Canvas((viewport = EmulatorCanvas.getViewport()).width, viewport.height)).fill(ColorTable.colors[55]);
            }
        }
        finally {
            try {
                dataReader.close();
            }
            catch (Exception ex2) {}
        }
        return new Slot(s, canvas);
    }
    
    /**
     * Consumes the first two bytes, so every later read starts at the timestamp.
     */
    private final boolean isValid(final DataReader dataReader) {
        return BaseGame.matchesStateKey(dataReader.readCharBE(), true, true, true, false);
    }
    
    /**
     * Skips the eight-byte timestamp and, when present, the thumbnail, leaving the reader on the
     * save-data length.
     */
    private final void skipHeader(final DataReader dataReader) throws IOException {
        dataReader.skip(8L);
        final int width = dataReader.readUnsignedByte();
        final int height = dataReader.readUnsignedByte();
        // a thumbnail follows only when both dimensions are non-zero
        if (width != 0 && height != 0) {
            dataReader.skip(dataReader.readUnsignedShortLE());
        }
    }
}
