package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a time picker.
 */
public final class TimeItem
		extends Widget
		implements DateCallback, Actionable
{
	/**
	 * The background color.
	 */
	private int backgroundColor = -1;
	/**
	 * The text color.
	 */
	private int textColor = -1;

	/**
	 * The title text.
	 */
	private String title;

	/**
	 * The title text color.
	 */
	private int titleColor = -1;

	/**
	 * The associated label
	 */
	private String label;
	/**
	 * The time.
	 */
	private long timestamp;
	private int format;

	/**
	 * The time text.
	 */
	private String formattedValue;

	/**
	 * Creates a time item.
	 *
	 * @param screen      the parent screen
	 * @param title       the title text (may be <code>null</code>)
	 * @param label       the label text (may be <code>null</code>)
	 * @param timestamp   the time
	 * @param displayMode the display mode
	 */
	private TimeItem(ListScreen screen, String title, String label, long timestamp, int displayMode)
	{
		super(screen, 3);
		this.title = title;
		setPickerLabel(label);
		format = displayMode;
		setTimestamp(timestamp);
	}

	/**
	 * Sets the associated label.
	 *
	 * @param label the associated label text
	 */
	private void setPickerLabel(String label)
	{
		this.label = label == null ? title : label;
	}

	/**
	 * Sets the time.
	 *
	 * @param timestamp the time
	 */
	private void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
		if (timestamp == 0)
		{
			formattedValue = "";
		}
		else if (format == 1)
		{
			formattedValue = TimeFormatter.formatDateOptionalYear(timestamp, true);
		}
		else if (format == 2)
		{
			formattedValue = TimeFormatter.formatTimeWithSeconds(timestamp, true);
		}
		else if (format == 3)
		{
			formattedValue = TimeFormatter.formatDateTime(timestamp, true, true);
		}
	}

	public String getValue()
	{
		return String.valueOf(timestamp);
	}

	public int getHeight()
	{
		return ImageCache.lineHeight + (TextUtil.isEmpty(title) ? 0 : ImageCache.lineHeight) + 2 * 2;
	}

	public int getWidth()
	{
		return width;
	}

	public boolean hasUrl()
	{
		return true;
	}

	public void paintContent(Graphics g, int x, int y, int width, int top, boolean focus)
	{
		// Initialize.
		int w = this.width;
		x += 2 * 2;
		y += top;
		w -= 8;
		int h = ImageCache.lineHeight;

		// Draw the optional title.
		if (!TextUtil.isEmpty(title))
		{
			TextRange.drawTextRange(g, title, 0, title.length(), g.getFont().stringWidth(title), x, y, titleColor < 0 ? Colors.defaultTextColor : titleColor, -1, -1, -1, style);
			y += g.getFont().getHeight();
		}

		// Draw the label.
		int c = Colors.defaultTextColor;
		if (focus)
		{
			c = Colors.selectedColor;
			StreamUtil.drawBox(g, x, y, w, h, Colors.focusBackgroundColor, Colors.focusFillColor, Colors.focusShadowColor, Colors.focusBackgroundColor < 0 ? Colors.focusShadowColor : Colors.focusBackgroundColor);
		}
		else
		{
			if (textColor >= 0)
			{
				c = textColor;
			}

			StreamUtil.drawBox(g, x, y, w, h, backgroundColor < 0 ? 0xffffff : backgroundColor, 0xcccccc, Colors.borderColor, 0xffffff);
		}
		x += 2 * 2;
		w -= 8;
		String str2 = this.formattedValue;
		if (!TextUtil.isEmpty(str2))
		{
			g.setColor(c);
			TextUtil.drawTruncated(str2, 0, str2.length(), w, g, x, y, style);
		}
	}

	public void registerUrl()
	{
		new DateTimePicker(label, format).show(timestamp, this);
	}

	public void updateTimestamp(long timestamp)
	{
		setTimestamp(timestamp);

		// Reset the display.
		screen.onReset();
		screen.fireItemChange(this);
	}

	public Widget newInstance(String url)
	{
		TimeItem copy = new TimeItem(screen, null, null, 0, 1);
		copy.backgroundColor = backgroundColor;
		copy.label = label;
		copy.title = title;
		copy.titleColor = titleColor;
		copy.format = format;
		copy.textColor = textColor;
		copy.timestamp = timestamp;
		copy.formattedValue = formattedValue;
		return copy;
	}

	/**
	 * Creates a time item from the given stream.
	 *
	 * @param screen the parent screen
	 * @param is     the stream from which to read the data
	 * @throws IOException if the stream could not be read
	 */
	public TimeItem(ListScreen screen, InputStream is) throws IOException
	{
		this(screen, null, null, 0, 1);
		removeStyle(Widget.rtlStyleBit);
		StreamUtil.readEntries(is, this);
	}

	public void applyField(byte fieldType, byte[] bytes) throws IOException
	{
		switch (fieldType)
		{
			case 7:
			{
				backgroundColor = StreamUtil.readIntFromBytes(bytes);
				break;
			}
			case 2:
			{
				title = TextUtil.decodeUtf8(bytes);
				break;
			}
			case 6:
			{
				titleColor = StreamUtil.readIntFromBytes(bytes);
				break;
			}
			case 4:
			{
				format = StreamUtil.readIntFromBytes(bytes);
				break;
			}
			case 1:
			{
				setLabel(TextUtil.decodeUtf8(bytes));
				break;
			}
			case 3:
			{
				setPickerLabel(TextUtil.decodeUtf8(bytes));
				break;
			}
			case 8:
			{
				textColor = StreamUtil.readIntFromBytes(bytes);
				break;
			}
			case 5:
			{
				setTimestamp(StreamUtil.readLongFromBytes(bytes));
				break;
			}
			default:
			{
				super.applyField(fieldType, bytes);
				break;
			}
		}
	}
}
