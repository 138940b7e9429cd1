/*
 * Decrypts stream data with an RC4Cipher. Its key is the bytes of the extra string, XORed with
 * deviceId and then with each of the two ints in turn. The constructor builds one cipher for the
 * object, and every read passes that same cipher's state arrays to crypt. applyKey derives the key
 * the same way but starts a new state for one byte array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStreamConnector that decrypts each chunk as it is read, with a cipher key
 * derived from a seed string, a second string and two ints.
 */
public final class KeyedStreamReader extends InputStreamConnector {

	private final RC4Cipher cipher;

	public KeyedStreamReader(InputStream stream,
			String deviceId, int keyInt1, int keyInt2, String extra) {
		super(stream);
		byte[] key = RC4Cipher.toBytes(extra);
		RC4Cipher.xorWithKey(key, deviceId);
		RC4Cipher.xorWithInt(key, keyInt1);
		RC4Cipher.xorWithInt(key, keyInt2);
		this.cipher = new RC4Cipher(key);
	}

	public final void read(BitReader reader, int size)
			throws DataFormatException {
		// The buffer is four bytes longer than size, but only the first size bytes are filled,
		// decrypted and loaded into the reader.
		byte[] data = new byte[size + 4];
		try {
			StreamUtil.readFullyCount(getStream(), data, size);
			RC4Cipher cipher = this.cipher;
			byte[] bs1 = data;
			int i = size;
			RC4Cipher cipher1 = cipher;
			RC4Cipher.crypt(bs1, i, cipher1.sbox, cipher1.indices);
		} catch (IOException e) {
			// An IOException here becomes a DataFormatException, and the reader is then never
			// loaded.
			throw new DataFormatException("Error reading stream");
		}
		reader.load(data, 0, size);
	}

	public static void applyKey(byte[] data, String deviceId,
			int keyInt1, int keyInt2, String extra) {
		byte[] key = RC4Cipher.toBytes(extra);
		RC4Cipher.xorWithKey(key, deviceId);
		RC4Cipher.xorWithInt(key, keyInt1);
		RC4Cipher.xorWithInt(key, keyInt2);
		RC4Cipher.crypt(data, data.length, RC4Cipher.initState(key), new int[]{0, 0});
	}
}
