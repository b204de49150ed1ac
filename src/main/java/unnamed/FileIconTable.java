/*
 * Declares one key object per file-type icon and registers each with its image path when the class
 * loads; unknownIcon maps to the generic _icon.png image.
 */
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
		registerImage(docIcon, "/files/doc.png");
		registerImage(xlsIcon, "/files/xls.png");
		registerImage(imgIcon, "/files/img.png");
		registerImage(txtIcon, "/files/txt.png");
		registerImage(mospaceIcon, "/files/mospace.png");
		registerImage(unknownIcon, "/files/_icon.png");
	}
	
}
