package unnamed;

public final class KeyCipher {
  /* 16 Bytes long encryption key */
  private int[] key;

  /**
   * Create a key-encryption object from the supplied key bytes.
   *
   * @param rawkey Encryption key, at least 16 bytes long.
   */
  public KeyCipher(byte[] rawkey) {
    int i, offset;

    this.key = new int[4];
    if (rawkey == null)
      throw new RuntimeException();
    if (rawkey.length < 16)
      throw new RuntimeException();

    offset = 0;
    for (i = 0; i < 4; i++) {
      // Key words are little-endian: bytes 01 02 03 04 give key[0] = 0x04030201. Bytes after the
      // 16th are ignored.
      this.key[i] = (0x000000FF & (rawkey[offset++])) |
	       ((0x000000FF & (rawkey[offset++])) << 8) |
	       ((0x000000FF & (rawkey[offset++])) << 16) |
	       ((0x000000FF & (rawkey[offset++])) << 24);
    }
  }

  /**
   * Encrypts / Decrypts an array of bytes with a TEA-style block cipher.
   * Note:  The input is zero-padded to a multiple of 8 bytes.
   * @param bytes  Data array to encrypt/decrypt
   * @param encipher true if you intend to encipher the array (encrypt it),
   *        false if you intend to decipher the array (decrypt it)
   * @return The enciphered/deciphred data array
   */
  public final byte[] crypt(byte[] bytes, boolean encipher) {
    int i, j, m, len, max, sum, rounds;
    int v0, v1;
    int buf[];
    byte padded[];

    // Blocks are rounded up: 10 bytes give 2 blocks, 4 ints and a 16-byte result. Empty input
    // returns an empty array. Deciphering does not remove the padding.
    len = (bytes.length / 8) + ((bytes.length % 8) == 0 ? 0 : 1);
    buf = new int[len << 1];
    if (buf.length > 0)
      buf[0] = 0;
    i = j = 0;
    m = 24;
    max = bytes.length;
    /* pack the bytes big-endian into ints */
    while(i < max)
    {
      // Data is packed big-endian, unlike the key.
      buf[j] |= ((0x000000FF & bytes[i]) << m);
      if(m == 0)
      {
        m = 24;
        // This guard stops an input that fills the last word exactly from indexing past buf.
        if(++j < buf.length)
          buf[j] = 0;
      }
      else
        m -= 8;
      i++;
    }
  
    /* clear the word following the last filled one */
    if (j < (buf.length - 1))
      buf[j+1] = 0;

    /* for each sequence of a couple integers pairs inside the array */
    for (i = 0; i < buf.length; i += 2) {
      rounds = 32;
      v0 = buf[i];
      v1 = buf[i + 1];

      /* Ciphering ... */
      if (encipher) {
	sum = 0;
	while(rounds-- > 0) {
	  // Subtracting 0x61C88647 equals adding 0x9E3779B9 modulo 2^32.
	  sum -= 0x61C88647;
	  v0 += (((v1 << 4) + key[0]) ^ v1) + (sum ^ (v1 >>> 5)) + key[1];
	  v1 += (((v0 << 4) + key[2]) ^ v0) + (sum ^ (v0 >>> 5)) + key[3];
	}
      } /* Deciphering ... */
      else {
	/* sum after 32 rounds, -957401312 as an int */
	sum = 0xC6EF3720;
	while(rounds-- > 0) {
	  // Rounds run in reverse, v1 before v0, so each step undoes the matching encipher step.
	  v1 -= (((v0 << 4) + key[2]) ^ v0) + (sum ^ (v0 >>> 5)) + key[3];
	  v0 -= (((v1 << 4) + key[0]) ^ v1) + (sum ^ (v1 >>> 5)) + key[1];
	  sum += 0x61C88647;
	}
      }
      buf[i] = v0;
      buf[i + 1] = v1;
    }
  
    padded = new byte[buf.length << 2];

    /* exports ciphered/deciphered data 4 byte per integer, big-endian, to a
     * byte array */
    i = j = 0;
    while(j < buf.length)
    {
      padded[i++] = (byte)(buf[j] >> 24);
      padded[i++] = (byte)(buf[j] >> 16);
      padded[i++] = (byte)(buf[j] >> 8);
      padded[i++] = (byte)buf[j];
      j++;
    }
    return padded;
  }
}
