/*
 * Singleton placeholder screen that draws the logo centered with the app name beneath it, and goes
 * back on any key press or pointer release.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EmptyListView extends BaseScreen
{
  public static EmptyListView instance;

  private EmptyListView()
  {
    // The constructor publishes itself to instance, which is why getInstance can drop the result
    // of new.
    instance = this;
  }

  public static synchronized EmptyListView getInstance()
  {
    if (instance == null)
    {
      new EmptyListView();
    }

    return instance;
  }

  public boolean handleKeyCode(int key)
  {
    goBack();
    return true;
  }

  public void onPointerReleased(int x, int y)
  {
    goBack();
  }

  private int spacing = 5;

  public void paintContent(Graphics g)
  {
    int w = g.getClipWidth();
    int h = g.getClipHeight();
    Image icon = ImageCache.get(ImageCache.LOGO);
    int imageheight = icon.getHeight();
    int iconx = (w - icon.getWidth()) / 2;
    // Raises the icon by one text line plus spacing so the icon and name sit together near the
    // middle, e.g. clip height 200, icon 40, font 15: icony = 80 - 15 - 5 = 60.
    int icony = (h - imageheight) / 2 - fontHeight - spacing;

    g.drawImage(icon, iconx, icony, Graphics.TOP | Graphics.LEFT);

    g.setColor(0xcccccc);
    g.setFont(font);
    String name = Strings.appName;
    g.drawString(name, (w - font.stringWidth(name)) / 2, icony + imageheight + spacing, Graphics.TOP | Graphics.LEFT);
  }

  public int getBackgroundColor()
  {
    // A negative screenBackground falls back to white.
    if (Colors.screenBackground >= 0)
    {
      return Colors.screenBackground;
    }
    
    return 0xFFFFFF;
  }
}
