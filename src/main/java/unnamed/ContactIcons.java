package unnamed;

import javax.microedition.lcdui.Image;

public final class ContactIcons extends ImageCache
{
	
	public static Object EDIT = new Object();
	public static Object EMAIL = new Object();
	public static Object PHONE = new Object();
	public static Object SMS = new Object();
	public static Object OFFICE = new Object();
	public static Object HOME = new Object();
	
	static
	{
		registerImage(EDIT, "/contacts/edit.png");
		registerImage(EMAIL, "/contacts/email.png");
		registerImage(PHONE, "/contacts/phone.png");
		registerImage(SMS, "/contacts/sms.png");
		registerImage(OFFICE, "/contacts/office.png");
		registerImage(HOME, "/contacts/home.png");
	}
	
	public static Image getIcon(Object key)
	{
		return get(key);
	}
	
}
