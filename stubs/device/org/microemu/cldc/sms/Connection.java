/*
 * Stand-in for the device's SMS service (JSR-120), which the emulator lacks: MicroEmulator's
 * Connector opens "sms://<number>" through this class. Sending writes the message to standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        return new TextMessage() {
            private String text;

            public String getAddress() {
                return address;
            }

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }
        };
    }

    public void send(Message message) throws IOException {
        System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
    }

    /**
     * close does nothing here, so send keeps printing after it, whereas under JSR-120 send on a
     * closed MessageConnection throws IOException.
     */
    public void close() {
    }
}
