/*
 * Stand-in for javax.wireless.messaging.TextMessage (JSR-120 WMA), which MicroEmulator 2.0.4 lacks.
 * Only the member MORANGE calls (SmsSender): setPayloadText.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
