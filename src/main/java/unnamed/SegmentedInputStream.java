/*
 * Presents a numbered series of archive entries, named by the prefix plus an index, as one
 * continuous stream. position is the global byte offset, and the segment index is position /
 * segmentSize. switchSegment closes the old entry and opens the one that position needs, so both
 * skip and the read methods go through it. Reads that cross a segment boundary are split at that
 * boundary.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class SegmentedInputStream extends InputStream {
    private final FileSystem archive;
    private final String namePrefix;
    private final long segmentSize;
    private InputStream currentStream = null;
    private long position = 0L;
    /**
     * -1 matches no index, so the first access opens segment 0.
     */
    private long currentSegment = -1L;

    public SegmentedInputStream(FileSystem archive, String namePrefix, long segmentSize) {
        this.archive = archive;
        this.namePrefix = namePrefix;
        this.segmentSize = segmentSize;
    }

    @Override
    public final synchronized long skip(long n) throws IOException {
        this.position += n;
        if (switchSegment()) {
            // A newly opened segment starts at its beginning, so only the offset within it is
            // skipped; the result counts the whole move, less any part of that offset not skipped.
            long newPos = this.position % this.segmentSize;
            long skipped = this.currentStream.skip(newPos);
            this.position -= newPos - skipped;
            return n - (newPos - skipped);
        }
        // There is no segment for the new position, so the move is undone and nothing is skipped.
        if (this.currentStream == null) {
            this.position -= n;
            return 0L;
        }
        return this.currentStream.skip(n);
    }

    private boolean switchSegment() throws IOException {
        // With segmentSize 1000 and position 2500 the index is 2, and the entry name is the prefix
        // followed by "2".
        long needed = (this.position / this.segmentSize);
        if (needed == this.currentSegment) {
            return false;
        }

        // close old stream?
        if (this.currentStream != null) {
            this.currentStream.close();
            this.currentStream = null;
        }

        // open new stream
        String name = this.namePrefix + needed;
        if (!this.archive.exists2(name)) {
            // The old stream is already closed, so currentStream stays null and reads return -1,
            // while currentSegment keeps its old index.
            return false; // no more segments
        }

        this.currentStream = this.archive.openInput(name);
        this.currentSegment = needed;
        return true;
    }

    public final int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public final int read(byte[] buf, int offset, int len) throws IOException {
        // This is the number of bytes left in the current segment; with size 1000 and position
        // 2500 it is 500.
        int available = (int) (this.segmentSize - (this.position % this.segmentSize));
        // is this block within one segment?
        if (available >= len) {
            return readSegment(buf, offset, len);
        }
        // read block over boundaries
        int result = 0;
        // For len 1200 at position 2500, the first pass reads 500, after which 1000 are available
        // for the remaining 700, so the loop ends.
        while (available < len) {
            int read = readSegment(buf, offset, available);
            if (read < 0) {
                // End of data before any byte gives -1; otherwise the bytes read so far are
                // returned.
                return result == 0 ? -1 : result;
            }
            result += read;
            offset += read;
            len -= read;
            available = (int) (this.segmentSize - (this.position % this.segmentSize));
        }
        // last part to read.
        int read = readSegment(buf, offset, len);
        if (read == -1) {
            if (result == 0) {
                return -1; // at end
            }
        } else if (read > 0) {
            result += read;
        }
        return result;
    }

    private int readSegment(byte[] buf, int offset, int len) throws IOException {
        // Called before every read, so a position sitting on a boundary opens the next entry;
        // position advances only on positive counts.
        switchSegment();
        if (this.currentStream == null) {
            return -1;
        }
        int result = this.currentStream.read(buf, offset, len);
        if (result > 0) {
            this.position += result;
        }
        return result;
    }

    public final synchronized int read() throws IOException {
        switchSegment();
        if (this.currentStream == null) {
            return -1;
        }
        int result = this.currentStream.read();
        if (result == -1) {
            return -1;
        }
        this.position++;
        return result;
    }

    /**
     * Closes the stream.
     */

    public final void close() throws IOException {
        // Only the segment that is currently open is closed.
        if (this.currentStream != null) {
            this.currentStream.close();
        }
    }

}
