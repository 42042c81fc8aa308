package unnamed;

/**
 * Simple LZ-77 variant compression codec for in-memory
 * data. Uses a 4096-entry hash table of 3-byte keys,
 * and a 32-bit flag word per group of literals and matches.
 *
 * <p>Design goals: simple to implement, fast to decode
 * (no Huffman, no range coder).</p>
 */
public final class LzCodec {

  // not read anywhere in this class
  private int literalBits      = 1;
  private int dictSizeOffset   = 0;
  private int lastLiteral      = 0;
  private int stepCount        = 1;
  private int windowBits       = 4;
  private int blockSize        = 1;

  /**
   * Returns the header size for a compressed payload.
   * Bit 2 of the type byte selects the 9-byte header with
   * 32-bit lengths; otherwise the header is 3 bytes.
   * @param data compressed byte array
   * @return header size (3 or 9)
   */
  private static int headerSize(byte[] data) {
    // Mask 2 selects the 9-byte header: type byte, 32-bit total size at 1, 32-bit decoded length
    // at 5.
    if ((data[0] & 2) == 2) {
      return 9;
    } else {
      return 3;
    }
  }

  /**
   * Returns the size of the decompressed data stored in the header.
   *
   * @param data compressed byte array
   * @return the size of decompressed data
   */
  private static long decodedLength(byte[] data) {
    if (headerSize(data) == 9) {
      return readLittleEndian(data, 5, 4);
    }
    // The 3-byte header holds the length in a single byte at offset 2, so at most 255.
    return readLittleEndian(data, 2, 1);
  }

