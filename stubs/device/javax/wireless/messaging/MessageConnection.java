/*
 * Stand-in for javax.wireless.messaging.MessageConnection (JSR-120 WMA), which MicroEmulator 2.0.4 lacks.
 * Only the members MORANGE calls (SmsSender): newMessage("text"), send, and close from Connection.
 * Connector.open("sms://<number>") returns one through org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
