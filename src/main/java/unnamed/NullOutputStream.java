/*
 * Discards every byte written to it.
 */
package unnamed;

import java.io.OutputStream;

final class NullOutputStream extends OutputStream {
    public final void write(int value) {
    }
}
