package unnamed;

import java.util.Vector;

public interface ContactCallback
	extends Drawable
{
	abstract boolean isActive();

	abstract void onItemReady(String name, String phoneNumber, String email, String parent, Vector favorites, Object recId, boolean dirty);
}
