/*
 * Runs a background thread that connects to a Bluetooth serial device, reads text lines from it
 * and passes each one to NmeaParser, reporting connect, disconnect and first-fix events through
 * SearchManager. The constructor starts the thread at once. stop clears the running flag that the
 * read loop polls, and run clears the thread field as it exits. Each parsed sentence records a fix
 * time, which hasRecentFix compares against the timeout given at construction. After a failure the
 * thread reconnects only if it has already had a fix; otherwise it ends.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothGpsReceiver implements Runnable {

    private final String address;
    private final String name;
    private StreamConnection connection = null;
    private InputStream input = null;
    private final long timeoutMillis;
    private Thread thread;
    /**
     * Volatile because stop writes it from another thread while run polls it between reads.
     */
    private volatile boolean running = true;
    private boolean hasFix = false;
    /**
     * Stays 0 until the first parsed sentence, so hasRecentFix is false before any fix arrives.
     */
    private long lastFixTime = 0;

    public BluetoothGpsReceiver(String aAddress, String aName, long aTimeoutMillis) {
        address = aAddress;
        name = aName;
        timeoutMillis = aTimeoutMillis;
        start();
    }

    public void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this, "GPS device thread");
            thread.start();
        }
    }

    public boolean isRunning() {
        return thread != null && running;
    }

    public String toString() {
        String st 
            = name + ":" + address;
        Thread t = thread;
        st += " " + ("alive:" + (t != null && t.isAlive( )) + " isWorking:" + hasRecentFix( ));
        return st;
    }

    public boolean hasRecentFix() {
        // Example: with a 5000 ms timeout, a fix 3000 ms ago gives true and one 6000 ms ago gives
        // false.
        return ( System.currentTimeMillis() - lastFixTime ) < timeoutMillis;
    }

    /**
     * Only clears the flag. With wait true it sleeps one second and then joins the thread if it is
     * still alive. With wait false it returns at once, and the thread ends after its current read
     * returns.
     */
    public void stop(boolean wait) {
        if (thread == null) {
            return;
        }
        running = false;

        // Give the thread a moment before joining it.
        if (wait) {
            long timeoutMillis = 1000;
            try {
                Thread.sleep(timeoutMillis);
            } catch (InterruptedException e) { }
        }

        // Wait on thread to finish
        try {
            if (wait && thread.isAlive()) {
                thread.join();
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Closes the stream before the connection and ignores close errors. It fires the disconnected
     * event only when a connection was open, so repeated calls report it once.
     */
    private void closeConnection() {
        boolean wasConnected = (connection != null);

        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (IOException e) {
            // don't care
        }

        try {
            if (connection != null) {
                ((Connection) connection).close();
                connection = null;
            }
        } catch (IOException e) {
            // don't care
        }

        if ( wasConnected ) {
        	SearchManager.getInstance().fireEvent("Bluetooth device disconnected event", address, name, null);
		}

    }

    public void run() {
        for (;;) {
            int n = -1;
            try {
                // On a reconnect pass the previous connection is dropped first, which also reports
                // the disconnect.
                if (running && connection != null) {
                    closeConnection();
                }

                if (running) {
                	SearchManager.getInstance().fireEvent("Bluetooth device connecting event", address, name, null);
                    
                	try {
                        // Opens RFCOMM channel 1 at the stored address for reading, with timeout
                        // exceptions enabled. A failure fires the disconnected event and leaves n
                        // at -1, so the 5 second pause below applies.
                        connection = (StreamConnection) Connector.open("btspp://" + address + ":1", Connector.READ, true);
                        if (running) {
                            input = connection.openInputStream();
                        }
                    } catch (IOException e) {
                    	SearchManager.getInstance().fireEvent("Bluetooth device disconnected event", address, name, null);
                        throw e;
                    }
                }

                while (running) {
                    StringBuffer sb = new StringBuffer();
                    // Gathers one line up to a carriage return and keeps only printable ASCII from
                    // '!' to '~', so spaces and line feeds are dropped.
                    for (;;) {
                        if (!running) {
                            break;
                        }

                        n = input.read();

                        // End of stream closes the connection at once, and the n != -1 check below
                        // discards the partial line.
                        if (n == -1) {
                            closeConnection();
                        }

                        if (n == '\r' || n == -1) {
                            break;

                        } else if (n >= '!' && n <= '~')    {
                            sb.append((char) n);
                        }
                    }

                    // Stop was requested mid-line: close, and let the while condition end the read
                    // loop.
                    if (!running) {
                        closeConnection();
                        continue;
                    }

                    // Only lines that start with '$' and have more than one character reach the
                    // parser. The GPS device event fires on the first accepted sentence only.
                    if ( n != -1 && sb.length() > 1 && sb.charAt(0) == '$' && NmeaParser.parseSentence(sb.toString())) {
                    	if ( !hasFix ) {
                        	SearchManager.getInstance().fireEvent("GPS device", address, name, null);
                        }
                        hasFix = true;
                        lastFixTime = System.currentTimeMillis();
                    }
                }
            } catch (Throwable e) {
                // Any failure lands here. A receiver that once had a fix waits 10 seconds before
                // it retries.
                if (running && hasFix) {
                    long timeoutMillis = 10000;
                    try {
                        Thread.sleep(timeoutMillis);
                    } catch (InterruptedException ie) {
                    }
                }
            }

            // n is still -1 after end of stream or a failed open, which adds a 5 second pause.
            if (n == -1) {
                long timeoutMillis = 5000;
                try {
                    Thread.sleep(timeoutMillis);
                } catch (InterruptedException ie) {
                }
            }

            // Loops back to reconnect only while running and after at least one fix. A device that
            // never produced a fix ends the thread on its first failure.
            if (running) {
                if (hasFix) {
                    continue;
                }
            }
            break;
        }

        closeConnection();
        thread = null;
    }

    /**
     * Two receivers are equal when the other's name is non-empty and matches, or when the
     * addresses match.
     */
    public boolean equals(Object b) {
    	if (b == this)
            return true;
    	if ( b == null || !(b instanceof BluetoothGpsReceiver ) )
            return false;
    	BluetoothGpsReceiver dev = (BluetoothGpsReceiver)b;
        if (dev.name.length() > 0 && dev.name.equals(name))   
            return true;

        return dev.address.equals( address );
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

}
