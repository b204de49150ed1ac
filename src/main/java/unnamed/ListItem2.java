package unnamed;

import javax.microedition.lcdui.Image;

public interface ListItem2
{
	void activate();

	String getLabel();

	Image getImage();
}
