// Stand-in for the phone's SMS centre. MicroEmulator's Connector opens "sms://..." through the class
// org.microemu.cldc.sms.Connection (ClosedConnection.open); microemu-jsr-120's own one returns null.
// This one comes first on the class path and prints each sent text message to standard output.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/** An sms:// client connection whose send() writes "SMS to <number>: <text>" to standard output. */
public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        Text m = new Text();
        m.address = to;
        return m;
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming messages");
    }

    public void send(Message msg) throws IOException {
        String to = msg.getAddress();
        if (to != null && to.startsWith("sms://")) {
            to = to.substring(6);
        }
        String text = msg instanceof TextMessage ? ((TextMessage) msg).getPayloadText() : "";
        System.out.println("SMS to " + to + ": " + text);
        System.out.flush();
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    /** A text message. */
    static final class Text implements TextMessage {
        String address;
        String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String addr) {
            address = addr;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
