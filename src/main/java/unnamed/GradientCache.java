/*
 * Draws horizontal bands by building a one-pixel-wide vertical RGB image whose rows blend between
 * two colours, then stamping it across the requested width. Built images go into a shared static
 * list keyed by both colours, the height and the rounded flag. Later draws with the same values
 * reuse that image instead of computing the pixels again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientCache
{
  /**
   * Shared by all callers and guarded by synchronizing on itself. It keeps at most 30 entries and
   * drops the oldest inserted first; a hit does not move an entry to the back.
   */
  private static Vector cache = new Vector();
  
  private int steps;
  private int startColor;
  private int endColor;
  private Image image;
  private boolean rounded;
  
  private GradientCache(int startColor, int endColor, int steps, boolean rounded, Image image)
  {
    this.startColor = startColor;
    this.endColor = endColor;
    this.steps = steps;
    this.rounded = rounded;
    this.image = image;
  }
  
  private boolean matches(int startColor, int endColor, int steps, boolean rounded)
  {
    return (startColor == this.startColor) && (endColor == this.endColor) && (steps == this.steps) && (rounded == this.rounded);
  }
  
  public static void drawGradient(Graphics g, int x, int y, int width, int steps, int color)
  {
    // Single-colour variant: equal start and end colours give a flat column, but the rounded
    // highlight is still applied to its upper half.
    drawGradient(g, x, y, width, steps, color, color, true);
  }
  
  // draws a cached one-pixel-wide column image repeatedly across the width
  public static void drawGradient(Graphics g, int x, int y, int width, int steps, int startColor, int endColor, boolean rounded)
  {
    GradientCache cached = null;
    synchronized (cache)
    {
      for (int i = 0; i < cache.size(); i++)
      {
        GradientCache lg = (GradientCache)cache.elementAt(i);
        if ((lg.matches(startColor, endColor, steps, rounded)))
        {
          cached = lg;
          break;
        }
      }
      if (cached == null)
      {
        cached = new GradientCache(startColor, endColor, steps, rounded, createGradientImage(startColor, endColor, steps, rounded));
        cache.addElement(cached);
        while (cache.size() > 30) {
          cache.removeElementAt(0);
        }
      }
    }
    // Drawing happens outside the lock; the cached image field is set only in the constructor.
    for (int i = 0; i <= width; i++)
    {
      int translateX = x + i;
      g.drawImage(cached.image, translateX, y, 0);
    }
  }
  
  private static Image createGradientImage(int startColor, int endColor, int steps, boolean rounded)
  {
    // A non-positive height cannot back an RGB image, so the shared placeholder is returned and
    // cached under these values.
    if (steps <= 0) {
      
    	return ImageCache.placeholder;
    }
    int[] colors = new int[steps];
    if (startColor == endColor)
    {
      for (int i = 0; i < steps; i++) {
        colors[i] = startColor;
      }
    }
    else
    {
      int r1 = (startColor & 0xFF0000) >> 16;
      int g1 = (startColor & 0xFF00) >> 8;
      int b1 = startColor & 0xFF;
      int r2 = (endColor & 0xFF0000) >> 16;
      int g2 = (endColor & 0xFF00) >> 8;
      int b2 = endColor & 0xFF;
      
      int rDiff = r2 - r1;
      int gDiff = g2 - g1;
      int bDiff = b2 - b1;
      // Each channel moves linearly with integer division, so the last row stops one step short of
      // endColor; e.g. red 0 to 255 over 4 steps gives 0, 63, 127, 191.
      for (int i = 0; i < steps; i++) {
        colors[i] = (r1 + rDiff * i / steps & 0xFF) << 16 | (g1 + gDiff * i / steps & 0xFF) << 8 | b1 + bDiff * i / steps & 0xFF;
      }
    }
    if (rounded)
    {
      // lighten the upper half towards white
      int center = steps / 2;
      for (int i = 0; i < center; i++)
      {
        // Lightening weakens from the top row towards the centre, starting 45 above the distance
        // to the centre; with 20 steps, row 0 gets 55 and row 9 gets 46.
        int alpha = center - i + 45;
        int c = colors[i];
        int r = (c & 0xFF0000) >> 16;
        int g = (c & 0xFF00) >> 8;
        int b = c & 0xFF;
        int blended = blendColor(alpha, r, g, b);
        colors[i] = blended;
      }
    }
    // The false flag makes the image ignore alpha bytes, so the colours, built without alpha, are
    // drawn opaque.
    return Image.createRGBImage(colors, 1, steps, false);
  }
  
  private static int blendColor(int alpha, int r, int g, int b)
  {
    // Moves each channel toward 255 by alpha/255; e.g. alpha 55 turns a channel of 0 into 55 and
    // keeps 255 at 255.
    return (r * (255 - alpha) + 255 * alpha) / 255 << 16 | (g * (255 - alpha) + 255 * alpha) / 255 << 8 | (b * (255 - alpha) + 255 * alpha) / 255;
  }
}
