package unnamed;

/**
 * Icons of the home screen rows.
 */
public final class HomeIcons extends ImageCache
{
	public static Object pushIcon = new Object();

	static
	{
		registerImage(pushIcon, "/home/push.png");
	}
}
