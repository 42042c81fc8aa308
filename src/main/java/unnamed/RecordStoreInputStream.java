/*
 * Streams a file's contents by reading the records of its record store in ID order, holding one
 * record in buffer at a time. The store comes from the node through getStore and is released with
 * RecordStoreFileSystem.closeStore on close. A null buffer means the end was reached or the stream
 * was closed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreInputStream extends InputStream {
    private RecordStore store;
    private int recordIndex;
    private byte[] buffer;
    private int bufferPos;

    public RecordStoreInputStream (RecordStoreFileSystem node) {
        // The stream takes the node's open store and closes it itself, so the node can open
        // another file meanwhile.
        store = RecordStoreFileSystem.getStore(node);

        try {
            // Treats the records as numbered consecutively up to getNextRecordID() - 1: a next ID
            // of 4 with 3 records starts at 1. An empty store starts at the next ID, whose lookup
            // fails, so reads return -1.
            recordIndex =
                (store.getNextRecordID()) -
                store.getNumRecords();
            loadNextRecord();
        } catch (RecordStoreException e) {
            throw sneakyThrow(new IOException(e.getMessage()));
        }
    }

    private void loadNextRecord() {
        try {
            buffer = store.getRecord(recordIndex++);
            bufferPos = 0;
        } catch (InvalidRecordIDException e) {
            // An ID past the last record ends the stream, and recordIndex has still advanced.
            buffer = null;
        } catch (Exception e) {
            throw sneakyThrow(new IOException(e.getMessage()));
        }
    }

    public final int available() {
        try {
            int nextRecordID = store.getNextRecordID();
            // Past the last record, recordIndex is one beyond the next ID; no records are left.
            int availableRecords = Math.max(0, nextRecordID - recordIndex);
            // << 13 counts each remaining record as 8192 bytes, the buffer size
            // RecordStoreOutputStream fills per record.
            return (availableRecords << 13) + store.getRecordSize(nextRecordID - 1) - bufferPos;
        } catch (Exception e) {
            throw sneakyThrow(new IOException(e.getMessage()));
        }
    }

    public final int read() {
        if (buffer != null) {
            if (bufferPos == buffer.length) {
                loadNextRecord();
            }

            if (buffer != null) {
                // Masked to 0 to 255 so that a byte such as 0xFF is not mistaken for the end value
                // -1.
                return buffer[bufferPos++] & 0xFF;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public final int read(byte[] data, int off, int len) {
        if (data == null) {
            throw new NullPointerException();
        } else {
            if (off < 0 || len < 0 || len > data.length - off) {
                throw new IndexOutOfBoundsException();
            }

            int count = 0;

            if (len > 0) {
                int singleRead = read();

                if (singleRead < 0) {
                    return -1;
                }

                data[off] = (byte) singleRead;
                count = 1;
                for (; count < len; count++) {
                    // Copies straight from buffer and moves into the next record when one is used
                    // up. At the end it returns the count so far, for example 3 for len 10 with 3
                    // bytes left.
                    if (buffer != null && bufferPos == buffer.length) {
                        loadNextRecord();
                    }

                    if (buffer == null) {
                        break;
                    }

                    data[off + count] = buffer[bufferPos++];
                }
            }

            return count;
        }
    }

    public final void close() {
        try {
            // A second close does nothing.
            if (store != null) RecordStoreFileSystem.closeStore(store);
            store = null;
        } catch (RecordStoreException e) {
            throw sneakyThrow(new IOException(e.getMessage()));
        }
        buffer = null;
    }

    /**
     * Throws the given exception without requiring callers to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
