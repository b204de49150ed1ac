package unnamed;

import Main.MORANGE;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements MessageProvider {
    public final boolean sendSms(String number, String text) {
        MessageConnection connection = null;
        try {
            TextMessage message;
            (message = (TextMessage)(connection = (MessageConnection)Connector.open("sms://" + number)).newMessage("text")).setPayloadText(text);
            connection.send(message);
            connection.close();
            return true;
        }
        catch (Exception e) {
            MORANGE.logMessage("sendSms: " + e + " " + number + " " + text);
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignore) {
            }
            return false;
        }
    }
}
