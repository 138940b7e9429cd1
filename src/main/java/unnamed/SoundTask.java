/*
 * Plays a sound on a worker: it opens a stream for soundPath, wraps it in a SoundPlayer with the
 * given MIME type and submits that to the pool.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

final class SoundTask implements Runnable {
  private final String soundPath;
  private final ThreadPool player;
  private final String mimeType;

  SoundTask(String soundPath, ThreadPool player, String mimeType) {
    this.soundPath = soundPath;
    this.player = player;
    this.mimeType = mimeType;
  }

  public final void run() {
    StreamSource source = StreamSource.wrap(Url.parse(this.soundPath));
    InputStream stream = null;
    try {
        stream = source.openStream();
        SoundPlayer soundPlayer = new SoundPlayer(this.player, stream, this.mimeType);
        // On success the stream is left open for the SoundPlayer.
        this.player.submit(soundPlayer);
    } catch (MediaException ex) {
        // On a media or I/O failure, the stream (if it was opened) is closed and the error logged.
        closeQuietly(stream);
        DebugCanvas.logException("failed to play sound " + this.soundPath, ex);
    } catch (IOException ex) {
        closeQuietly(stream);
        DebugCanvas.logException("failed to play sound " + this.soundPath, ex);
    }
  }

  /**
   * Accepts null, and ignores errors from close.
   */
  private static void closeQuietly(InputStream stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException ignored) {
      }
    }
  }
}
