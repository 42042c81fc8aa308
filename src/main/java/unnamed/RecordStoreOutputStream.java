package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreOutputStream extends OutputStream {
    private byte[] buffer;
    private int count;
    private RecordStore store;

    public RecordStoreOutputStream (RecordStoreFileSystem node) {
        // The stream takes the node's open store and closes it itself, so the node can open
        // another file meanwhile.
        store = RecordStoreFileSystem.getStore(node);

        try {
            // Delete previous records.
            int numRecords = store.getNumRecords();
            // Relies on the records being numbered consecutively, as the stream writes them, to
            // find the first ID.
            int start = store.getNextRecordID() - numRecords;

            for (int i = 0; i < numRecords; i++) {
                // Truncates the file as soon as the stream is opened, before any byte is written.
                store.deleteRecord(start + i);
            }

            // Each flush stores at most 8192 bytes as one record; the input stream's available()
            // assumes this size.
            buffer = new byte[8192];
        } catch (Exception e) {
            throw sneakyThrow(new IOException(e.getMessage()));
        }
    }

    public final void write(int b) {
        if (count == buffer.length) {
            flush();
        }
        buffer[count++] = (byte)b;
    }

    public final void write(byte[] data, int off, int len) {
        if (data == null) {
            throw new NullPointerException();
        } else {
            // The sum check off + len < 0 catches int overflow for large off and len.
            if (off < 0 || off > data.length || len < 0 || off + len > data.length || off + len < 0) {
                throw new IndexOutOfBoundsException();
            }

            for (int i = 0; i < len; i++) {
                if (count == buffer.length) {
                    flush();
                }

                buffer[count++] = data[off + i];
            }
        }
    }

    public final void flush() {
        try {
            if (count > 0) {
                // Every flush with pending data appends a record, so explicit flushes produce
                // records shorter than 8192 bytes.
                store.addRecord(buffer, 0, count);
                count = 0;
            }
        } catch (RecordStoreException e) {
            throw sneakyThrow(new IOException(e.getMessage()));
        }
    }

    public final void close() {
        try {
            // Pending bytes must be flushed before the store is released, or they are lost. A
            // failed flush still releases it.
            flush();
        } finally {
            try {
                // A second close does nothing.
                if (store != null) RecordStoreFileSystem.closeStore(store);
                store = null;
            } catch (RecordStoreException e) {
                throw sneakyThrow(new IOException(e.getMessage()));
            }
            buffer = null;
        }
    }

    /**
     * Throws the given exception without requiring callers to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
