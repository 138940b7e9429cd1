package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one logical stream across files named name+index. Chunk k holds bytes k*chunkSize up to
 * (k+1)*chunkSize-1.
 */
public final class SplitOutputStream extends OutputStream {

    // The file system where chunks will be saved
    private final FileSystem store;

    // The base name of the split file
    private final String name;

    // The maximum size of each chunk
    private final long chunkSize;

    // Whether to append to existing chunks
    private final boolean append;

    // The current chunk's OutputStream
    private OutputStream current = null;

    // Total bytes written so far
    private long written = 0;

    // The current chunk index
    private long currentIndex = -1;

	// Constructor
	public SplitOutputStream(FileSystem store, String name, long chunkSize)
            throws IOException {

            // Without append, each chunk is opened with openOutput.
            this(store, name, chunkSize, false);
	}

	// Constructor
	public SplitOutputStream(FileSystem store, String name, long chunkSize, boolean append)
            throws IOException {

                // set the file system
                this.store = store;

                // set the file name
		this.name = name;

		// set the chunk size
                this.chunkSize = chunkSize;

                // In append mode, the position starts at the stored total size. For example,
                // chunkSize 100 and 250 stored bytes resume in chunk 2 with 50 bytes free.
                // chunkSize must be positive, since zero makes the modulo and division throw
                // ArithmeticException.
                this.append = append;

                // if in append mode (ie, adding to an existing file), “written” = total size of existing file;
                // if not appending, start at 0.
		written = this.append ? store.getTotalSize(name) : 0L;

		// get correct chunk for initial position (starting byte count)
		ensureChunk();
	}
	
    public final void write(byte[] data) throws IOException {

        // A null array throws NullPointerException here.
        write(data, 0, data.length);

    }
	
    /**
     * Splits a write at chunk boundaries. For example, chunkSize 100, written 250 and length 120
     * put 50 bytes in chunk 2 and 70 in chunk 3. freeSpace is never 0 because written%chunkSize is
     * below chunkSize.
     */
    public final void write(byte[] data, int offset, int length) throws IOException {
        // data = array of bytes
        // offset = beginning byte position in data
        // length = number of bytes to write
         // Determine how much data to write
            int bytesToWrite = length;

        // Find amount of free space in current chunk
        int freeSpace = (int) (chunkSize - (written % chunkSize));

        // Write through free space until full
        while (freeSpace < bytesToWrite) {

            // Write through free space
                writeChunk(data, offset, freeSpace);

                // Update counters with written bytes
                bytesToWrite -= freeSpace;
                offset += freeSpace;

                // Set free space to full chunk
                freeSpace = (int) (chunkSize - (written % chunkSize));
            }

            // Write any remaining bytes
            writeChunk(data, offset, bytesToWrite);
		
	}
	

    /**
     * ensureChunk runs before each write, so a chunk that is exactly full stays open until the
     * next byte arrives.
     */
    private void writeChunk(byte[] data, int offset, int length) throws IOException {

            // Ensure chunk available for writing
            ensureChunk();

            // Write the bytes to the current chunk
            current.write(data, offset, length);

            // Update total written count
            written += length;
	}

    public final void write(int b) throws IOException {
        // b = single byte value to write

        // Ensure current chunk is available for writing
            ensureChunk();

            // Write the single byte to the current chunk
            current.write(b);

            // Increase total written count by one byte
            written++;
    }

    /**
     * currentIndex starts at -1, so the first call always opens a chunk. The constructor therefore
     * opens chunk 0 or the append chunk even if nothing is written.
     */
    private void ensureChunk() throws IOException {

            // Calculate the index of the chunk we should be writing to
            long index = written / chunkSize;

            // If we're moving to a new chunk
            if (index != currentIndex) {

                // Close current output stream if it exists
                if (current != null) {
                    // The previous chunk is closed before the next one is opened, so at most one
                    // chunk stream is open at a time.
                    current.close();
                }

                 // Construct the chunk file name based on the index
                String chunkName = name + index;

                // Open a new output stream for the chunk
                current = append
                        ? store.openAppendOutput(chunkName)
                        : store.openOutput(chunkName);

                // Update the current chunk index
                currentIndex = index;
            }
	}

    /**
     * Earlier chunks were closed on switching, so only the current one remains open here.
     */
    public final void close() throws IOException {

            // If there is an active output stream
            if (current != null) {
                // Close the current output stream
                current.close();
            }
	}

}