  /**
   * Compresses src data and prepends a header
   *
   * @param data source data
   * @return compress data
   * @throws OutOfMemoryError if OOM
   */
  public static byte[] compress(byte[] data) {
    int i = 9;
    int x = 13;// output position: 9-byte header plus the first flag word
    int cflags = 9;// position of the current flag word
    // encoded data, compressed
    byte[] rv = new byte[data.length + 400];

    final int MAX_BUFFER_LOOK = (1 << 12) - 1;
    // hash table: last key and last position per hash
    int[] seq = new int[MAX_BUFFER_LOOK + 1];
    int[] seq_id = new int[MAX_BUFFER_LOOK + 1];
    byte[] seq_done = new byte[MAX_BUFFER_LOOK + 1];
    //position to loop thru uncompress data
    int pos = 0;
    // next three input bytes
    int key = 0;
    // Last position searched for matches; it leaves room to read ahead of pos. For a 100-byte
    // input lmax ends at 89.
    int lmax = data.length - 6 - 4;
    int lo_check = 1;
    int ahead = 0;
    // Sentinel bit: each token shifts it right, shifting in 1 for a match and 0 for a literal.
    // When it reaches bit 0, 31 flags are held.
    long bits = 0x80000000L;
    int icode, matchLength, head, tpos, match;
    boolean shortMatch;
    // Empty input returns an empty array with no header.
    if (data.length == 0) {//empty
      return new byte[0];
    } else {
      lmax -= lo_check;
    }
    if (lmax >= 0) {
      key = (int) readLittleEndian(data, 0, 3);
    }
    while (pos <= lmax) {
      shortMatch = false;
      if ((bits & 1) == 1) { // flag word is full
        // Past three quarters of the input, if output exceeds pos - pos/32, the input is stored
        // raw. For example, at pos 800 this happens if x > 775.
        if ((pos > 3 * (data.length >> 2))
          && ((x > pos - (pos >> 5)))) {
          // compression does not pay off: store the data uncompressed
          byte[] stored = new byte[data.length + 9];
          // Type 2 has the 9-byte header and clear mask 1, which decompress copies out unchanged.
          stored[0] = 2;
          writeLittleEndian(stored, 1, data.length + 9, 4);
          writeLittleEndian(stored, 5, data.length, 4);
          System.arraycopy(data, 0, stored, 9, data.length);
          return stored;
        }
        //write flags
        writeLittleEndian(rv, cflags, (bits >>> 1) | 0x80000000L, 4);
        cflags = x;//adds to flag location sequence
        x += 4;//incr more into array to process compressed bytes
        bits = 0x80000000L;
      }
      // 12-bit hash of the 3-byte key: key ^ (key >>> 12), masked to 0..4095.
      head = (key >>> 12) ^ key;
      head &= 0xfff;
      // get the previous position and key for this hash
      tpos = seq_id[head];
      match = seq[head] ^ key;
      // store the current key and position
      seq[head] = key;
      seq_id[head] = pos;
      // A match needs the same 3 bytes in the slot, a slot marked by the literal path, and a
      // distance over 2 or a 6-byte run for distance 1.
      if ((match == 0) && (seq_done[head] != 0)
              && ((pos - tpos > 2)
              || ((pos == tpos + 1) && (ahead >= 3)
              && (pos > 3)
              && (data[pos] == data[pos - 3])
              && (data[pos] == data[pos - 2])
              && (data[pos] == data[pos - 1])
              && (data[pos] == data[pos + 1])
              && (data[pos] == data[pos + 2])))) {
        bits = bits >>> 1 | 0x80000000L;
        if (data[tpos + 3] != data[pos + 3]) {
          // A 3-byte match: the token is head in bits 4..15 and length - 2 = 1 in the low nibble.
          match = (head << 4) | (3 - 2);
          rv[x] = (byte) (match);
          rv[x + 1] = (byte) (match >>> 8);
          pos += 3;
          x += 2;
          shortMatch = true;
        }
        int look_max = data.length - 4 - pos + 1 - lo_check;
        if (!shortMatch) {
          if (look_max > 255) {
            look_max = 255;
          }
          matchLength = pos;
          pos += 4;
          if (data[tpos + pos - matchLength] == data[pos]) {
            pos += 1;
            if (data[tpos + pos - matchLength] == data[pos]) {
              pos += 1;
              while (data[tpos + pos - matchLength] == data[pos]
                      && pos - matchLength < look_max) {
                pos += 1;
              }
            }
          }
          matchLength = pos - matchLength;
          icode = (head << 4);
          // Lengths 4..17 fit the nibble as 2..15. Longer ones store nibble 0 and the length (at
          // most 255) in a third byte.
          if (matchLength < 18) {
            icode |= (matchLength - 2);
            rv[x] = (byte) (icode);
            rv[x + lo_check] = (byte) (icode >>> 8);
            x += 2;
          } else {
            icode |= (matchLength << 16);
            writeLittleEndian(rv, x, icode, 3);
            x += 3;
          }
        }
        ahead = 0;
        key = (int) readLittleEndian(data, pos, 3);
      } else {
        ahead += 1;
        seq_done[head] = 1;
        rv[x] = data[pos];
        bits >>>= 1;
        pos += 1;
        x += 1;
        key = (key >>> 8) & 0xffff | ((data[pos + 2] & 0xff) << 16);
      }
    }
    // Input after lmax is always stored as literals.
    while (pos <= data.length - 1) {
      if ((bits & 1) == 1) {
        writeLittleEndian(rv, cflags, (bits >>> 1) | 0x80000000L, 4);
        cflags = x;//adds to flag location sequence
        x += 4;//incr more into array to process compressed bytes
        bits = 0x80000000L;
      }
      rv[x] = data[pos];
      pos += 1;
      x += 1;
      bits >>>= 1;
    }
    // Shifts the sentinel down to bit 0, so the last flag word has the same layout as full ones.
    while ((bits & 1) != 1) {
      bits >>>= 1;
    }
    writeLittleEndian(rv, cflags, (bits >>> 1) | 0x80000000L, 4);
    // Type 3: compressed (mask 1) with the 9-byte header (mask 2).
    rv[0] = 3;
    // Total output size, header included.
    writeLittleEndian(rv, 1, x, 4);
    //only comp uncomp length 32bit int for type1
    writeLittleEndian(rv, 5, data.length, 4);
    //return cropped data
    i = x;
    byte out[] = new byte[i];

    System.arraycopy(rv, 0, out, 0, i);
    return out;
  }

  /**
   * Reads an unsigned little-endian value
   *
   * @param x source array
   * @param pos position in source array
   * @param size size of element in bytes (1 to 4)
   * @return the value, or 0 for other sizes
   */
  private static long readLittleEndian(byte[] x, int pos, int size) {
    long rv = 0;
    switch (size) {
      case 4: {
        rv |= (((long) x[pos]) & 255);
        rv |= (((long) x[pos + 1]) & 255) << 8;
        rv |= (((long) x[pos + 2]) & 255) << 16;
        rv |= (((long) x[pos + 3]) & 255) << 24;
        break;
      }
      case 3: {
        rv |= (((long) x[pos]) & 255);
        rv |= (((long) x[pos + 1]) & 255) << 8;
        rv |= (((long) x[pos + 2]) & 255) << 16;
        break;
      }
      case 2: {
        rv |= (((long) x[pos]) & 255);
        rv |= (((long) x[pos + 1]) & 255) << 8;
        break;
      }
      case 1: {
        rv |= (((long) x[pos]) & 255);
        break;
      }
    }
    return rv;
  }

