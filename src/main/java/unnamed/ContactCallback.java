package unnamed;

import java.util.Vector;

public interface ContactCallback
	extends Drawable
{
	abstract boolean isActive();

	abstract void onItemReady(String to, String name, String subject, String text, Vector attachmentParts, Object sourceEmail, boolean sendDirectly);
}
