/*
 * A collapsible section widget for a list screen, with an optional bold title bar, an arrow image
 * that encodes its open state, and configurable colours and padding. Fields come either from a
 * tagged byte stream through applyField or from named string and int properties. Colour fields of
 * -1 fall back to theme colours at paint time. Type 2 sections have no width and only record a
 * vertical span; other types are inset by padding and painted with background, border and title
 * gradient. The open state is tested by comparing arrowImage by reference, so any assignment
 * should use one of the three static images.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Section extends Widget implements Actionable
{
	public String title;
	public byte titleAlign;
	private int bgColor;
	private int titleBgColor;
	private int titleColor;
	private int borderColor;
	public byte padding;
	/**
	 * Bit flags: 0x2 resizable, 0x4 keeps image width, 0x8 hides the header.
	 */
	public int attributes2;
	private static final Image arrowClosedImage;
	private static final Image arrowOpenImage;
	private static final Image arrowNoneImage;
	/**
	 * One of the three static arrow images, whose identity stands for the state closed, open or
	 * none.
	 */
	public Image arrowImage;
	public byte type;
	/**
	 * Set by placeAt only for type 2 sections, where it holds n3 as the bottom edge; getHeight
	 * measures from startY down to it.
	 */
	private int width3;
	public int contentHeight;

	/**
	 * State 0 is closed, 1 is open, and any other value means no arrow; setIntProperty("isOpen",
	 * 2) therefore removes the arrow.
	 */
	private void setArrowState(final byte b)
	{
		this.arrowImage = ((b == 0) ? Section.arrowClosedImage : ((b == 1) ? Section.arrowOpenImage : Section.arrowNoneImage));
	}

	public final boolean isResizable()
	{
		return (this.attributes2 & 0x2) != 0x0;
	}

	public final boolean keepsImageWidth()
	{
		return (this.attributes2 & 0x4) != 0x0;
	}

	private boolean isHeaderHidden()
	{
		return (this.attributes2 & 0x8) != 0x0;
	}

	public final Section withAttributes(final int attributes2)
	{
		this.attributes2 = attributes2;
		return this;
	}

	/**
	 * Lays out the section and fills array for the caller: index 0 gets n2, and indices 1 and 2
	 * get the y where content starts. Type 2 has zero width, starts 2 below n unless the header is
	 * hidden, and records n3 as its bottom. Other types are inset by padding on both sides; with
	 * n4 = 100 and padding 5, the width is 90, starting 5 right of startX.
	 */
	public final void placeAt(final Font font, final short startX, final int n, final short n2, final int n3, final short n4, final int[] array)
	{
		if (this.type == 2)
		{
			this.startX = startX;
			array[0] = n2;
			this.startY = n + (this.isHeaderHidden() ? 0 : 2);
			array[1] = n3;
			array[2] = n3;
			this.width3 = n3;
			this.width = 0;
			return;
		}
		this.width = (short) (n4 - this.padding * 2);
		this.startX = (short) (startX + this.padding);
		this.startY = n + 4;
		array[0] = n2;
		int n5;
		if (this.isHeaderHidden())
		{
			n5 = 0;
		}
		else
		{
			// Header height plus a 2-pixel gap; startY is already 4 below n.
			n5 = this.getVisibleHeight() + 2;
		}
		array[2] = (array[1] = this.startY + n5);
	}

	public final int getPaddingSize()
	{
		return 4 + this.padding;
	}

	/**
	 * Open and arrowless sections are selectable, closed ones are not; paintContent draws the
	 * background and border only for these.
	 */
	public final boolean isSelectable()
	{
		return this.arrowImage == Section.arrowOpenImage || this.arrowImage == Section.arrowNoneImage;
	}

	/**
	 * For type 2 this is the span recorded by placeAt. Otherwise it is the title bar height, the
	 * taller of the arrow and the bold font, or 0 without a title.
	 */
	public final int getHeight()
	{
		if (this.type == 2)
		{
			return this.width3 - this.startY;
		}
		if (TextUtil.isEmpty(this.title))
		{
			return 0;
		}
		return Math.max(this.arrowImage.getHeight(), ImageCache.boldFont.getHeight());
	}

	public final int getWidth()
	{
		if (this.type == 2)
		{
			return 0;
		}
		return this.width;
	}

	/**
	 * Only type 1 sections that have an arrow and a visible header report true.
	 */
	public final boolean hasUrl()
	{
		return this.type == 1 && this.arrowImage != Section.arrowNoneImage && !this.isHeaderHidden();
	}

	/**
	 * Switches between closed and open, then tells the screen the item changed and resets it;
	 * arrowless sections are left unchanged.
	 */
	public final void registerUrl()
	{
		if (this.arrowImage == Section.arrowNoneImage)
		{
			return;
		}
		this.arrowImage = ((this.arrowImage == Section.arrowClosedImage) ? Section.arrowOpenImage : Section.arrowClosedImage);
		this.screen.fireItemChange(this);
		this.screen.onReset();
	}

	/**
	 * true removes the arrow and false shows it open, so either way the section becomes
	 * selectable.
	 */
	public final Section setOpen(final boolean b)
	{
		final ListScreen screen = this.screen;
		this.arrowImage = (b ? Section.arrowNoneImage : Section.arrowOpenImage);
		screen.fireItemChange(this);
		this.screen.onReset();
		return this;
	}

	public final String getStringProperty(final String s)
	{
		if (TextUtil.equalsOptionalCase("title", s, true))
		{
			return this.title;
		}
		return super.getStringProperty(s);
	}

	/**
	 * Colours are parsed as hexadecimal, and an unparsable string keeps the current colour. Colour
	 * changes mark all screens dirty and repaint; a title change resets this screen instead.
	 */
	public final void setStringProperty(final String title, final String s)
	{
		if (TextUtil.equalsOptionalCase("title", title, true))
		{
			this.title = s;
			this.screen.onReset();
			return;
		}
		if (TextUtil.equalsOptionalCase("bgColor", title, true))
		{
			this.bgColor = TextUtil.parseIntOr(s, 16, this.bgColor);
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
			return;
		}
		if (TextUtil.equalsOptionalCase("titleBgColor", title, true))
		{
			this.titleBgColor = TextUtil.parseIntOr(s, 16, this.titleBgColor);
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
			return;
		}
		if (TextUtil.equalsOptionalCase("titleColor", title, true))
		{
			this.titleColor = TextUtil.parseIntOr(s, 16, this.titleColor);
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
			return;
		}
		if (TextUtil.equalsOptionalCase("borderColor", title, true))
		{
			this.borderColor = TextUtil.parseIntOr(s, 16, this.borderColor);
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
			return;
		}
		super.setStringProperty(title, s);
	}

	public final int getIntProperty(final String s)
	{
		if (TextUtil.equalsOptionalCase("type", s, true))
		{
			return this.type;
		}
		if (TextUtil.equalsOptionalCase("isOpen", s, true))
		{
			// Reports the arrow state with the same 0, 1 and 2 codes that setArrowState accepts.
			if (this.arrowImage == Section.arrowClosedImage)
			{
				return 0;
			}
			if (this.arrowImage == Section.arrowOpenImage)
			{
				return 1;
			}
			return 2;
		}
		else
		{
			if (TextUtil.equalsOptionalCase("attributes", s, true))
			{
				return this.attributes2;
			}
			return super.getIntProperty(s);
		}
	}

	public final void setIntProperty(final String s, final int n)
	{
		if (TextUtil.equalsOptionalCase("type", s, true))
		{
			this.type = (byte) n;
			return;
		}
		if (TextUtil.equalsOptionalCase("isOpen", s, true))
		{
			this.setArrowState((byte) n);
			this.screen.onReset();
			return;
		}
		if (TextUtil.equalsOptionalCase("attributes", s, true))
		{
			this.attributes2 = n;
			this.screen.onReset();
			return;
		}
		super.setIntProperty(s, n);
	}

	/**
	 * Paints nothing for type 2 or when the header is hidden. Background and border are drawn only
	 * for unhighlighted selectable sections and are sized by contentHeight. When b is set, the
	 * title bar gets the selection gradient and a top edge; otherwise it gets a plain gradient.
	 */
	public final void paintContent(final Graphics canvas, final int n, final int n2, final int n3, final int n4, final boolean b)
	{
		if (this.type == 2)
		{
			return;
		}
		final int n5 = n2 + n4;
		final int n6 = n + this.startX;
		final int width = this.width;
		final String title = this.title;
		// Highlighted text colour chosen here is replaced by white (0xFFFFFF) whenever a title bar
		// is drawn.
		int n7 = b ? Colors.selectedText : ((this.titleColor < 0) ? Colors.sectionTitle : this.titleColor);
		// Title bar height: bold font height plus 2, or 0 without a title.
		final int n8 = TextUtil.isEmpty(title) ? 0 : (2 + ImageCache.boldFont.getHeight());
		final int hasTitle = TextUtil.isEmpty(title) ? 0 : 1;
		final int n9 = (this.borderColor < 0) ? Colors.sectionBorder : this.borderColor;
		if (this.isHeaderHidden())
		{
			return;
		}
		if (this.isSelectable())
		{
			final int n10 = this.isSelectable() ? this.contentHeight : this.getHeight();
			final int n11 = hasTitle != 0 ? 0 : n8;
			final int n12 = n10 - n11;
			final int n13 = n5 + n11;
			if (!b)
			{
				canvas.setColor((this.bgColor < 0) ? Colors.sectionBackground : this.bgColor);
				canvas.fillRect(n6, n13, width, n12);
				canvas.setColor(n9);
				canvas.drawRect(n6, n13, width, n12);
			}
		}
		if (hasTitle != 0)
		{
			if (b)
			{
				n7 = 16777215;
				GradientCache.drawGradient(canvas, n6, n5, width, n8, Colors.selectionGradientStart, Colors.selectionGradientEnd, false);
				canvas.setColor(Colors.selectionEdge);
				canvas.drawLine(n6, n5, n6 + width - 1, n5);
			}
			else
			{
				GradientCache.drawGradient(canvas, n6, n5, width, n8, (this.titleBgColor < 0) ? Colors.sectionTitleBackground : this.titleBgColor);
			}
			if (this.arrowImage != Section.arrowNoneImage)
			{
				canvas.drawImage(this.arrowImage, n6 + width - this.arrowImage.getWidth() - 4, n5 + (n8 - this.arrowImage.getHeight()) / 2, 0);
			}
		}
		final int n15 = n5 + (n8 - ImageCache.boldFont.getHeight()) / 2;
		int n16 = 0;
		int max = n6 + n16 + 4;
		// Room for the text: section width less the arrow width, if there is an arrow, and a
		// 4-pixel margin.
		final int n17 = width - n16 - ((this.arrowImage == Section.arrowNoneImage) ? 0 : this.arrowImage.getWidth()) - 4;
		int n18 = 0;
		canvas.setFont(ImageCache.boldFont);
		if (this.titleAlign == 1)
		{
			// Example: 80 pixels available and a 30-pixel title give an offset of 25; a negative
			// offset from an over-long title is discarded by the max.
			final int n19 = (n17 - canvas.getFont().stringWidth(title)) / 2;
			max = Math.max(max, max + n19);
		}
		if (this.titleAlign == 2)
		{
			// Align 2 passes anchor flag 0x8 to drawTruncated; any other align value leaves the
			// flags at 0.
			n18 = 0x8 | n18;
		}
		canvas.setColor(n7);
		// title.length() is evaluated here, so title must be non-null whenever a non-type-2
		// section with a visible header is painted.
		TextUtil.drawTruncated(title, 0, title.length(), n17, canvas, max, n15, n18);
	}

	/**
	 * Copies every Section field into a new section on the same screen; s is not used.
	 */
	public final Widget newInstance(final String s)
	{
		final Section section = new Section(this.screen, "", -1, true, (byte) 1);
		section.attributes2 = this.attributes2;
		section.bgColor = this.bgColor;
		section.borderColor = this.borderColor;
		section.width3 = this.width3;
		section.contentHeight = this.contentHeight;
		section.arrowImage = this.arrowImage;
		section.title = this.title;
		section.titleAlign = this.titleAlign;
		section.titleBgColor = this.titleBgColor;
		section.titleColor = this.titleColor;
		section.type = this.type;
		section.padding = this.padding;
		return section;
	}

	/**
	 * b picks the open arrow when true and the closed arrow otherwise. Colour overrides other than
	 * bgColor start at -1 and padding starts at 5.
	 */
	public Section(final ListScreen listScreen, final String title, final int bgColor, final boolean b, final byte type)
	{
		super(listScreen, 3);
		this.bgColor = -1;
		this.titleBgColor = -1;
		this.titleColor = -1;
		this.borderColor = -1;
		this.padding = 5;
		this.attributes2 = 0;
		this.width3 = 0;
		this.title = title;
		this.bgColor = bgColor;
		this.arrowImage = (b ? Section.arrowOpenImage : Section.arrowClosedImage);
		this.type = type;
		this.contentHeight = 0;
	}

	/**
	 * Clears the RTL style bit, then reads tagged fields through applyField; a section left
	 * without a title gets no arrow.
	 */
	public Section(final ListScreen listScreen, final InputStream inputStream) throws IOException
	{
		this(listScreen, "", -1, true, (byte) 1);
		super.removeStyle(Widget.rtlStyleBit);
		StreamUtil.readEntries(inputStream, this);
		if (TextUtil.isEmpty(this.title))
		{
			this.arrowImage = Section.arrowNoneImage;
		}
	}

	/**
	 * Tags 1 to 10 set section fields. The colour and attribute tags decode an int from the bytes,
	 * while the others use only the first byte. Any other tag goes to Widget.
	 */
	public final void applyField(final byte b, final byte[] array) throws IOException
	{
		switch (b)
		{
			case 1:
			{
				this.bgColor = StreamUtil.readIntFromBytes(array);
				return;
			}
			case 2:
			{
				this.setArrowState(array[0]);
				return;
			}
			case 3:
			{
				this.type = array[0];
				return;
			}
			case 4:
			{
				this.title = TextUtil.decodeUtf8(array);
				return;
			}
			case 5:
			{
				this.attributes2 = StreamUtil.readIntFromBytes(array);
				return;
			}
			case 6:
			{
				this.titleAlign = array[0];
				return;
			}
			case 7:
			{
				this.titleBgColor = StreamUtil.readIntFromBytes(array);
				return;
			}
			case 8:
			{
				this.titleColor = StreamUtil.readIntFromBytes(array);
				return;
			}
			case 9:
			{
				this.borderColor = StreamUtil.readIntFromBytes(array);
				return;
			}
			case 10:
			{
				this.padding = array[0];
				return;
			}
			default:
			{
				super.applyField(b, array);
			}
		}
	}

	static
	{
		// Loaded once when the class initialises; the no-arrow state shares the cache's
		// placeholder image.
		arrowClosedImage = ImageCache.get(ImageCache.CLOSED_ARROW);
		arrowOpenImage = ImageCache.get(ImageCache.OPEN_ARROW);
		arrowNoneImage = ImageCache.placeholder;
	}
}
