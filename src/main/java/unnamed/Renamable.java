package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An entry of a tab strip (ListScreen.paintTabs): the tab's image and an optional badge
 * (e.g. a new-message alert) drawn on the tab's corner, or null.
 */
public interface Renamable
{
    Image getDefaultImage();

    Image getImage();
}
