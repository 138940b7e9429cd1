/*
 * Stand-in for a Bluetooth serial-port device in the tests: MicroEmulator's Connector opens
 * "btspp://<address>:<channel>" through this class. A test hands the device's stream for an address
 * to serve(); the next connection to that address reads it. Other addresses go to BlueCove, where
 * without a Bluetooth stack they are out of reach, as a device is that does not answer.
 */
package org.microemu.cldc.btspp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.StreamConnection;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection, StreamConnection {
    private static final Hashtable devices = new Hashtable();

    private InputStream input;

    /** What the device at address sends to the next connection to it. */
    public static void serve(String address, InputStream sent) {
        devices.put(address, sent);
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        String address = name.substring(name.indexOf("//") + 2, name.lastIndexOf(':'));
        input = (InputStream) devices.remove(address);
        if (input == null) {
            // any other address, and a service of this JVM's own (stubgps.GpsDevice), are BlueCove's
            return MicroeditionConnector.open(name);
        }
        return this;
    }

    public InputStream openInputStream() {
        return input;
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(input);
    }

    public OutputStream openOutputStream() throws IOException {
        throw new IOException("the device only sends");
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        throw new IOException("the device only sends");
    }

    public void close() throws IOException {
        input.close();
    }
}
