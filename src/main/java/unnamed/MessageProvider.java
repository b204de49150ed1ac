package unnamed;

/**
 * Sends a text message (SMS); loaded by WirelessSupport only when the messaging API exists.
 */
public interface MessageProvider {
	/** Sends <code>text</code> to <code>number</code>; returns true when it was sent. */
	boolean sendSms(String number, String text);
}
