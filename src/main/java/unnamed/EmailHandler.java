/*
 * Registers as the EmailInterface component and as the handler for mailto and moemail links.
 * mailto opens a compose screen for the address, and moemail paths open email screens or reload
 * accounts.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class EmailHandler implements ContactCallback, StringAcceptor {
	public static EmailHandler instance;

	public EmailHandler() {
		ComponentRegistry.register(this);
		ListScreen.registerProtocol("mailto", this);
		ListScreen.registerProtocol("moemail", this);
	}
	
	public static void ensureInstance() {
		if (instance != null) {
			return;
		}
		instance = new EmailHandler();
	}
	
	public final String getInterfaceName() {
		return "EmailInterface";
	}

	/**
	 * Active only while at least one email account exists.
	 */
	public final boolean isActive() {
		return EmailAccountList.getInstance().hasItems();
	}
	
	/**
	 * The source object is cast to Email, so callers must pass an Email or null.
	 */
	public final void onItemReady(String to, String name, String subject, String text, Vector attachmentParts, Object sourceEmail, boolean sendDirectly) {
		new ComposeEmailScreen().open(to, name, null, subject, text, attachmentParts, (Email) sourceEmail, sendDirectly);
	}
	
	/**
	 * mailto: with nothing after the colon returns false; mailto:someone refreshes the home view
	 * and opens compose for someone with sendDirectly true.
	 */
	public final boolean accepts(String uri) {
		String path;
		if (TextUtil.startsWithIgnoreCase(uri, "mailto:")) {
			path = uri.substring("mailto:".length());
			if (TextUtil.isEmpty(path)) {
				return false;
			}
			MORANGE.refreshHomeView();
			onItemReady(path, null, null, null, null, null, true);
			return true;
		}
		if (TextUtil.startsWithIgnoreCase(uri, "moemail:")) {
			path = uri.substring("moemail:".length());
			if (TextUtil.startsWithIgnoreCase(path, "ShowEmailList")) {
				EmailScreen.getInstance().showOnDisplay();
				return true;
			}
			// The underscore form opens the message list, while ShowEmailList opens the email
			// screen; an unknown moemail path returns false.
			if (TextUtil.startsWithIgnoreCase(path, "_ShowEmailList")) {
				EmailListScreen.getInstance().showOnDisplay();
				return true;
			}
			if (TextUtil.startsWithIgnoreCase(path, "ShowAccountList")) {
				EmailScreen.getInstance().showAccountList();
				return true;
			}
			if (TextUtil.startsWithIgnoreCase(path, "RefreshAccountList")) {
				EmailAccountList.getInstance().loadAccounts();
				return true;
			}
		}
		return false;
	}
}