  /**
   * Writes a value in little-endian order
   *
   * @param buf target array
   * @param pos position in target array
   * @param data source long
   * @param size size of element in bytes (2 to 4)
   */
  private static void writeLittleEndian(byte[] buf, int pos, long data, int size) {
    switch (size) {
      case 4: {
        buf[pos] = (byte) (data);
        buf[pos + 1] = (byte) (data >>> 8);
        buf[pos + 2] = (byte) (data >>> 16);
        buf[pos + 3] = (byte) (data >>> 24);
        break;
      }
      case 3: {
        buf[pos] = (byte) (data);
        buf[pos + 1] = (byte) (data >>> 8);
        buf[pos + 2] = (byte) (data >>> 16);
        break;
      }
      case 2: {
        buf[pos] = (byte) (data);
        buf[pos + 1] = (byte) (data >>> 8);
        break;
      }
    }
  }

  /**
   * Decompresses src data
   *
   * @param data source data
   * @return decompressed data
   * @throws OutOfMemoryError if OOM
   */
  public static byte[] decompress(byte[] data) {
    int x = 0;// current position in source
    //current position in destination
    int i = 0;
    //destination
    // An empty array, as compress gives for empty input, holds no header and decodes to empty data.
    if (data.length == 0) {
      return new byte[0];
    }
    int len = (int) decodedLength(data);

    x = headerSize(data);
    // flag bits of the current group
    long bits = 1;
    byte[] rv = new byte[len];
    final int MAX_BUFFER_LOOK = (1 << 12) - 1;
    int[] seq = new int[MAX_BUFFER_LOOK + 1];
    byte[] seq_id = new byte[MAX_BUFFER_LOOK + 1];
    int key = 0;
    // len - 11 matches the encoder's lmax; from here on only literals follow.
    int lmax = len;
    int lo_check = 1;
    lmax -= 6;
    lmax -= 4;
    lmax -= lo_check;
    int head, match, mend;
    int hashedPos = -1;
    //quickly check for not compressed
    if ((data[0] & 1) != 1) {
      rv = new byte[len];
      System.arraycopy(data, headerSize(data), rv, 0, len);
      return rv;
    }
    while (true) {
      if (bits == lo_check) {
        bits = readLittleEndian(data, x, 4);
        x += 4;
        //read 1st 3 bytes of next sequence
        if (i <= lmax) {
          key = (int) (readLittleEndian(data, x, 3) & 0xffffff);
        }
      }
      if ((bits & 1) == 1) {
        bits >>>= 1;
        // The token carries no offset; it comes from seq, which the loops below fill from bytes
        // already decoded.
        head = key >>> 4;
        head &= 0xfff;
        // offset of the earlier copy
        match = seq[head];
        mend = key & 0xf;
        if (mend != 0) {
          mend += 2;
          x += 2;
        } else {
          mend = data[x + 2] & 0xff;
          x += 3;
        }
        // Copied byte by byte, so a source that overlaps the destination repeats bytes, as with
        // runs at distance 1.
        rv[i] = rv[match];//write data out
        rv[i + lo_check] = rv[match + lo_check];
        rv[i + 2] = rv[match + 2];//write first 3 bytes
        for (int k = 3; k < mend; k++) {
          rv[i + k] = rv[match + k];
        }
        i += mend;
        key = (int) (readLittleEndian(rv, hashedPos + lo_check, 3) & 0xffffff);
        mend = i - mend;
        // Hashes every output position up to the match start before the next token.
        while (hashedPos < mend) {
          hashedPos += 1;
          head = ((key >>> 12) ^ key) & 0xfff;

          seq[head] = hashedPos;
          seq_id[head] = 1;
          key = (key >>> 8) & 0xffff | ((rv[hashedPos + 3] & 0xff) << 16);

        }
        hashedPos = i - 1;
        key = (int) (readLittleEndian(data, x, 3) & 0xffffff);
      } else {
        if (i <= lmax) {
          rv[i] = data[x];
          i += 1;
          x += 1;
          bits >>>= 1;
          // Hashes each position that has 3 output bytes available.
          while (hashedPos < i - 3) {
            hashedPos += 1;
            head = (int) readLittleEndian(rv, hashedPos, 3);
            head = ((head >>> 12) ^ head) & 0xfff;

            seq[head] = hashedPos;
            seq_id[head] = 1;

          }
          key = ((key >> 8) & 0xffff) | ((data[x + 2] & 0xff) << 16);
        } else {
          // Tail: the remaining bytes are literals, so any further flag words are skipped without
          // being read.
          while (i <= len - 1) {
            if (bits == lo_check) {
              x += 4;
              bits = 0x80000000L;

            }
            rv[i] = data[x];
            i += 1;
            x += 1;
            bits >>>= 1;
          }
          return rv;
        }
      }
    }
  }
}
