/*
 * Stand-in for the sms:// protocol of the JSR-120 WMA, which MicroEmulator 2.0.4 lacks.
 * MicroEmulator's ConnectorImpl resolves "sms://..." to the class org.microemu.cldc.sms.Connection
 * (a ClosedConnection) and calls open(name); this returns a MessageConnection whose send() records
 * the text message in standin.device.SmsLog instead of sending it. Plain Java (stub code).
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

import standin.device.SmsLog;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (name == null || !name.startsWith("sms://") || name.length() <= "sms://".length()) {
            throw new IllegalArgumentException("Invalid SMS address: " + name);
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("Only text messages: " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (address == null) {
            throw new IOException("Connection closed");
        }
        if (!(msg instanceof Text)) {
            throw new IllegalArgumentException("Not a message of this connection");
        }
        SmsLog.record(address.substring("sms://".length()), ((Text) msg).text);
    }

    public void close() throws IOException {
        address = null;
    }

    /** The text message newMessage("text") returns. */
    private static final class Text implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
