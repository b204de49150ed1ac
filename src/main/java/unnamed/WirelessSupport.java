package unnamed;

public final class WirelessSupport {

	// Initially use this to signal "undefined"
	private static int supportState = -1;
	
	private static MessageProvider provider; // either null or a real provider
	
	public static boolean isAvailable() {
		// Check to see whether the API we need is available.
		if  (supportState == -1)  {
			supportState = null != getProvider() ? 1 : 0;
		}
		if  (supportState == 1) {
			return  true;
		} else {
			return false;
		}
	}
	public synchronized static MessageProvider getProvider() {
		// Look to see if the JSR 120 library that we need is available.
		// If so, then tries to create a provider instance.
		if (provider == null) {
			try {
				// Both messaging API classes must be loadable before the provider is created.
				Class.forName("javax.wireless.messaging.MessageConnection");
				Class.forName("javax.wireless.messaging.TextMessage");
				provider = (MessageProvider)Class.forName("unnamed.SmsSender").newInstance();
			} catch (Throwable t) {
				// Any failure, including errors, means the messaging API is unusable.
				provider = null;
			}
		}
		return provider;
	}
}
