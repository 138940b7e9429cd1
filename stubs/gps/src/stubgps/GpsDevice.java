/*
 * Stand-in for a Bluetooth GPS receiver, not a real device. It runs as its own process on BlueCove's
 * emulator stack (net.sf.bluecove:bluecove-emu) and hosts the emulator's RMI registry, which stands
 * in for the radio: a program started with -Dbluecove.stack=emulator (BlueCove's default registry
 * localhost:8090) finds it by a Bluetooth inquiry. It offers a serial-port (SPP) service on RFCOMM
 * channel 1 and streams to each client, once a second, the $GPRMC sentence (CR LF ended) of the
 * track point where the receiver is, going round the track file from the moment it starts.
 *
 *   java -cp <test classpath> stubgps.GpsDevice [track file]    (default stubs/gps/track.txt)
 *
 * Defaults it sets unless given with -D: bluecove.stack=emulator, bluecove.emu.rmiRegistry=true,
 * bluecove.deviceAddress=0B1000000001, bluecove.emulator.properties=stubs/gps/bluecove.emulator.properties
 * (the emulator's settings: this device's friendly name).
 */
package stubgps;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class GpsDevice {

    /** The Serial Port Profile's service class. */
    static final UUID SERIAL_PORT = new UUID(0x1101);

    private final Track track;
    private final long started = System.currentTimeMillis();

    GpsDevice(Track track) {
        this.track = track;
    }

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/gps/track.txt";
        Track track = Track.read(file);
        setDefault("bluecove.stack", "emulator");
        setDefault("bluecove.emu.rmiRegistry", "true");
        setDefault("bluecove.deviceAddress", "0B1000000001");
        setDefault("bluecove.emulator.properties", "stubs/gps/bluecove.emulator.properties");
        new GpsDevice(track).serve(file);
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /** Where the receiver is: the track point of the current second. */
    int pointAt(long timeMillis) {
        return (int) (((timeMillis - started) / 1000) % track.size());
    }

    void serve(String file) throws IOException {
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:" + SERIAL_PORT + ";name=GPS;authenticate=false;encrypt=false");
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        ServiceRecord record = local.getRecord(notifier);
        System.out.println("GPS stand-in \"" + local.getFriendlyName() + "\" " + local.getBluetoothAddress()
                + ": " + track.size() + " points of " + file + ", service "
                + record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
        while (true) {
            final StreamConnection connection = notifier.acceptAndOpen();
            Thread t = new Thread("GPS client") {
                public void run() {
                    stream(connection);
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    private void stream(StreamConnection connection) {
        String client = "client";
        try {
            client = RemoteDevice.getRemoteDevice(connection).getBluetoothAddress();
        } catch (IOException e) {
            // the sentences go out all the same
        }
        System.out.println("GPS stand-in: " + client + " connected");
        try {
            OutputStream out = connection.openOutputStream();
            try {
                while (true) {
                    long now = System.currentTimeMillis();
                    out.write((track.rmc(pointAt(now), now) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(1000 - (System.currentTimeMillis() - started) % 1000);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.out.println("GPS stand-in: " + client + " gone (" + e.getMessage() + ")");
        } catch (InterruptedException e) {
            // ends the stream
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
