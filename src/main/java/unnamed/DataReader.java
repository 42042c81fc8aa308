/*
 * Wraps an InputStream and decodes little-endian integers, a big-endian char, booleans,
 * modified-UTF strings and ASCII lines from it. IOException is rethrown unchecked through
 * sneakyThrow, so most methods declare nothing. The fixed-size reads take bytes straight from
 * source one at a time and throw EOFException when any byte is -1. readLongLE goes through the
 * looping read(byte[], int, int) instead. readUTF and readLine read through this object's own read
 * methods, so every decoder advances the same position in source.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Binary input stream, similar to dataInputStream, though with several small
 * differences.
 */
public class DataReader extends InputStream {
    private volatile InputStream source;

    public DataReader(InputStream stream) {
        source = stream;
    }

    public DataReader(byte[] data) {
        this(new ByteArrayInputStream(data));
    }

    public DataReader(String resource) {
        // "".getClass() is String.class, so a name without a leading "/" is looked up beside
        // java.lang.String. A missing resource leaves source null, and the first read then throws
        // NullPointerException.
        this("".getClass().getResourceAsStream(resource));
    }

    public int read() {
        try {
            return source.read();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public int read(byte[] data) {
        return read(data, 0, data.length);
    }

    /**
     * Reads up to len bytes from the stream, repeating the underlying reads
     * until len bytes have been read or the end of the stream is reached.
     *
     * Returns -1 only if the end of the stream is reached before the first
     * byte.
     */
    public int read(byte[] data, int off, int len) {
        // With len 0 nothing is read and 0 is returned. The first byte is read alone so that an
        // exhausted source yields -1. After that, a chunk read of -1 only ends the loop: len 10
        // with 6 bytes left returns 6, and the next call returns -1.
        try {
            if (len < 0) {
                throw new IndexOutOfBoundsException();
            }

            int count = 0;

            if (len > 0) {
                int singleRead = source.read();

                if (singleRead < 0) {
                    return -1;
                }

                data[off] = (byte) singleRead;

                int chunk;
                for (count = 1; count < len && (chunk = source.read(data, off + count, len - count)) >= 0; count += chunk) {
                    // Gives other threads a turn between chunk reads.
                    Thread.yield();
                }
            }

            return count;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public long skip(long numBytes) throws IOException {
        return source.skip(numBytes);
    }

    public int available() throws IOException {
        return source.available();
    }

    public void close() {
        try {
            source.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized void mark(int numBytes) {
        source.mark(numBytes);
    }

    public synchronized void reset() throws IOException {
        source.reset();
    }

    public boolean markSupported() {
        return source.markSupported();
    }

    public final int skipFully(int numBytes) throws IOException {
        // One skip call may skip fewer bytes than asked, so it is repeated. A skip of 0 or less
        // stops the loop: asking for 10 when 4 and then 0 are skipped returns 4. A numBytes of 0
        // or less returns 0 at once.
        int remaining = numBytes;

        while (remaining > 0) {
            int singleSkip = (int) source.skip(remaining);

            if (singleSkip <= 0) {
                break;
            } else {
                remaining -= singleSkip;
            }
        }

        return numBytes - remaining;
    }

    public final byte[] readAllBytes(int bufferSize) {
        try {
            // Reads in bufferSize chunks until read stops giving bytes, then closes this reader as
            // well, so no reads are possible afterwards. A bufferSize of 0 makes the first read
            // return 0 and yields an empty array.
            ByteArrayOutputStream accumulator = new ByteArrayOutputStream();
            byte[] tempBuffer = new byte[bufferSize];
            int len;
            while ((len = read(tempBuffer, 0, bufferSize)) > 0) {
                accumulator.write(tempBuffer, 0, len);
            }
            accumulator.close();
            close();
            return accumulator.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final boolean readBoolean() {
        try {
            int singleRead = source.read();
            if (singleRead < 0) {
                throw new EOFException();
            } else {
                // Any nonzero byte reads as true.
                return (singleRead != 0x00000000);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final byte readByte() {
        try {
            int singleRead = source.read();

            if (singleRead < 0) {
                throw new EOFException();
            } else {
                return (byte) singleRead;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final int readUnsignedByte() throws IOException {
        int singleRead = source.read();

        if (singleRead < 0) {
            throw new EOFException();
        } else {
            return singleRead;
        }
    }

    public final short readShortLE() {
        try {
            int firstByte = source.read();
            int secondByte = source.read();

            // read returns -1 only at the end and 0 to 255 otherwise, so the OR is negative
            // exactly when a byte was missing. Both bytes are consumed before the check.
            if ((firstByte | secondByte) < 0) {
                throw new EOFException();
            } else {
                // Low byte first: bytes 0x34, 0x12 give 0x1234. Bytes 0xFF, 0xFF give 65535, which
                // the short cast turns into -1, while readUnsignedShortLE returns 65535.
                return (short)
                       ((firstByte << 0) +
                       (secondByte << 8));
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final int readUnsignedShortLE() {
        try {
            int firstByte = source.read();
            int secondByte = source.read();

            if ((firstByte | secondByte) < 0) {
                throw new EOFException();
            } else {
                return (firstByte << 0) +
                       (secondByte << 8);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final char readCharBE() {
        try {
            int firstByte = source.read();
            int secondByte = source.read();

            if ((firstByte | secondByte) < 0) {
                throw new EOFException();
            } else {
                // Big-endian, unlike the other multi-byte reads: bytes 0x00, 0x41 give 'A'.
                return (char)
                       ((firstByte << 8) +
                       (secondByte << 0));
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final int readIntLE() {
        try {
            int firstByte = source.read();
            int secondByte = source.read();
            int thirdByte = source.read();
            int fourthByte = source.read();

            if ((firstByte |
                    secondByte |
                    thirdByte |
                    fourthByte) < 0) {
                throw new EOFException();
            }

            // Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678. A fourth byte of 0x80 or more lands in
            // the sign bit and makes the result negative. The shifted parts never overlap, so +
            // works as OR.
            return (firstByte <<  0) +
                   (secondByte <<  8) +
                   (thirdByte  << 16) +
                   (fourthByte << 24);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final long readLongLE() {
        byte[] longBytes = new byte[8];
        read(longBytes, 0, 8);
        // Each byte is masked with 0xFF after widening to long; without the mask a byte such as
        // 0x80 would sign-extend and set all higher bits.
        return (((long) longBytes[0] & 0xFF) <<  0) +
               (((long) longBytes[1] & 0xFF) <<  8) +
               (((long) longBytes[2] & 0xFF) << 16) +
               (((long) longBytes[3] & 0xFF) << 24) +
               (((long) longBytes[4] & 0xFF) << 32) +
               (((long) longBytes[5] & 0xFF) << 40) +
               (((long) longBytes[6] & 0xFF) << 48) +
               (((long) longBytes[7] & 0xFF) << 56);
    }

    public final String readUTF() {
        try {
            // DataInputStream.readUTF expects a big-endian 2-byte length followed by modified
            // UTF-8. Wrapping this reader makes those bytes come through read(), so source
            // advances by the string's size.
            return new DataInputStream(this).readUTF();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final String readLine() {
        StringBuffer line = new StringBuffer();
        int c;
        for (;;) {
            c = read();
            // A CR or LF ends a line only once it has content, so leading and blank line breaks
            // are skipped. For "\r\nab\r\n" the first call returns "ab"; the next call finds only
            // "\n" and returns null at the end.
            if (line.length() > 0 && (c < 0 || c == 0x0000000A || c == 0x0000000D)) {
                break;
            } else if (c < 0) {
                return null;
            }
            // Only printable ASCII is kept; tabs, other control bytes and bytes of 128 or more are
            // dropped.
            if (c >= 32 && c < 128) {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * Throws the given exception without requiring callers to declare it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Generics are erased, so the cast is not checked and the checked exception propagates
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) t;
    }
}
