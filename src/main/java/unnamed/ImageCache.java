package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts, text metrics and images of the toolkit.
 * An image is asked for by key: an Object registered with a resource path (loaded once, on
 * first use) or an Image, which stands for itself. A resource that cannot be loaded gives the
 * blank placeholder. ChatImages, EmailIconTable and FileIconTable register their own keys.
 */
public class ImageCache
{
    private static final Hashtable paths = new Hashtable();
    private static final Hashtable images = new Hashtable();
    private static final Hashtable smallIcons = new Hashtable();
    private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    // fonts and metrics, set by refresh() from fontSizeIndex
    public static int fontSizeIndex = 1;
    public static Font font;
    public static Font boldFont;
    public static Font largeFont;
    public static Font smallFont;
    public static int fontHeight;
    public static int lineSpacing;
    public static int lineHeight;
    public static int textOffset;
    public static int menuPadding;
    public static int snapshotHeight;
    public static int bannerHeight;

    // the blank placeholder: a missing resource, an image not (yet) loaded, no image
    public static final Image placeholder = Image.createRGBImage(new int[1], 1, 1, true);

    // painted parts of the toolkit, built here
    public static final Image[] frames = createFrames(8, 16);
    public static final Image backdrop = createBox(28, 28, 0xA0404040);
    public static final Image backgroundTile = createBox(1024, 1, 0x80000000);
    public static final Image scrollTrack = createBox(5, 1, 0xFF808080);
    public static Image bannerBackground;

    // art loaded from resources
    public static final Image ARROW = loadResource("/ui/arrow.png");
    public static final Image leftArrow = loadResource("/ui/left.png");
    public static final Image rightArrow = loadResource("/ui/right.png");
    public static final Image dropDownArrow = loadResource("/ui/dropdown.png");
    public static final Image searchIcon = loadResource("/ui/search.png");
    public static final Image typingBar = loadResource("/chat/typing.png");
    public static final Image accountIcon = loadResource("/chat/account.png");
    public static final Image defaultIcon = loadResource("/ui/default.png");
    public static final Image fileIcon = loadResource("/files/file.png");

    // keys of images loaded on first use
    public static final Object OPEN_ARROW = key("/ui/open.png");
    public static final Object CLOSED_ARROW = key("/ui/closed.png");
    public static final Object CHECKED = key("/ui/checked.png");
    public static final Object UNCHECKED = key("/ui/unchecked.png");
    public static final Object NOTE = key("/ui/note.png");
    public static final Object ICON_PRIMARY = key("/ui/ok.png");
    public static final Object ICON_SECONDARY = key("/ui/cancel.png");
    public static final Object LOGO = key("/ui/logo.png");
    public static final Object SPLASH = key("/ui/splash.png");
    public static final Object PAGE = key("/web/page.png");
    public static final Object HOME = key("/ui/home.png");
    public static final Object ALERT = key("/ui/alert.png");
    public static final Object SMILEY_SHEET_ID = key("/chat/smileys.png");
    public static final Object defaultIconId = key("/ui/default.png");
    public static final Object iconKey = key("/chat/add.png");
    public static final Object folderIcon = key("/files/folder.png");
    public static final Object parentIcon = key("/files/parent.png");
    public static final Object unknownIcon = key("/files/_icon.png");
    public static final Object roomIcon = key("/chat/chatroom.png");
    public static final Object onlineIcon = key("/chat/online.png");
    public static final Object awayMarker = key("/chat/away.png");
    public static final Object contactIcon = key("/contacts/contact.png");
    public static final Object newMessageKey = key("/chat/message.png");
    public static final Object selectedKey = key("/chat/selected.png");

    static {
        refresh();
    }

    // Recomputes the fonts and metrics after fontSizeIndex has changed.
    public static void refresh()
    {
        int size = FONT_SIZES[Math.max(0, Math.min(fontSizeIndex, FONT_SIZES.length - 1))];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            FONT_SIZES[Math.min(fontSizeIndex + 1, FONT_SIZES.length - 1)]);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        lineSpacing = 0;
        lineHeight = fontHeight + lineSpacing;
        textOffset = 0;
        menuPadding = 4;
        snapshotHeight = fontHeight + 4;
        bannerHeight = smallFont.getHeight();
        bannerBackground = createGradient(bannerHeight, 0x4A7EB5, 0x2A5E95);
    }

    public static void registerImage(Object key, String path)
    {
        paths.put(key, path);
    }

    private static Object key(String path)
    {
        Object key = new Object();
        registerImage(key, path);
        return key;
    }

    // The image of a key, loaded on first use; an Image key is returned as it is.
    public static Image get(Object key)
    {
        if (key instanceof Image)
            return (Image)key;
        if (key == null)
            return placeholder;
        synchronized (images) {
            Image image = (Image)images.get(key);
            if (image == null) {
                image = loadResource((String)paths.get(key));
                images.put(key, image);
            }
            return image;
        }
    }

    // The image of a key scaled down to a small icon.
    public static Image loadIcon(Object key)
    {
        Image image = get(key);
        synchronized (smallIcons) {
            Image small = (Image)smallIcons.get(image);
            if (small == null) {
                small = createSmallIcon(image);
                smallIcons.put(image, small);
            }
            return small;
        }
    }

    // Scales an image down so that it is no taller or wider than a line of small text.
    public static Image createSmallIcon(Image image)
    {
        int size = smallFont.getHeight();
        int w = image.getWidth();
        int h = image.getHeight();
        if (w <= size && h <= size)
            return image;
        int nw = (w >= h) ? size : Math.max(1, w * size / h);
        int nh = (h >= w) ? size : Math.max(1, h * size / w);
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[nw * nh];
        for (int y = 0; y < nh; y++)
            for (int x = 0; x < nw; x++)
                dst[y * nw + x] = src[(y * h / nh) * w + x * w / nw];
        return Image.createRGBImage(dst, nw, nh, true);
    }

    private static Image loadResource(String path)
    {
        if (path == null)
            return placeholder;
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return placeholder;
        }
    }

    private static Image createBox(int w, int h, int argb)
    {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = argb;
        return Image.createRGBImage(rgb, w, h, true);
    }

    // A one pixel wide column fading from one colour to another.
    private static Image createGradient(int h, int from, int to)
    {
        int[] rgb = new int[Math.max(1, h)];
        for (int i = 0; i < rgb.length; i++) {
            int r = ((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * i / rgb.length;
            int g = ((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * i / rgb.length;
            int b = (from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * i / rgb.length;
            rgb[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return Image.createRGBImage(rgb, 1, rgb.length, true);
    }

    // Spinner frames: a ring of dots, the lit dot moving one place per frame.
    private static Image[] createFrames(int count, int size)
    {
        Image[] result = new Image[count];
        int c = size / 2;
        int radius = size / 2 - 3;
        for (int f = 0; f < count; f++) {
            int[] rgb = new int[size * size];
            for (int d = 0; d < count; d++) {
                double angle = 2 * Math.PI * d / count;
                int px = c + (int)(radius * Math.cos(angle));
                int py = c + (int)(radius * Math.sin(angle));
                int age = (f - d + count) % count;
                int alpha = 255 - age * 200 / count;
                for (int y = py - 1; y <= py + 1; y++)
                    for (int x = px - 1; x <= px + 1; x++)
                        if (x >= 0 && y >= 0 && x < size && y < size)
                            rgb[y * size + x] = (alpha << 24) | 0xFFFFFF;
            }
            result[f] = Image.createRGBImage(rgb, size, size, true);
        }
        return result;
    }
}
