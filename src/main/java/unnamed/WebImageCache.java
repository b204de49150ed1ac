package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decoded images of downloaded resources, by URL or cache key. The least recently used
 * images are dropped first when memory runs short.
 */
public final class WebImageCache
{
    private static final Hashtable images = new Hashtable();
    // keys, least recently used first
    private static final Vector order = new Vector();

    private WebImageCache()
    {
    }

    public static Image get(String key)
    {
        if (key == null)
            return null;
        synchronized (images) {
            Image image = (Image)images.get(key);
            if (image != null) {
                order.removeElement(key);
                order.addElement(key);
            }
            return image;
        }
    }

    public static void put(String key, Image image)
    {
        if (key == null || image == null)
            return;
        synchronized (images) {
            order.removeElement(key);
            order.addElement(key);
            images.put(key, image);
        }
    }

    public static int size()
    {
        return images.size();
    }

    // Drops images, oldest first, until the given number of bytes is free or nothing is left.
    public static void ensureFree(int amount)
    {
        for (;;) {
            synchronized (images) {
                if (order.isEmpty())
                    return;
                images.remove(order.elementAt(0));
                order.removeElementAt(0);
            }
            System.gc();
            MORANGE.instance.updateMemory();
            if (MORANGE.instance.freeMemory >= amount)
                return;
        }
    }
}
