/*
 * Stand-in for javax.wireless.messaging.Message (JSR-120 WMA), which MicroEmulator 2.0.4 lacks.
 * MORANGE calls none of its members; it is the type MessageConnection.send takes.
 */
package javax.wireless.messaging;

public interface Message {
}
