package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class provides a simple method to read a line from an input Stream.
 */
final class LineReader {

    /**
     * The underlying input stream reader.
     */
    InputStreamReader reader;

    /**
     * The single character reading buffer.
     */
    private char[] buffer;

    /**
     * The number of characters stored in the buffer, cannot be more than one.
     */
    private int pending;

    /**
     * Creates a line reader on a stream reader.
     */
    LineReader(InputStreamReader reader) {
        // initialise the pending number
        this.pending = 0;

        // store the stream's reader
        this.reader = reader;
    }

    /**
     * Reads a single line from the input stream.
     *
     * @return the line
     */
    final String readLine() throws IOException {
        // initialise the string to return as line
        String line = new String();

        // possibly fill the reading buffer
        if (pending == 0) {
            // create a buffer for the new char
            buffer = new char[1];

            // try to fill the buffer
            pending = reader.read(buffer, 0, 1);
        }

        // add characters until an end of line cahracter is found
        while (buffer[0] != '\r' && buffer[0] != '\n' && pending != -1) {
            // only add the character if one was read
            if (pending == 1) {
                // add the character to the line
                line = new StringBuffer().append(line).append(buffer[0]).toString();
            }

            // read single characters
            pending = reader.read(buffer, 0, 1);
        }

        // the buffer is always emptied
        pending = 0;

        // the next character is usually an indicator for the other line end style
        if (buffer[0] == '\r') {
            // read next character, it is kept for the next line unless it completes the line end
            pending = reader.read(buffer, 0, 1);

            // A '\r' followed by '\n' counts as one line end; any other character read here stays
            // in the buffer with pending 1 and starts the next line. At end of stream the text
            // read so far is returned, empty if none, never null.
            if (buffer[0] == '\n') {
                // empty the buffer
                pending = 0;

                // we reached our line end
                return line;
            }
        }

        // return the line
        return line;
    }

    /**
     * Leaves reader null and no buffer allocated; readLine needs a reader set first.
     */
    public LineReader() {
    }

}
