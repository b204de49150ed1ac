package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a search panel that could be visible or hidden.
 */
public final class SearchField extends TimerTask implements ValueSink
{

	/**
	 * The length of the search keyword typed by the user.
	 */
	public int length = 0;
	public char[] buffer = new char[100];

	/**
	 * The preferred height.
	 */
	private static int height = ImageCache.lineHeight + 2 + 2;

	private boolean cursorVisible = true;

	/**
	 * The multi tap data table.
	 */
	private static final String[] keyLetters = {
		" 0",
		".@1",
		"abc2",
		"def3",
		"ghi4",
		"jkl5",
		"mno6",
		"pqrs7",
		"tuv8",
		"wxyz9"
	};

	/**
	 * Time of last key press (for multi tap).
	 */
	private long lastKeyTime = -1;

	/**
	 * The last key pressed (for multi tap).
	 */
	private int lastKey = -1;

	/**
	 * The key index.
	 */
	private int keyIndex = 0;
	private String cursorLabel = null;

	private static final String labelText = Strings.get("Search") + ": ";
	/**
	 * Creates the search field with the given initial text.
	 */
	public SearchField(String s)
	{
		MORANGE.instance.timer.schedule(this, 0, 500);
		if (!TextUtil.isEmpty(s))
		{
			// Set search string.
			for (int i = 0; i < s.length(); ++i)
			{
				buffer[length++] = s.charAt(i);
			}
			BaseScreen.display.repaint();
		}
	}

	private static int getViewWidth()
	{
		return BaseScreen.screenWidth - 0;
	}

	public static int getPanelHeight()
	{
		return BaseScreen.display.isSearchVisible() ? height : 0;
	}

	public void run()
	{
		cursorVisible = !cursorVisible;
		BaseScreen.display.repaint();
	}

	private static void refreshHost()
	{
		BaseScreen.display.currentScreen.getSpacing();
		BaseScreen.display.repaint();
	}

	public boolean handlePointer(int x, int y)
	{
		if (StreamUtil.isInRect(x, y, 0, BaseScreen.screenHeight - BaseScreen.display.getSoftkeyBarHeight() - BaseScreen.display.currentScreen.getSpacing() - height, getViewWidth(), height))
		{
			openDialog();
			return true;
		}
		return false;
	}

	/**
	 * Processes the given key press performed by the user.
	 *
	 * @param c    the key code
	 * @param type the key type
	 * @return <code>true</code> if the event was accepted
	 */
	public boolean handleKey(int c, int type)
	{
		long now = System.currentTimeMillis();
		if ((c >= '0') && (c <= '9'))
		{
			if (length >= buffer.length)
			{
				return true;
			}
			// Convert to multi tap.
			int digit = c - '0';
			if ((digit == lastKey) && (now - lastKeyTime <= 800))
			{
				keyIndex = (keyIndex + 1) % keyLetters[digit].length();
				replaceChar(keyLetters[digit].charAt(keyIndex));
			}
			else
			{
				keyIndex = 0;
				appendChar(keyLetters[digit].charAt(keyIndex));
			}
			lastKeyTime = System.currentTimeMillis();
			lastKey = digit;
			return true;
		}
		else if (c == '*')
		{
			// Ignore unused keys.
		}
		else if (c > ' ')
		{
			if (length >= buffer.length)
			{
				return true;
			}
			appendChar((char) c);
		}
		else if ((type == 2) || (c == -8) || (c == 8))
		{
			if (length <= 0)
			{
				// Clear search.
				if (!canSearch())
				{
					return false;
				}
				refreshHost();
			}
			else
			{
				// Remove last character.
				deleteChar();
			}
		}
		else if ((type == 5) && (BaseScreen.display.currentScreen.component == null))
		{
			openDialog();
		}
		else
		{
			return false;
		}
		return true;
	}

	public static boolean canSearch()
	{
		return BaseScreen.display.isListShown() && ! (BaseScreen.display.currentScreen).isTransient();
	}

	private void openDialog()
	{
		new EditorTextBox(Strings.get("Search"), getText(), buffer.length, 0).setCallback(this);
	}

	private void deleteChar()
	{
		if (length <= 0)
		{
			return;
		}
		length--;
		lastKey = -1;
		BaseScreen.display.repaint();
		notifyHost();
	}

