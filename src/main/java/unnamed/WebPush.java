package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A push port of a page (web request 50): the push last received on it, shown as the
 * latest push button with the icon loaded from url; opening it loads the push's
 * address in the owner's tab.
 */
public final class WebPush implements Callback, AlertSource
{	
	public PageController owner;
	public String url;
	private Image image;
	
	public StoredMessage message;
		
	public WebPush(String name, PageController pageController, String url)
	{ this.owner = pageController; this.url = url; image = WebImageCache.get(url); if (image == null) requestImage(); }
	
	public final Image getImage2() { return((image == null) ? ImageCache.placeholder : image); }

	private void requestImage()
	{
		if (TextUtil.isEmpty(url))
			return;
		
		String unique = StreamUtil.nextUniqueId();
		Vector contents;
		contents = new Vector();
		contents.addElement("");
		contents.addElement(new Byte((byte) 10));
		contents.addElement(new ImageRequest(url, 16, 0));
		MORANGE.logMessage("FWPPI: " + url + " " + unique);
		WebScreen.getInstance().putPageData(unique, this);
		WebScreen.getInstance();
		WebScreen.sendRequest("", (byte) 9, contents, unique, 0, null, false);
	}

	public final void onImageLoaded(Vector data)
	{
		data.removeElementAt(0);
		if (data.size() < 2)
			return;
				
		image = (Image) data.elementAt(1);
		PushHandler.getInstance();
		ListRow pb;
		if (((pb = PushHandler.latestPushButton) != null) && (pb.getUserData() == this))
			pb.setImage(image);		
		BaseScreen.repaintDisplay();
	}
	
	public final void onDone() { PushHandler.getInstance().openPush(this); }
	public final void activate() { PushHandler.getInstance().openPush(this); }
	
	public final String getLabel() { return(message == null ? "" : message.nickname); }
	public final Image getImage() { return(getImage2()); }
}
