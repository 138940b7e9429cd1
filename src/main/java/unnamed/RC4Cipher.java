/*
 * Implements the RC4 stream cipher. initState runs the key schedule over a 256-byte permutation,
 * and crypt XORs data in place with the keystream. crypt keeps the two stream indices in idx, so
 * successive calls continue one stream, and an instance holds that state for one key. The static
 * helpers for byte conversion, repeating-key XOR, shifted-int XOR and route URLs are unrelated to
 * the cipher state.
 */
package unnamed;

public final class RC4Cipher {
  int[] indices;
  byte[] sbox;

  public RC4Cipher(byte[] key) {
    this.indices = new int[]{0, 0};
    this.sbox = initState(key);
  }

  /**
   * Adding signed key bytes is harmless because the & 0xFF keeps the index in 0..255; an empty key
   * throws ArrayIndexOutOfBoundsException at key[0].
   */
  static byte[] initState(byte[] key) {
    byte[] sbox = new byte[256];
    for (int i = 0; i < 256; i++)
      sbox[i] = (byte)i;
    int ksl = key.length;

    int k = 0; int i = 0;
    for (int j = 0; j < 256; j++) {
      byte tmp = sbox[j];
      i = (i + key[k] + tmp) & 0xFF;
      sbox[j] = sbox[i];
      sbox[i] = tmp;
      k++; if (k >= ksl) k = 0;
    }
    return sbox;
  }

  /**
   * Only the first len bytes change; sbox and idx are updated in place so the next call picks up
   * where this one stopped.
   */
  static void crypt(byte[] data, int len, byte[] sbox, int[] idx) {
    int i = idx[0], j = idx[1];
    for (int k = 0; k < len; k++) {
      byte tmp = sbox[i];
      j = (j + tmp) & 0xFF;
      byte tmp2 = sbox[j];
      sbox[i] = tmp2;
      sbox[j] = tmp;
      i = (i + 1) & 0xFF;
      byte m = sbox[(tmp + tmp2) & 0xFF];
      data[k] = (byte)(data[k] ^ m);
    }
    idx[0] = i; idx[1] = j;
  }

  /**
   * Keeps only the low 8 bits of each char.
   */
  public static byte[] toBytes(final String src) {
    byte[] dst = new byte[src.length()];
    for (int i = 0; i < dst.length; i++) {
      dst[i] = (byte)src.charAt(i);
    }
    return dst;
  }

  /**
   * XORs each byte in place with the key's characters repeated cyclically; an empty key throws
   * ArithmeticException from the modulus when src is not empty.
   */
  public static void xorWithKey(byte[] src, String key) {
    int len = key.length();
    for (int i = 0; i < src.length; i++) {
      src[i] = (byte)(src[i] ^ key.charAt(i % len));
    }
  }

  /**
   * Byte i is XORed with the low 8 bits of key shifted right by 3*i bits: byte 0 uses bits 0-7 and
   * byte 1 uses bits 3-10.
   */
  public static void xorWithInt(byte[] data, int key) {
    for (int i = 0; i < data.length; i++) {
      int c = key >> (3 * i);
      data[i] = (byte)(data[i] ^ c);
    }
  }

  private RC4Cipher() {
  }

  /**
   * Resolves a GetRoute query against base, with routeId inserted as given.
   */
  public static Url getRoute(Url base, String routeId, int seqno) {
    return base.resolve("GetRoute?id=" + routeId + "&seqno=" + seqno);
  }
}
