/*
 * Contract for an item that can be activated and shows a label and image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface AlertSource
{
	void activate();

	String getLabel();

	Image getImage();
}
