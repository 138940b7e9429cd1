/*
 * Static byte-stream helpers: copy until end of stream in 512-byte chunks, read a whole stream
 * into an array, and fill a buffer exactly. Filling fails with IOException when the stream ends
 * early. nullStream is a shared output stream constant.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
    
  private StreamUtil () {
    super();
  }
  
  public static final OutputStream nullStream = new NullOutputStream();

  public static byte[] readAll (InputStream input) 
    throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    StreamUtil.copyStream(input, output);
    return output.toByteArray();
  }
  
  public static void readFully (InputStream input,
                                byte[] buf)
    throws IOException {
    // Fills the whole buffer, so buf.length bytes must remain in the stream.
    readFullyCount(input, buf, buf.length);
  }
  
  public static void readFullyCount(InputStream input,
                                   byte[] buf,
                                   int count) 
    throws IOException {
    int nRead = 0;   
    // A count of 0 reads nothing, and the loop below never runs.
    if ((nRead = input.read(buf, 0, count)) == -1) {
      throw new IOException("Premature end of stream.");  
    }
    for (int remaining = count - nRead; remaining > 0; remaining -= nRead) {  
      // Each read resumes where the last stopped: count 10 with 4 bytes read first continues at
      // offset 4 for 6 more.
      if ((nRead = input.read(buf, count - remaining, remaining)) == -1) {  
        throw new IOException("Premature end of stream.");   
      }  
    }
  }

  public static void copyStream (InputStream input,
                                 OutputStream output)
    throws IOException {
    final int size = 512;
    byte[] buf = new byte[size];
    int nRead;
    // Only -1 ends the loop; a read of 0 bytes just tries again.
    while ((nRead = input.read(buf, 0, size)) >= 0) {
      output.write(buf, 0, nRead);
    }
  }
}
