/*
 * Declares the callbacks a drawable screen receives: contacts display, text input, a five-string
 * message with a flag, and account, entry, info and vector listener hand-offs.
 */
package unnamed;

public interface ScreenListener extends Drawable
{
	
	void showContacts();
	
	boolean handleText(final String text);
	
	void handleMessage(final String first, final String second,
					   final String third, final String fourth, final String fifth,
					   final boolean flag);
	
	boolean handleAccount(final AccountCallback callback);
	
	void handleEntry(final DataReceiver entry, final boolean flag);
	
	void handleInfo(final InfoCallback callback);
	
	boolean handleVectorListener(final VectorListener listener);
	
}
