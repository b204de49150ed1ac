/*
 * A list widget that shows an image with an optional overlay below it, or a bordered caption box
 * when there is no image. It is filled from a stream: the stream constructor calls
 * StreamUtil.readEntries, which hands each field to applyField, and nested type-5 entries become
 * child items. A label starting with "mosnapshot:" turns the item into a camera field. Activating
 * it starts a video capture, onPhotoCaptured stores the picture, and write sends the captured
 * bytes once. A child with parent2 set is placed at its parent's position plus posX/posY and is
 * painted clipped to the parent's visible area.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SnapshotItem extends Widget implements Actionable, CaptureCallback, Named
{
	public Image image;

	/**
	 * When true, getContentWidth and getContentHeight report width2/height2 instead of the image
	 * size, and paintContent draws only the region starting at regionX/regionY. Any setImage with
	 * a non-null image clears it.
	 */
	private boolean sizeFixed;
	private int regionX, regionY;

	public int width2, height2;

	private String label;

	public String source;

	public boolean dataLoaded = false;

	/**
	 * Keeps the unscaled image whenever the shown image has been scaled down to maxWidth.
	 */
	private Image originalImage;
	private int maxWidth;
	private boolean floating = false;
	private boolean breakable = true;
	private boolean hidden = false;

	public byte[]				snapshotData;

	private boolean transparent = false;

	public Image overlayImage;

	public String altText;

	private Vector children;

	private SnapshotItem parent2;

	/**
	 * Offsets relative to parent2's start position; they are only used while parent2 is set.
	 */
	private short posX, posY;

	private String elementId;

	private String title;

	public SnapshotItem(ListScreen screen, String label, Image image, int style, String url, boolean sizeFixed, int x, int y, int w, int h)
	{
		super(screen, style);
		this.image = image;
		this.label = label;
		this.sizeFixed = sizeFixed;
		this.regionX = x;
		this.regionY = y;
		this.width2 = w;
		this.height2 = h;
		setUrl(url);
	}

	public SnapshotItem(ListScreen screen, Image image)
	{
		this(screen, null, image, 3, null, false, 0, 0, 0, 0);
	}

	public SnapshotItem(ListScreen screen, Image image, int style)
	{
		this(screen, null, image, style, null, false, 0, 0, 0, 0);
	}

	/**
	 * The given image is kept as originalImage and the displayed copy is scaled to maxWidth.
	 */
	public SnapshotItem(ListScreen screen, Image image, int style, String url, int maxWidth)
	{
		super(screen, style);
		originalImage = image;
		this.maxWidth = maxWidth;
		this.image = StreamUtil.scaleImage(image, maxWidth);
		setUrl(url);
	}

	public SnapshotItem setBounds(int x, int y, int w, int h)
	{
		this.regionX = x;
		this.regionY = y;
		this.width2 = w;
		this.height2 = h;
		sizeFixed = true;
		return this;
	}

	/**
	 * initSnapshot is re-run so that a label switched to snapshot mode gets its default caption
	 * and maxWidth.
	 */
	public void setLabel(String text)
	{
		super.setLabel(text);
		initSnapshot();
	}

	private SnapshotItem setFloating(boolean floating)
	{
		this.floating = floating;
		return this;
	}

	public SnapshotItem setBreakable(boolean breakable)
	{
		this.breakable = breakable;
		return this;
	}

	/**
	 * Images wider than maxWidth are scaled down, for example a 640-pixel photo with maxWidth 200.
	 * A null image leaves sizeFixed unchanged, so a fixed box keeps its size.
	 */
	public void setImage(Image image)
	{
		this.image = image;
		if (image != null)
		{
			this.sizeFixed = false;
			if (this.maxWidth > 0)
			{
				if (this.image.getWidth() > this.maxWidth)
				{
					this.originalImage = this.image;
					this.image = StreamUtil.scaleImage(this.image, this.maxWidth);
				}
			}
		}
	}

	private boolean isSnapshotMode()
	{
		return TextUtil.startsWithIgnoreCase(getLabel(), "mosnapshot:");
	}

	private int getContentWidth()
	{
		final Image image = this.image;
		if (this.sizeFixed)
		{
			return this.width2;
		}
		else
		{
			if (image == null)
			{
				return 0;
			}
			else
			{
				return image.getWidth();
			}
		}
	}

	private int getContentHeight()
	{
		final Image image = this.image;
		if (this.sizeFixed)
		{
			return this.height2;
		}
		else
		{
			if (image == null)
			{
				return 0;
			}
			else
			{
				return image.getHeight();
			}
		}
	}

	private int getBoxWidth()
	{
		return getContentWidth();
	}

	/**
	 * The overlay is stacked below the content, so a 40-pixel image with a 12-pixel overlay gives
	 * 52.
	 */
	public int getBoxHeight()
	{
		final Image overlayImage = this.overlayImage;
		return getContentHeight() + (overlayImage == null ? 0 : overlayImage.getHeight());
	}

	public String getValue()
	{
		return TextUtil.nullToEmpty(elementId);
	}

	public String getSubmitVerb()
	{
		return title;
	}

	/**
	 * True only when the item has both a URL and a title.
	 */
	public boolean isReady()
	{
		return !TextUtil.isEmpty(getUrl()) && !TextUtil.isEmpty(title);
	}

	/**
	 * Snapshot fields open the camera; all other items are reported to the screen as an action.
	 */
	public void registerUrl()
	{
		if (isSnapshotMode())
		{
			takeSnapshot();
		}
		else
		{
			screen.onItemAction(this);
		}
	}

	private void takeSnapshot()
	{
		if (VideoSnapshot.isSupported())
		{
			VideoSnapshot.getCaptureInstance().startVideoCapture(this);
		}
		else
		{
			BaseScreen.display.currentScreen.showWithType(Strings.get("Snapshot not permitted by phone"), 1);
		}
	}

	// the camera picture of a snapshot field
	public void onPhotoCaptured(byte[] data, Image image)
	{
		// The image change and the item-change notification are made between the screen's
		// suspendRepaint(false) and suspendRepaint(true) calls. setImage clears sizeFixed, so the
		// photo's own size drives layout.
		if (screen != null)
		{
			screen.suspendRepaint(false);
		}
		setImage(image);
		this.snapshotData = data;
		if (screen != null)
		{
			screen.fireItemChange(this);
			screen.suspendRepaint(true);
		}
	}

	/**
	 * Nothing is written for an empty label. A snapshot field writes its label and the captured
	 * bytes, then drops them, so later writes send nothing until a new capture. Other items write
	 * the label and getValue, which is "" when elementId is null.
	 */
	public void write(OutputStream out) throws IOException
	{
		if (TextUtil.isEmpty(getLabel()))
		{
			return;
		}
		if (isSnapshotMode())
		{
			if (snapshotData != null)
			{
				StreamUtil.writeShortLengthBytes(out, TextUtil.toUtf8Bytes(getLabel()));
				StreamUtil.writeBytes(out, snapshotData);
				snapshotData = null;
			}
		}
		else
		{
			StreamUtil.writeShortLengthBytes(out, TextUtil.toUtf8Bytes(getLabel()));
			StreamUtil.writeShortLengthBytes(out, TextUtil.toUtf8Bytes(getValue()));
		}
	}

	/**
	 * result receives the next cursor x, the next cursor y and the current line bottom. A child
	 * only takes its parent's start plus posX/posY and hands the cursor back unchanged.
	 */
	public void placeAt(Font font, short x, int y, short x2, int y2, short screenWidth, int[] result)
	{
		Widget p;
		if ((p = parent2) != null)
		{
			startX = (short) (p.startX + posX);
			startY = (short) (p.startY + posY);
			result[0] = x;
			result[1] = y;
			result[2] = y2;
			return;
		}

		startX = x;
		startY = y;
		final int boxWidth = getBoxWidth();
		// does not fit on the current line: wrap to the next one
		if (startX + 3 + boxWidth > screenWidth + x2)
		{
			startX = x2;
			startY = y2;
		}
		// An item taller than two font lines (more than 28 pixels with a 14-pixel font) that is
		// neither floating nor unbreakable gets its own line and style bit 7.
		if (!floating && breakable && getBoxHeight() > font.getHeight() * 2)
		{
			startY = y2;
			startX = x2;
			addStyle(7);
		}
		// centered
		if ((style & 4) != 0)
		{
			// With screenWidth 120 and a 50-pixel box, startX is x2 + (120 - 56) / 2 = x2 + 32.
			startX = (short) (x2 + (screenWidth - (getBoxWidth() + 6)) / 2);
		}
		// The cursor is computed before right alignment mirrors startX, so the next item follows
		// the unmirrored position.
		result[0] = startX + boxWidth + 6;
		result[1] = startY;
		result[2] = Math.max(y2, startY + (floating ? 0 : getHeight()));
		// right-aligned
		if ((style & 8) != 0)
		{
			// Mirrors startX inside the line: for screenWidth 120, x2 0, startX 10 and width 50,
			// the new startX is 120 - 10 - 50 - 6 = 54.
			startX = (short) (screenWidth - startX - boxWidth - 6 + x2 * 2);
		}
		// line break after the item
		if ((style & 2) != 0 || result[0] >= screenWidth + x2)
		{
			result[0] = x2;
			result[1] = result[2];
		}
	}

	public boolean isEffectivelyVisible()
	{
		boolean visible = super.isEffectivelyVisible();
		SnapshotItem widget = this;
		// Walks the parent2 chain and stops when it returns to this item or when visibility is
		// already false.
		while ((widget = widget.parent2) != null && widget != this && visible)
		{
			visible = visible && widget.visible;
		}
		return visible;
	}

	/**
	 * Hands the parsed children to the caller and forgets them, so each child list is taken only
	 * once.
	 */
	public Vector drainChildren()
	{
		final Vector vector = children;
		children = null;
		return vector;
	}

	public int getHeight()
	{
		// A top-level item without an absolute position gets a 6-pixel margin; children and
		// absolutely positioned items get none.
		return getBoxHeight() + (parent2 == null && !super.hasAbsolutePosition() ? 6 : 0);
	}

	public int getWidth()
	{
		return getBoxWidth() + (parent2 == null && !super.hasAbsolutePosition() ? 6 : 0);
	}

	public String getStringProperty(String property)
	{
		if (TextUtil.equalsOptionalCase("src", property, true))
		{
			return source;
		}
		else if (TextUtil.equalsOptionalCase("parent", property, true))
		{
			Widget p;
			if ((p = parent2) != null)
			{
				return p.name;
			}
			else
			{
				return "";
			}
		}
		else
		{
			return super.getStringProperty(property);
		}
	}

	public void setStringProperty(String property, String value)
	{
		if (TextUtil.equalsOptionalCase("src", property, true))
		{
			source = value;
			setImage((Image) null);
		}
		else if (TextUtil.equalsOptionalCase("parent", property, true))
		{
			// A non-empty value links the item only when it names a SnapshotItem on the screen;
			// any other match leaves parent2 as it was. An empty value detaches the item.
			if (!TextUtil.isEmpty(value))
			{
				Widget p;
				if ((p = screen.findItemByKey(value)) instanceof SnapshotItem)
				{
					parent2 = (SnapshotItem) p;
					screen.onReset();
				}
			}
			else
			{
				parent2 = null;
				screen.onReset();
			}
		}
		else
		{
			super.setStringProperty(property, value);
		}
	}

	public int getIntProperty(String property)
	{
		if (TextUtil.equalsOptionalCase("posX", property, true))
		{
			return posX;
		}
		else if (TextUtil.equalsOptionalCase("posY", property, true))
		{
			return posY;
		}
		else if (TextUtil.equalsOptionalCase("width", property, true))
		{
			// Reports the effective size, so with sizeFixed false this is the image width, not
			// width2.
			return getContentWidth();
		}
		else if (TextUtil.equalsOptionalCase("height", property, true))
		{
			return getContentHeight();
		}
		else
		{
			return super.getIntProperty(property);
		}
	}

	public void setIntProperty(String property, int value)
	{
		if (TextUtil.equalsOptionalCase("posX", property, true))
		{
			// The value is cast to short, so values outside the short range wrap around.
			posX = (short) value;
			screen.onReset();
		}
		else if (TextUtil.equalsOptionalCase("posY", property, true))
		{
			posY = (short) value;
			screen.onReset();
		}
		else if (TextUtil.equalsOptionalCase("width", property, true))
		{
			// width2 only affects layout while sizeFixed is true.
			width2 = value;
			screen.onReset();
		}
		else if (TextUtil.equalsOptionalCase("height", property, true))
		{
			height2 = value;
			screen.onReset();
		}
		else
		{
			super.setIntProperty(property, value);
		}
	}

	public void paintContent(Graphics g, int offsetX, int offsetY, int screenWidth, int screenHeight, boolean selected)
	{
		SnapshotItem p;
		if ((p = parent2) != null)
		{
			final int x = offsetX + startX;
			final int y = offsetY + screenHeight;
			final int width2 = getWidth();
			final int height2 = getHeight();
			final int origClipX = g.getClipX();
			final int origClipY = g.getClipY();
			final int origClipW = g.getClipWidth();
			final int origClipH = g.getClipHeight();
			// The clip is narrowed to the parent's visible rectangle, shifted by this item's
			// vertical offset. The original clip is restored before returning, so later items are
			// not clipped.
			g.setClip((p.startX + offsetX), (p.startY + offsetY) - (startY - screenHeight), (p.getVisibleWidth()), (p.getVisibleHeight()));
			final Image image = this.image;
			if (image != null)
			{
				g.drawImage(image, x, y, 0);
			}
			if (!TextUtil.isEmpty(getUrl()) && !hidden)
			{
				// The frame is drawn only for linked children that are not hidden. 13421772 is the
				// gray used for unselected frames here and for captions below.
				g.setColor(selected ? Colors.focusColor : 13421772);
				g.drawRect(x, y, width2, height2);
			}
			g.setClip(origClipX, origClipY, origClipW, origClipH);
			return;
		}

		final int width2 = getBoxWidth();
		final int height2 = getBoxHeight();
		final int y = (absoluteX == -32768 ? (3) : 0) + offsetY + screenHeight - 0;
		final int x = (absoluteY == -32768 ? (3) : 0) + offsetX + startX - 0;
		final Image image = this.image;
		if (image == null)
		{
			if (!hidden)
			{
				g.setColor(Colors.borderColor);
				g.drawRect(x, y, width2 - (2), height2 - (2));
				if (!TextUtil.isEmpty(label))
				{
					g.setColor(13421772);
					// The caption is centered in both directions inside the empty box.
					g.drawString(label, x + (width2 - g.getFont().stringWidth(label)) / 2, y + ImageCache.textOffset + (height2 - g.getFont().getHeight()) / 2, 0);
				}
			}
		}
		else
		{
			if (sizeFixed)
			{
				int xx = x;
				int yy = 0;
				try
				{
					// An image smaller than the fixed box is centered: width2 100 with a 60-pixel
					// image moves it 20 pixels right.
					if (this.width2 > image.getWidth())
					{
						xx += (this.width2 - image.getWidth()) / 2;
					}
					if (this.height2 > image.getHeight())
					{
						yy += (this.height2 - image.getHeight()) / 2;
					}

					// The drawn region is the smaller of the box and the rest of the image after
					// regionX/regionY.
					g.drawRegion(image, this.regionX, this.regionY, Math.min(image.getWidth() - this.regionX, this.width2), Math.min(image.getHeight() - this.regionY, this.height2), 0, xx, y + yy, 0);
				}
				catch (final Exception ex)
				{
					// If drawRegion throws, the whole image is drawn instead, with the same
					// centering.
					int xxx = x;
					int yyy = y;
					if (this.width2 > image.getWidth())
					{
						xxx += (this.width2 - image.getWidth()) / 2;
					}
					if (this.height2 > image.getHeight())
					{
						yyy += (this.height2 - image.getHeight()) / 2;
					}
					g.drawImage(image, xxx, yyy, 0);
				}
			}
			else
			{
				g.drawImage(image, x, y, 0);
			}
			final Image overlayImage = this.overlayImage;
			// The overlay is centered horizontally under the content, unless it is
			// ImageCache.placeholder.
			if (overlayImage != null && overlayImage != ImageCache.placeholder)
			{
				final int imageWidth = getContentWidth();
				final int imageHeight = getContentHeight();
				g.drawImage(overlayImage, x + (imageWidth - overlayImage.getWidth()) / 2, y + imageHeight, 0);
			}
		}

		if (!hidden)
		{
			if (selected && (hasUrl()))
			{
				if (!MORANGE.instance.noImageShadow)
				{
					// The focus frame appears only on selected items that have a URL. The shaded
					// box is skipped when noImageShadow is set, and two rectangles are then drawn
					// 1 and 2 pixels outside the item.
					StreamUtil.drawShadedBox(g, (x + 1 - 1), (y + 1 - 1), (width2 + 2 - 0 + 1), (height2 + 2 - 0 + 1), -1, -1, Colors.shadowColors);
				}
				g.setColor(Colors.focusColor);
				for (int i = 1; i <= 2; i++)
				{
					g.drawRect(x - i - 1, y - i - 1, width2 + i * 2 - 0 + 1, height2 + i * 2 - 0 + 1);
				}
			}
		}
	}

	public Widget newInstance(String value)
	{
		// The copy shares the same Image and byte-array references rather than duplicating them.
		final SnapshotItem instance = new SnapshotItem(screen, null, 0);
		instance.label = this.label;
		instance.breakable = this.breakable;
		instance.overlayImage = this.overlayImage;
		instance.altText = this.altText;
		instance.image = this.image;
		instance.snapshotData = this.snapshotData;
		instance.source = this.source;
		instance.floating = this.floating;
		instance.dataLoaded = this.dataLoaded;
		instance.transparent = this.transparent;
		instance.maxWidth = this.maxWidth;
		instance.title = this.title;
		instance.hidden = this.hidden;
		instance.originalImage = this.originalImage;
		instance.parent2 = this.parent2;
		instance.posX = this.posX;
		instance.posY = this.posY;
		instance.height2 = this.height2;
		instance.width2 = this.width2;
		instance.regionX = this.regionX;
		instance.regionY = this.regionY;
		instance.sizeFixed = this.sizeFixed;
		instance.elementId = this.elementId;
		return instance;
	}

	private void initSnapshot()
	{
		// Only snapshot fields are adjusted. An empty caption gets the localized default and a
		// fixed box as wide as that text and ImageCache.snapshotHeight tall. A maxWidth of zero or
		// less becomes the list content width, so captured photos get scaled down.
		if (isSnapshotMode())
		{
			if (TextUtil.isEmpty(this.label))
			{
				this.label = Strings.get("Take a snapshot");
				setBounds(0, 0, (ImageCache.font.stringWidth(this.label)), ImageCache.snapshotHeight);
			}

			if (this.maxWidth <= 0)
			{
				this.maxWidth = ListScreen.getContentWidth();
			}
		}
	}

	public SnapshotItem(ListScreen screen, InputStream in) throws IOException
	{
		this(screen, null, 0);
		removeStyle(rtlStyleBit);
		StreamUtil.readEntries(in, this);
		initSnapshot();
		// Without an image, sizeFixed makes width2/height2 read from the stream define the empty
		// box.
		if (this.image == null)
		{
			this.sizeFixed = true;
		}
	}

	public void applyField(byte idx, byte[] value) throws IOException
	{
		switch (idx)
		{
			case SnapshotItem.PROP_CAPTION:
				// PROP_CAPTION sets only the drawn caption field. PROP_LABEL goes through
				// setLabel, which also drives snapshot mode.
				label = TextUtil.decodeUtf8(value);
				break;
			case SnapshotItem.PROP_CHILDPOSITION:
				// The field value holds two shorts: posX at byte offset 0 and posY at byte offset
				// 2.
				posX = (short) StreamUtil.readShortAt(value, 0);
				posY = (short) StreamUtil.readShortAt(value, 2);
				break;
			case SnapshotItem.PROP_CHILDREN:
				Vector c;
				// An existing children vector is reused and emptied. The list starts with a short
				// count, and each entry is a type byte followed by its fields.
				if ((c = children) == null)
				{
					c = new Vector();
				}
				c.removeAllElements();

				final ByteArrayInputStream bais = new ByteArrayInputStream(value);
				final int count = StreamUtil.readShortFromStream(bais);
				for (int i = 0; i < count; i++)
				{
					int itemId;

					// only nested snapshot items (type 5) are kept, others are skipped
					if ((itemId = bais.read()) != 5)
					{
						// Reading the entry with a null target consumes its fields from the stream
						// without keeping them.
						StreamUtil.readEntries(bais, (Actionable) null);
					}
					else
					{
						final SnapshotItem snapshotChild = new SnapshotItem(screen, bais);
						snapshotChild.parent2 = this;
						c.addElement(snapshotChild);
					}
				}

				// An empty child list is stored as null.
				if (c.isEmpty())
				{
					c = null;
				}
				children = c;
				break;
			case SnapshotItem.PROP_IMAGE:
				if (value != null)
				{
					image = ImageLoader.createImage(value, 0, value.length);
					dataLoaded = true;
					if (value != null)
					{
						// transparent records whether the image bytes start as PNG.
						transparent = ImageLoader.isPng(value, 0);
					}
				}
				break;
			case SnapshotItem.PROP_LABEL:
				setLabel(TextUtil.decodeUtf8(value));
				break;
			case SnapshotItem.PROP_VALUE:
				elementId = TextUtil.decodeUtf8(value);
				break;
			case SnapshotItem.PROP_TITLE:
				title = TextUtil.decodeUtf8(value);
				break;
			case SnapshotItem.PROP_URL:
				source = TextUtil.decodeUtf8(value);
				break;
			case SnapshotItem.PROP_FLAGS:
				final int flags = StreamUtil.readIntFromBytes(value);
				// Bit 1 sets floating, bit 2 sets breakable and bit 8 sets hidden. For example,
				// flags 10 give not floating, breakable and hidden.
				setFloating((flags & 1) != 0);
				setBreakable((flags & 2) != 0);
				hidden = (flags & 8) != 0;
				break;
			case SnapshotItem.PROP_OVERLAY:
				if (value != null)
				{
					overlayImage = ImageLoader.createImage(value, 0, value.length);
					dataLoaded = true;
				}
				break;
			case SnapshotItem.PROP_ALT:
				altText = TextUtil.decodeUtf8(value);
				break;
			case SnapshotItem.PROP_WIDTH:
				width2 = StreamUtil.readShortFromBytes(value);
				break;
			case SnapshotItem.PROP_HEIGHT:
				height2 = StreamUtil.readShortFromBytes(value);
				break;
			default:
				super.applyField(idx, value);
		}
	}

	/**
	 * Field ids dispatched by applyField; any other id falls through to Widget.applyField.
	 */
	private static final byte PROP_CAPTION = 0x01;

	private static final byte PROP_CHILDPOSITION = 0x10;

	private static final byte PROP_URL = 0x0b;
	private static final byte PROP_IMAGE = 0x07;
	private static final byte PROP_LABEL = 0x08;
	private static final byte PROP_OVERLAY = 0x0d;
	private static final byte PROP_ALT = 0x0e;

	private static final byte PROP_VALUE = 0x09;
	private static final byte PROP_TITLE = 0x0a;

	private static final byte PROP_CHILDREN = 0x0f;

	private static final byte PROP_WIDTH = 0x05;
	private static final byte PROP_HEIGHT = 0x06;

	private static final byte PROP_FLAGS = 0x0c;
}
