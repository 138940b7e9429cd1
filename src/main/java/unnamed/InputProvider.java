package unnamed;

/**
 * A source that loads its next bytes into a BitReader, one chunk per call.
 */
public interface InputProvider {

	/**
	 * Loads the next numBytes bytes as one chunk; throws if fewer remain.
	 */
	void read(BitReader reader, int numBytes) throws DataFormatException;
}
