package unnamed;

public final class EmailIconTable extends ImageCache
{
	
	public static Object attIcon = new Object();
	public static Object defaultIcon = ImageCache.blankIcon;
	public static Object readIcon = new Object();
	public static Object repliedIcon = new Object();
	public static Object sentIcon = new Object();
	public static Object deliveredIcon = new Object();
	public static Object draftIcon = new Object();
	public static Object failedIcon = new Object();
	public static Object indIcon = new Object();
	
	static
	{
		registerIcon(attIcon, "/email/att.png");
		registerIcon(readIcon, "/email/read.png");
		registerIcon(repliedIcon, "/email/replied.png");
		registerIcon(sentIcon, "/email/sent.png");
		registerIcon(deliveredIcon, "/email/delivered.png");
		registerIcon(draftIcon, "/email/draft.png");
		registerIcon(failedIcon, "/email/failed.png");
		registerIcon(indIcon, "/email/_ind.png");
	}
	
}
