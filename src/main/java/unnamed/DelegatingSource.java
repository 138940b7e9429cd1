/*
 * Forwards openStream to the StreamSource given to the protected constructor; the private
 * no-argument constructor leaves that delegate null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class DelegatingSource extends StreamSource {
  private StreamSource delegate;

  protected DelegatingSource(StreamSource delegate) {
    this.delegate = delegate;
  }

  public final InputStream openStream() throws IOException {
    return this.delegate.openStream();
  }

  private DelegatingSource() {
  }
}
