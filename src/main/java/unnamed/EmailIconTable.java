/*
 * Declares one shared key object per email icon and, when the class loads, registers each with its
 * image path through registerImage, so other code can refer to icons by these fields.
 */
package unnamed;

public final class EmailIconTable extends ImageCache
{
	
	public static Object attIcon = new Object();
	/**
	 * Reuses ImageCache.placeholder and is the only field given no path here.
	 */
	public static Object defaultIcon = ImageCache.placeholder;
	public static Object readIcon = new Object();
	public static Object repliedIcon = new Object();
	public static Object sentIcon = new Object();
	public static Object deliveredIcon = new Object();
	public static Object draftIcon = new Object();
	public static Object failedIcon = new Object();
	public static Object indIcon = new Object();
	
	static
	{
		registerImage(attIcon, "/email/att.png");
		registerImage(readIcon, "/email/read.png");
		registerImage(repliedIcon, "/email/replied.png");
		registerImage(sentIcon, "/email/sent.png");
		registerImage(deliveredIcon, "/email/delivered.png");
		registerImage(draftIcon, "/email/draft.png");
		registerImage(failedIcon, "/email/failed.png");
		registerImage(indIcon, "/email/_ind.png");
	}
	
}
