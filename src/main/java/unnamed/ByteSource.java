package unnamed;

/**
* data source implementation that converts a bytearray
* to a basereader compatible source.
*/
public final class ByteSource implements InputProvider {

	private byte[] data;

	int offset;

	private int length;

	public ByteSource(byte[] data, int len) {
		this.data = data;
		this.length = len;
		this.offset = 0;
	}

	public final void read(BitReader reader, int numBytes)
		throws DataFormatException {
		// With offset 8 and length 10, a 4-byte read is rejected and the offset stays unchanged.
		// Bytes past length are never read.
		if (this.offset + numBytes > this.length) {
			throw new DataFormatException("StreamError");
		}

		reader.load(this.data, this.offset, numBytes);
		this.offset += numBytes;
	}

}
