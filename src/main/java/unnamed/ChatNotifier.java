package unnamed;

import Main.MORANGE;

/**
 * The new chat message alert: an entry in the alert panel (ChatScreen is its source)
 * with the alert sound, vibration and backlight as the user chose.
 */
public final class ChatNotifier {
	private static ChatNotifier instance;

	public static synchronized ChatNotifier getInstance() {
		if (instance == null) {
			instance = new ChatNotifier();
		}
		return instance;
	}

	/** A conversation got a message while the user was elsewhere. */
	public final void notifyChatChanged(ChatConversation chat) {
		AlertPanel.getInstance().show(ChatScreen.getInstance(), false);
		MORANGE.instance.alertThrottled(ChatAccounts.alertDelay, 200, MORANGE.bringToForeground, MORANGE.vibrationEnabled,
				MORANGE.flashBacklightEnabled, MORANGE.audioAlertEnabled ? ChatAccounts.alertSoundPath : null);
	}

	/** The unread conversations changed: the alert shows the latest one. */
	public final void refreshNotification() {
		AlertPanel.getInstance().markDirty();
		BaseScreen.repaintDisplay();
	}
}
