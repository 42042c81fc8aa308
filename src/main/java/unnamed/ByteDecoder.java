package unnamed;

import java.security.MessageDigest;

/**
 * The MD5 digest of a byte array: 16 bytes for any input, which makes a cipher key of a device
 * name and checks a resource's content against its stored hex text.
 */
public final class ByteDecoder {

    private final byte[] data;

    public ByteDecoder(byte[] data) {
        this.data = data;
    }

    /**
     * @return the 16-byte digest of the data
     */
    public byte[] decode() {
        try {
            // Any failure to get or run MD5 is rethrown unchecked, keeping only the exception's
            // text.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * @return the bytes as lower-case hex, two digits a byte
     */
    public static String toText(byte[] bytes) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Setting bit 8 makes three hex digits and dropping the first keeps the leading zero,
            // so 0x0A gives "0a", not "a".
            text.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        }
        return text.toString();
    }

}
