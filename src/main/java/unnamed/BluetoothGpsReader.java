/*
 * Connects to a Bluetooth serial device on channel 1 in a background thread that the constructor
 * starts. It reads bytes into carriage-return-terminated lines and passes each line starting with
 * '$' to TrackRenderer.parseNmeaSentence. Each accepted sentence refreshes lastSentenceTime, which
 * isWorking compares against staleMs. Connect, disconnect and first-sentence events go to
 * BluetoothManager listeners. The thread reconnects only while running is set and at least one
 * sentence has been accepted; stop clears running and can wait for the thread to end.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

/**
 * Reads GPS data from a Bluetooth device in a background thread.
 */
public final class BluetoothGpsReader implements Runnable {
  private final String address;
  private final String name;
  /**
   * Freshness window in milliseconds: isWorking is true only while the last accepted sentence is
   * younger than this.
   */
  private final long staleMs;
  private StreamConnection connection = null;
  private InputStream input = null;
  private Thread thread;
  /**
   * Volatile because stop clears it from another thread while run polls it between reads.
   */
  private volatile boolean running = true;
  /**
   * Set by the first accepted sentence and never cleared; together with running it decides whether
   * run retries after a failure.
   */
  private boolean hasFix = false;
  /**
   * Starts at 0, so isWorking stays false until the first sentence arrives.
   */
  private long lastSentenceTime = 0;

  public BluetoothGpsReader(String address, String name, long staleMs) {
    this.address = address;
    this.name = name;
    this.staleMs = staleMs;
    start();
  }

  public final void start() {
    // Does nothing while a thread exists; run sets thread back to null when it ends, which lets
    // start launch a new one.
    if (thread == null) {
      running = true;
      thread = new Thread(this, "GPS device thread");
      thread.start();
    }
  }

  public final boolean isAvailable() {
    return thread != null && running;
  }

  public final String toString() {
    String identity = name + ":" + address;
    // Copied to a local because run can set the field to null while this method reads it.
    Thread t = thread;
    String state = "alive:" + (t != null && t.isAlive()) + " isWorking:" + isWorking();
    return identity + " " + state;
  }

  public final boolean isWorking() {
    // Example: staleMs 5000 and the last sentence 3000 ms ago gives 3000 < 5000, so true.
    return System.currentTimeMillis() - lastSentenceTime < staleMs;
  }

  public final void stop(boolean doStop) {
    if (thread == null) return;
    running = false;
    // With doStop false, only the flag is cleared and the thread ends on its own after its current
    // read; with true, the call sleeps 1 s and then joins.
    if (doStop) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ignored) {
      }
    }
    try {
      if (doStop && thread != null && thread.isAlive()) {
        thread.join();
      }
    } catch (InterruptedException ignored) {
    }
  }

  private void closeStreams() {
    // Taken before the fields are nulled, so the disconnect event fires only if a connection was
    // actually open.
    boolean wasConnected = connection != null;
    try {
      if (input != null) {
        input.close();
        input = null;
      }
    } catch (IOException ignored) {
    }
    try {
      if (connection != null) {
        ((Connection) connection).close();
        connection = null;
      }
    } catch (IOException ignored) {
    }
    if (wasConnected) {
      BluetoothManager.getInstance().notifyListeners("Bluetooth device disconnected event", address, name, null);
    }
  }

  public final void run() {
    do {
      int c = -1;
      try {
        // On a retry pass, any connection left over from the previous attempt is closed before a
        // new one is opened.
        if (running && connection != null) {
          closeStreams();
        }
        if (running) {
          BluetoothManager.getInstance().notifyListeners("Bluetooth device connecting event", address, name, null);
          try {
            String connStr = "btspp://" + address + ":" + 1;
            // Opens the btspp URL for read only, with timeouts enabled.
            connection = (StreamConnection) Connector.open(connStr, Connector.READ, true);
            if (running) {
              input = ((InputConnection) connection).openInputStream();
            }
          } catch (IOException ioe) {
            // Reports the failed attempt, then rethrows so the outer catch applies the retry
            // delay.
            BluetoothManager.getInstance().notifyListeners("Bluetooth device disconnected event", address, name, null);
            throw ioe;
          }
        }
        while (running) {
          StringBuffer sb = new StringBuffer();
          while (running) {
            // After closeStreams sets input to null, the next read throws, and the outer catch
            // then handles the reconnect.
            c = input.read();
            if (c == -1) {
              closeStreams();
            }
            // 13 is carriage return, which ends a line; any other byte outside 33..126, such as
            // line feed or space, is dropped by the next check.
            if (c == 13 || c == -1) break;
            if (c >= 33 && c <= 126) {
              sb.append((char) c);
            }
          }
          if (running) {
            if (c != -1) {
              String line = sb.toString();
              // A line needs at least two characters, a leading '$' and the parser's acceptance;
              // anything else, including lines cut short by end of stream, is discarded.
              if (line.length() > 1 && line.charAt(0) == '$' && TrackRenderer.parseNmeaSentence(line)) {
                // The "GPS device" event fires only for the first accepted sentence.
                if (!hasFix) {
                  BluetoothManager.getInstance().notifyListeners("GPS device", address, name, null);
                }
                hasFix = true;
                lastSentenceTime = System.currentTimeMillis();
              }
            }
          } else {
            closeStreams();
          }
        }
      } catch (Throwable t) {
        // After a failure the thread waits 10 s, but only if a sentence has been accepted before
        // and it is still running.
        if (running && hasFix) {
          try {
            Thread.sleep(10000);
          } catch (InterruptedException ignored) {
          }
        }
      }
      // c keeps -1 when the stream ended or the read threw, which adds a further 5 s pause before
      // the next attempt.
      if (c == -1) {
        try {
          Thread.sleep(5000);
        } catch (InterruptedException ignored) {
        }
      }
    } while (running && hasFix);
    closeStreams();
    // Clearing the field makes isAvailable false and allows start to run a new thread.
    thread = null;
  }

  public final boolean equals(Object obj) {
    if (obj == this) return true;
    if (obj != null && obj instanceof BluetoothGpsReader) {
      BluetoothGpsReader other = (BluetoothGpsReader) obj;
      // Two readers are equal when the other's name is non-empty and matches this one. Otherwise
      // they are compared by address, so "A":"x" equals "B":"x".
      if (other.name.length() <= 0 || !other.name.equals(name)) {
        return other.address.equals(address);
      }
      return true;
    }
    return false;
  }

  public final String getAddress() {
    return address;
  }

  public final String getName() {
    return name;
  }
}
