/*
 * A form widget that draws a drop-down box and opens a searchable list of its options when it is
 * activated. When a row is picked, onResults maps that row's text back to an index, repaints the
 * screen and tells the owning screen the item changed. The options, the optional parallel values
 * and the optional images share one index and are always replaced together. The field is set up
 * either through the plain constructor or from a stream of typed fields, which readEntries hands
 * one at a time to applyField. Scripts read and change its colors and selection through the named
 * properties.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceField
extends Widget
implements ResultCallback,
Actionable {
	/**
	 * Shared zero-length array used when no choices are given, so options is never null.
	 */
	private static final String[] EMPTY_ITEMS = new String[0];
	private String title;
	public String[] options;
	private String[] values;
	private Image[] images;
	public int selectedIndex;
	public String label;
	private int textColor;
	private int labelColor;
	private int boxBgColor;

	/**
	 * A color of -1 means the palette default is used. The label is assigned before applyTitle so
	 * that a null title can fall back to it.
	 */
	public ChoiceField(ListScreen listScreen, String label1, String instructions, String[] choices, Image[] images1, int selectedIndex) {
		super(listScreen, 3);
		textColor = -1;
		labelColor = -1;
		boxBgColor = -1;
		label = label1;
		applyTitle(instructions);
		options = choices == null ? EMPTY_ITEMS : choices;
		images = images1;
		this.selectedIndex = selectedIndex;
	}

	private void applyTitle(String title) {
		this.title = title == null ? label : title;
	}

	/**
	 * Only the upper bound is clamped: an index past the end becomes the last option, and with no
	 * options it becomes -1. After that the screen is marked dirty and the display is repainted.
	 */
	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		if (this.selectedIndex >= options.length) {
			this.selectedIndex = options.length - 1;
		}
		screen.markDirty();
		ListScreen.repaintDisplay();
	}

	public final String getOption(int i) {
		return options[i];
	}

	public final int getOptionCount() {
		return options.length;
	}

	/**
	 * When values were loaded from a stream, the value at the selected index is returned instead
	 * of the option's text. An index out of range gives "".
	 */
	public final String getValue() {
		if (selectedIndex >= 0 && selectedIndex < options.length) {
			return values == null ? options[selectedIndex] : values[selectedIndex];
		}
		return "";
	}

	/**
	 * The box takes one line, and a label adds a second line, plus 4 pixels of padding. With
	 * lineHeight 12 and a label, the height is 12*2+4 = 28.
	 */
	public final int getHeight() {
		return ImageCache.lineHeight * (TextUtil.isEmpty(label) ? 1 : 2) + 4;
	}

	public final int getWidth() {
		return width;
	}

	public final boolean hasUrl() {
		return true;
	}

	private String getSelectedText() {
		if (selectedIndex >= 0 && selectedIndex < options.length) {
			return options[selectedIndex];
		}
		return "";
	}

	/**
	 * The label goes on its own line, then the text box, then a square arrow button as tall as a
	 * line. With width 100 and lineHeight 16, the box is 100-8-16-2 = 74 wide, and the button
	 * starts 74+4 pixels right of the box's left edge.
	 */
	public final void paintContent(Graphics graphics, int n, int n2, int n3, int n4, boolean focused) {

		short width = this.width;
		Font font = graphics.getFont();
		int icon = ImageCache.lineHeight;
		int b = n + startX + 4;
		int x = n2 + n4;
		int popupWidth = width - 8 - icon - 2;
		int popupHeight = ImageCache.lineHeight;
		if (!TextUtil.isEmpty(label)) {
			TextRange.drawTextRange(graphics, label, 0, label.length(), font.stringWidth(label), b, x, labelColor < 0 ? Colors.text : labelColor, -1, -1, -1, style);
			x += font.getHeight();
		}
		// The field's own textColor override applies only when it is not focused. When focused,
		// the focus palette always wins.
		int textColor = focused ? Colors.focusText : Colors.text;
		if (focused) {
			// If focusFill is negative, the border color is passed in its place as the last
			// argument.
			StreamUtil.drawBox(graphics, b, x, popupWidth, popupHeight, Colors.focusFill, Colors.focusShade, Colors.focusBorder, Colors.focusFill < 0 ? Colors.focusBorder : Colors.focusFill);
		} else {
			if (this.textColor >= 0) {
				textColor = this.textColor;
			}

			StreamUtil.drawBox(graphics, b, x, popupWidth, popupHeight, boxBgColor < 0 ? 16777215 : boxBgColor, 13421772, Colors.border, 16777215);
		}
		b += 2;
		int content = b;
		// The option image is centered vertically in the box, and the text then starts 2 pixels
		// past the image.
		if (images != null && selectedIndex >= 0) {
			Image image;
			if ((image = images[selectedIndex]) != null) {
				int imgY = x + (popupHeight - image.getHeight()) / 2;
				graphics.drawImage(image, content, imgY, 0);
				content += image.getWidth() + 2;
			}

		}
		String selectedText = getSelectedText();
		if (!TextUtil.isEmpty(selectedText)) {
			graphics.setColor(textColor);
			TextUtil.drawTruncated(selectedText, 0, selectedText.length(), popupWidth - 4, graphics, content, x, style);
		}
		// The button sits just right of the box and is drawn as a gradient, then the arrow image
		// centered in it, then an outline.
		b += popupWidth + 2;
		GradientCache.drawGradient(graphics, b, x, icon, icon, focused ? Colors.focusGradient : 15658734);
		graphics.drawImage(ImageCache.dropDownArrow, b + 1 + (icon - ImageCache.dropDownArrow.getWidth()) / 2, x + (icon - ImageCache.dropDownArrow.getHeight()) / 2, 0);
		StreamUtil.drawBox(graphics, b, x, icon, icon, -1, -1, 13553358, 4473924);
	}

	/**
	 * Each option becomes a list row with its own image, or the placeholder image when there are
	 * no images. The list reports back to onResults and opens with the current selection
	 * preselected.
	 */
	public final void showOptions() {
		Vector options = new Vector();
		for (int i = 0; i < this.options.length; i++) {
			options.addElement(new TableWidget(screen, this.options[i], "", "", 1, images == null ? ImageCache.placeholder : images[i], null));
		}
		new SearchableList(this, TextUtil.orDefault(title, Strings.get("Select")), options, false, false, selectedIndex, false).showOnDisplay();
	}

	// activating the field opens its options
	public final void registerUrl() {
		showOptions();
	}

	/**
	 * An empty result, as when nothing was picked, leaves the selection as it was. Otherwise the
	 * first picked row's text is looked up among the options.
	 */
	public final void onResults(Vector vector) {
		if (vector.isEmpty()) {
			return;
		}
		setSelectedIndex(StreamUtil.indexOfObject(options, ((TableWidget) vector.elementAt(0)).getText(0)));
		screen.fireItemChange(this);
	}

	/**
	 * The copy shares the same options, values and images arrays rather than copying them.
	 */
	public final Widget newInstance(String s) {
		ChoiceField popup;
		(popup = new ChoiceField(screen, null, null, null, null, -1)).boxBgColor = boxBgColor;
		popup.title = title;
		popup.images = images;
		popup.selectedIndex = selectedIndex;
		popup.label = label;
		popup.labelColor = labelColor;
		popup.values = values;
		popup.options = options;
		popup.textColor = textColor;
		return popup;
	}

	/**
	 * Colors are parsed as hexadecimal. A value that cannot be parsed keeps the previous color.
	 */
	public final void setStringProperty(String name, String value) {
		if (TextUtil.equalsOptionalCase("labelColor", name, true)) {
			labelColor = TextUtil.parseIntOr(value, 16, labelColor);
			ListScreen.repaintDisplay();
			return;
		}
		if (TextUtil.equalsOptionalCase("boxBgColor", name, true)) {
			boxBgColor = TextUtil.parseIntOr(value, 16, boxBgColor);
			ListScreen.repaintDisplay();
			return;
		}
		if (TextUtil.equalsOptionalCase("textColor", name, true)) {
			textColor = TextUtil.parseIntOr(value, 16, textColor);
			ListScreen.repaintDisplay();
			return;
		} else {

			super.setStringProperty(name, value);
		}
	}

	public final String getStringProperty(String name) {
		if (TextUtil.equalsOptionalCase("selectedText", name, true)) {
			return getSelectedText();
		}
		return super.getStringProperty(name);
	}

	public final int getIntProperty(String name) {
		if (TextUtil.equalsOptionalCase("selectedIndex", name, true)) {
			return selectedIndex;
		}
		return super.getIntProperty(name);
	}

	public final void setIntProperty(String name, int value) {
		if (TextUtil.equalsOptionalCase("selectedIndex", name, true)) {
			setSelectedIndex(value);
			return;
		}
		super.setIntProperty(name, value);
	}


	/**
	 * The field starts empty, and each field read from the stream then overwrites part of it
	 * through applyField.
	 */
	public ChoiceField(ListScreen s, InputStream inputStream) throws IOException {
		this(s, null, null, null, null, -1);

		super.removeStyle(Widget.rtlStyleBit);


		StreamUtil.readEntries(inputStream, this);


	}

	/**
	 * The title falls back to whatever label is set when type 3 is read, so the order of the
	 * fields in the stream decides that fallback. Type 1 goes through setLabel, while type 2 sets
	 * the label field directly.
	 */
	public final void applyField(byte type, byte[] data) throws IOException {
		switch (type) {
			default: {
				super.applyField(type, data);
				break;
			}
			case 8: {
				textColor = StreamUtil.readIntFromBytes(data);
				break;
			}
			case 7: {
				boxBgColor = StreamUtil.readIntFromBytes(data);
				break;
			}
			case 6: {
				labelColor = StreamUtil.readIntFromBytes(data);
				break;
			}
			case 1: {
				setLabel(TextUtil.decodeUtf8(data));
				break;
			}
			case 2: {
				label = TextUtil.decodeUtf8(data);
				break;
			}
			case 3: {
				applyTitle(TextUtil.decodeUtf8(data));
				break;
			}
			case 4: {
				selectedIndex = StreamUtil.readShortFromBytes(data);
				break;
			}
			case 5: {
				// option list: count, then per option its value, its text and an optional image
				ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
				int count = StreamUtil.readShortFromStream(inputStream);
				values = new String[count];
				options = new String[count];
				// Every image slot stays null unless its length is above zero.
				images = new Image[count];
				for (int i = 0; i < count; ++i) {
					int imageLength;

					values[i] = TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(inputStream));
					options[i] = TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(inputStream));

					if ((imageLength = StreamUtil.readShortFromStream(inputStream)) > 0) {
						byte[] imageBytes = new byte[imageLength];
						StreamUtil.readFully(inputStream, imageBytes);
						images[i] = ImageLoader.createImage(imageBytes, 0, imageLength);
					}
				}
				break;
			}
		}
	}
}
