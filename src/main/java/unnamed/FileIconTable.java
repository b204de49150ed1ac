package unnamed;

public final class FileIconTable extends ImageCache
{
	
	public static Object unknownIcon = new Object();
	public static Object docIcon = new Object();
	public static Object xlsIcon = new Object();
	public static Object txtIcon = new Object();
	public static Object imgIcon = new Object();
	public static Object mospaceIcon = new Object();
	
	static
	{
		registerIcon(docIcon, "/files/doc.png");
		registerIcon(xlsIcon, "/files/xls.png");
		registerIcon(imgIcon, "/files/img.png");
		registerIcon(txtIcon, "/files/txt.png");
		registerIcon(mospaceIcon, "/files/mospace.png");
		registerIcon(unknownIcon, "/files/_icon.png");
	}
	
}
