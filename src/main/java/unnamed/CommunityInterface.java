package unnamed;

/**
 * The community service as the conversation window uses it (registered as
 * "CommunityInterface"): the targets are ChatSession (a friend) and ChatRoom objects.
 */
public interface CommunityInterface extends Drawable {

	/** Sends a text message. */
	void sendText(Object target, String text);

	/** Sends a picture. */
	void sendBytes(Object target, byte[] data);

	/** Tells the other side that I started (1) or stopped (2) writing. */
	void sendFlag(Object target, byte state);

	/** The conversation with the target was closed. */
	void closeTarget(Object target);

	/** Shows the friend's profile or the room's members. */
	void showProfile(Object target);

	/** Follows a link of the target's menu. */
	void handleLink(Object target, String url);
}
