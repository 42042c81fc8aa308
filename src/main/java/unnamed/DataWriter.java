package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream class that provides several write methods and
 * keeps track of how many bytes have been written on it.
 *
 * Inspired on DataOutputStream but with important differences:
 *
 * DataOutputStream.writeShort (short) encodes values in big-endian format.
 * DataWriter also provides methods to write values in little-endian (or "LE")
 * format.
 */
public class DataWriter extends OutputStream {
    private OutputStream sink;
    private int count;

    public DataWriter(OutputStream stream) {
        sink = stream;
    }

    public DataWriter() {
        this(new ByteArrayOutputStream());
    }

    private void addCount (int n) {
        count += n;
        // The count saturates at Integer.MAX_VALUE instead of wrapping negative.
        if (count < 0) {
            count = Integer.MAX_VALUE;
        }
    }

    public synchronized void write(int byteVal) {
        try {
            sink.write(byteVal);
            addCount(1);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public synchronized void write(byte[] data, int off, int len) {
        try {
            sink.write(data, off, len);
            addCount(len);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void flush() throws IOException {
        sink.flush();
    }

    /**
     * Flush whatever is still not written on the stream, then close it.
     */
    public void close() {
        IOException flushError = null;
        try {
            flush();
        } catch (IOException e) {
            // A failing flush still lets the sink get closed, then it is thrown.
            flushError = e;
        }

        try {
            sink.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        if (flushError != null) {
            throw sneakyThrow(flushError);
        }
    }

    /**
     * Write all the bytes in the array to the stream and close it.
     */
    public final void writeAllAndClose(byte[] data) {
        write(data, 0, data.length);
        close();
    }

    public final void writeBoolean(boolean b) {
        try {
            sink.write(b ? 0x00000001 : 0x00000000);
            addCount(1);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final void writeByte(int v) {
        try {
            sink.write(v);
            addCount(1);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final void writeShortLE(int v) {
        try {
            sink.write((v >> 0) & 0x000000FF);
            // 0x1234 is written as 0x34 then 0x12; bits above 16 are dropped.
            sink.write((v >> 8) & 0x000000FF);
            addCount(2);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final void writeShort(int v) {
        try {
            sink.write((v >> 8) & 0x000000FF);
            sink.write((v >> 0) & 0x000000FF);
            addCount(2);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final void writeIntLE(int v) {
        try {
            sink.write((v >>  0) & 0x000000FF);
            sink.write((v >>  8) & 0x000000FF);
            sink.write((v >> 16) & 0x000000FF);
            // The unsigned shift makes no difference here, since the value is masked to 8 bits.
            sink.write((v >>> 24) & 0x000000FF);
            addCount(4);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final void writeLongLE(long v) throws IOException {
        byte[] longBytes = new byte[8];

        longBytes[0] = (byte) (v >> 0);
        longBytes[1] = (byte) (v >> 8);
        longBytes[2] = (byte) (v >> 16);
        longBytes[3] = (byte) (v >> 24);
        longBytes[4] = (byte) (v >> 32);
        longBytes[5] = (byte) (v >> 40);
        longBytes[6] = (byte) (v >> 48);
        longBytes[7] = (byte) (v >> 56);

        // Unlike the other writers, this one declares IOException instead of throwing it
        // unchecked.
        sink.write(longBytes, 0, 8);
        addCount(8);
    }

    public final void writeUTF(String str) {
        try {
            // Writes through this writer so the two-byte length and body are counted; strings over
            // 65535 encoded bytes throw.
            new DataOutputStream(this).writeUTF(str);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final byte[] toByteArray () {
        if (sink instanceof ByteArrayOutputStream) {
            return ((ByteArrayOutputStream) sink).toByteArray();
        } else {
            // Only writers created with the no-argument constructor can return their bytes.
            throw new ClassCastException();
        }
    }

    /**
     * Throws the given exception without requiring callers to declare it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