	private void appendChar(char c)
	{
		buffer[length++] = c;
		BaseScreen.display.repaint();
		notifyHost();
	}

	private void replaceChar(char c)
	{
		buffer[length - 1] = c;
		BaseScreen.display.repaint();
		notifyHost();
	}

	public void setValue(String str, Object tag)
	{
		length = Math.min(str.length(), buffer.length);
		str.getChars(0, length, buffer, 0);
		BaseScreen.display.repaint();
		notifyHost();
	}

	private String getText()
	{
		return String.valueOf(buffer, 0, length);
	}

	public void clear()
	{
		for (int p = 0; p < buffer.length; ++p)
		{
			buffer[p] = 0;
		}
		length = 0;
		notifyHost();
	}

	private void setStatusLabel(int count)
	{
		cursorLabel = count < 0 ? null : ('[' + String.valueOf(count) + ']');
	}

	private void notifyHost()
	{
		BaseScreen target;
		if (((target = BaseScreen.display.currentScreen) != null) && target.supportsSearch())
		{
			int oldCount = target.getMatchCount();
			target.applyFilter(getText());
			int newCount;
			if (((newCount = target.getMatchCount()) != oldCount) || TextUtil.isEmpty(cursorLabel))
			{
				setStatusLabel(newCount);
			}
		}
	}

	public void paint(Graphics g)
	{
		int strWidth;
		BaseScreen target;
		if (((target = BaseScreen.display.currentScreen) != null) && TextUtil.isEmpty(cursorLabel))
		{
			setStatusLabel(target.getMatchCount());
		}
		int y = BaseScreen.screenHeight - BaseScreen.display.getSoftkeyBarHeight() - target.getSpacing() - height;
		int w = getViewWidth();
		GradientCache.drawGradient(g, 0, y, w, height, 0xf5f5f5, 0xcecece, true);

		// Draw the content.
		int x = 0;
		int textY = y + 2;
		int cursorX;
		g.setColor(Colors.labelColor);
		g.drawString(labelText, x + 2, textY + ImageCache.textOffset, 0);
		cursorX = x + 2 + (ImageCache.font.stringWidth(labelText) + 2);

		// Draw the input box.
		int boxX = cursorX - 1;
		int boxY = y + 2;
		int boxWidth = w - boxX - 2;
		int boxHeight = height - 4 - 1;
		g.setColor(0xffffff);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(0xcccccc);
		g.drawRect(boxX, textY, boxWidth, boxHeight);
		g.drawImage(ImageCache.searchIcon, boxX + boxWidth - ImageCache.searchIcon.getWidth() - 2, 1 + boxY + (boxHeight - ImageCache.searchIcon.getHeight()) / 2, 0);
		// The number of matches, "[n]", at the right end of the box.
		int countWidth = 0;
		if (!TextUtil.isEmpty(cursorLabel))
		{
			countWidth = ImageCache.font.stringWidth(cursorLabel) + 2;
			g.setColor(Colors.labelColor);
			g.drawString(cursorLabel, boxX + boxWidth - ImageCache.searchIcon.getWidth() - 2 - countWidth, textY + ImageCache.textOffset, 0);
		}
		if (length >= 0)
		{
			g.setColor(Colors.inputTextColor);
			int searchWidth = w - 4 - (cursorX - 0) - 2 - 1 - ImageCache.searchIcon.getWidth() - countWidth;
			if ((strWidth = ImageCache.font.charsWidth(buffer, 0, length)) > searchWidth)
			{
				// Scroll to the right.
				int charX;
				int i = length - 1;
				for (charX = 0; i >= 0; --i)
				{
					charX += ImageCache.font.charWidth(buffer[i]);
					if (charX > searchWidth)
					{
						++i;
						break;
					}
				}
				g.drawChars(buffer, i, length - i, cursorX, textY + ImageCache.textOffset, 0);
				cursorX = cursorX + searchWidth;
			}
			else
			{
				g.drawChars(buffer, 0, length, cursorX, textY + ImageCache.textOffset, 0);
				cursorX = cursorX + strWidth;
			}
		}
		if (cursorVisible)
		{
			g.setColor(Colors.caretColor);
			g.drawLine(cursorX, textY + 2, cursorX, textY + ImageCache.lineHeight - 2 - 1);
		}
	}
}
