/*
 * Base class for items shown on a ListScreen. It holds position, style bits, visibility and a
 * lazily created attribute block, and it defines hooks (placeAt, paintContent, getWidth,
 * getHeight, newInstance) for subclasses to fill in. readWidget builds a widget from a stream,
 * picking the subclass from a leading type byte, and applyField turns one numbered field with its
 * payload into a setting. The screen calls layout to fix startX and startY, and only after that
 * does paint draw the widget, inside an optional clip and shifted by optional offsets. Named
 * widgets are kept in the screen's itemsByKey map, and the property getters and setters let fields
 * be read or changed by name.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Widget {

  // Static fields
  public static int rtlStyleBit = 0;
  public static boolean rtl = false;
  /**
   * Shared by all widgets; this class only reads its line count and cancels it.
   */
  public static final TextWrapper sharedPool = new TextWrapper();

  // Instance Fields
  public ListScreen screen;
  /**
   * Setters that get an empty or null value do not create the block, so each getter handles null.
   */
  public WidgetAttributes attributes; // lazy
  public Widget parent;
  public String name;
  public int style;
  public boolean visible = true;

  /**
   * 0x8000 cast to short is -32768, which marks the coordinate as unset; hasAbsolutePosition needs
   * both coordinates to differ from it.
   */
  public short absoluteX = (short) 0x8000;
  public short absoluteY = (short) 0x8000;

  public short startX;
  public int startY;
  public short left;
  public short width;

  public boolean laidOut = false;

  /**
   * For these three, zero or less means unset; layout and paint use them only when they are
   * greater than zero.
   */
  private short wrapWidth;
  private short clipWidth;
  private short clipHeight;

  /**
   * Uses the same unset marker as absoluteX; paint treats an unset offset as 0.
   */
  private short xOffset = (short) 0x8000;
  private short yOffset = (short) 0x8000;

  // Static init
  static {
    // Read once when the class loads; when RTL is "1", rtlStyleBit becomes 0x8.
    rtl = MORANGE.instance.getPropertyOrDefault("RTL", "0").equals("1");
    rtlStyleBit = rtl ? 0x8 : 0x0;
  }

  // Constructors
  public Widget(ListScreen screen, int style) {
    this(screen, style, true);
  }

  public Widget(ListScreen screen, int style, boolean isPad) {
    this.screen = screen;
    // With isPad true the right-to-left bit is ORed in when RTL is on; with false the given style
    // is kept exactly.
    this.style = style | (isPad ? rtlStyleBit : 0);
  }

  // Private methods
  private synchronized void ensureAttributes() {
    if (attributes == null) {
      attributes = new WidgetAttributes();
    }
  }

  // Public Methods
  public final void setScreen(ListScreen screen) {
    // Moves the name registration from the old screen's map to the new one; for an unnamed widget
    // only the screen reference changes.
    String name = this.name;

    if (!(TextUtil.isEmpty(name))) {

      if (this.screen != null) {
        this.screen.itemsByKey.remove(name);
      }

      if (screen != null) {
        screen.itemsByKey.put(name, this);
      }
    }

    this.screen = screen;
  }

  public final void setVisible(boolean visible) {
    setVisibleAndRedraw(visible, true);
  }

  public final void setVisibleAndRedraw(boolean visible, boolean forceRedraw) {
    this.visible = visible;

    // With forceRedraw false, as applyField uses it, only the field changes and the screen is not
    // reset.
    if (forceRedraw) {

      ListScreen s = this.screen;

      if (s != null) {
        s.onReset();
      }
    }
  }

  public boolean isEffectivelyVisible() {
    Widget p = this;
    boolean visible = this.visible;

    // Traverse parent chain until self-reference/termination
    while (true) {
      // Walks up the parents, requiring each ancestor to be both visible and selectable. The walk
      // stops at the root, when it returns to this widget, or as soon as visibility is lost. So a
      // visible child whose visible parent is not selectable counts as hidden.
      Widget prev = p;
      p = prev.parent;

      if (p == null || p == this || !visible) {
        break;
      }

      visible = (visible && p.visible && p.isSelectable());
    }

    return visible;
  }

  public boolean isSelectable() {
    return true;
  }

  public final void addStyle(int flag) {
    this.style |= flag;
  }

  public final Widget removeStyle(int flag) {

    this.style &= ~flag;
    return this;
  }

  public final void setAttrFlag(byte flag) {
    // A flag of 1 does not create the attribute block when none exists; any other value creates
    // it.
    if (attributes == null && flag == 1) {
      return;
    }

    ensureAttributes();
    attributes.attrFlag = flag;
  }

  public final String getUrl() {
    return (attributes == null) ? null : attributes.url;
  }

  public Widget setUrl(String url) {

    // An empty URL does not create the block, but once the block exists an empty URL is stored,
    // replacing any earlier one.
    if (attributes == null && TextUtil.isEmpty(url)) {
      return this;
    } else {
      ensureAttributes();
      attributes.url = url;
      return this;
    }
  }

  public final void registerName() {
    ListScreen screen = this.screen;
    String name = this.name;

    if (screen != null && !TextUtil.isEmpty(name)) {
      screen.itemsByKey.put(name, this);
    }
  }

  public final void unregisterName() {
    ListScreen screen = this.screen;
    String name = this.name;

    if (screen != null && !TextUtil.isEmpty(name)) {
      screen.itemsByKey.remove(name);
    }
  }

  public String getValue() {
    return "";
  }

  public final String getLabel() {
    String label = (attributes == null) ? null : attributes.label;
    return TextUtil.nullToEmpty(label);
  }

  public void setLabel(String label) {
    if (attributes == null && TextUtil.isEmpty(label)) {
      return;
    }
    ensureAttributes();
    attributes.label = label;
  }

  public final String getTitle() {

    if (attributes == null) {
      return null;
    } else {
      return attributes.title;
    }
  }

  public final void setTitle(String title) {
    if (attributes == null && TextUtil.isEmpty(title)) {

    } else {
      ensureAttributes();
      attributes.title = title;
    }
  }

  public final String getMotip() {
    return (attributes == null) ? null : attributes.motip;
  }

  public final void setMotip(String motip) {

    if (attributes == null && TextUtil.isEmpty(motip)) {
      return;
    }

    ensureAttributes();
    attributes.motip = motip;

    if (!TextUtil.isEmpty(motip)) {
      // The room for the tip is the content width less 4 and less Colors.ellipsis.length;
      // findWrapIndex returns how many characters fit in that room with the regular font.
      int maxWidth = ListScreen.getContentWidth() - 4 - Colors.ellipsis.length;
      int wrapIndex = TextUtil.findWrapIndex(motip, 0, motip.length(),
          ImageCache.font, maxWidth);

      // A tip that does not fit is cut at the wrap index and "..." is appended: a 30-character tip
      // with wrap index 12 becomes its first 12 characters plus "...". A tip that fits is stored
      // unchanged.
      if (wrapIndex < motip.length()) {
        attributes.motip = new StringBuffer().append(motip.substring(0, wrapIndex))
                .append("...")
                .toString();
      }
    }
  }

  public final String getHint() {
    return (attributes == null) ? null : attributes.hint;
  }

  public final void setHint(String hint) {

    if (attributes == null && TextUtil.isEmpty(hint)) {
      return;
    }

    ensureAttributes();
    attributes.hint = hint;
  }

  public final Object getUserData() {
    return (attributes == null) ? null : attributes.userData;
  }

  public final Widget setUserData(Object userData) {
    if (attributes == null && userData == null) {

    } else {
      ensureAttributes();
      attributes.userData = userData;
    }

    return this;
  }

  public final Font getFont() {
    // The 0x80 bit is checked before 0x10, so a style with both bits uses the large font.
    if ((this.style & 0x80) != 0) {
      return ImageCache.largeFont;
    } else if ((this.style & 0x10) != 0) {
      return ImageCache.boldFont;
    } else {
      return ImageCache.font;
    }
  }

  public final void layout(int x, int y, int left, int bottom, int width,
                           int[] out) {

    // Cleared first so paint skips the widget if placeAt throws partway; it is set again only
    // after placement finishes.
    this.laidOut = false;

    // A positive wrapWidth replaces the width offered by the caller, for both the width field and
    // placeAt.
    if (this.wrapWidth > 0) {
      width = this.wrapWidth;
    }

    this.width = (short) width;
    this.left = (short) left;
    Font font = getFont();

    // In the base placeAt, out[0] is x, and out[1] and out[2] are startY plus getHeight.
    placeAt(font, (short) x, y, (short) left, bottom, (short) width, out);

    // A positive clipHeight makes the space taken exactly that height, whatever placeAt computed:
    // at y 40 with clipHeight 20, out[1] and out[2] become 60.
    if (this.clipHeight > 0) {
      out[2] = y + this.clipHeight;
      out[1] = out[2];
    }

    this.laidOut = true;

    // An absolutely placed widget moves to its own coordinates and reports no height to the flow,
    // so the next item starts at the same y.
    if (hasAbsolutePosition()) {
      this.startX = this.absoluteX;
      this.startY = this.absoluteY;
      out[0] = x;
      out[1] = out[2] = y;
    }
  }

  public void placeAt(Font font, short x, int y, short left, int bottom,
                      short width, int[] out) {
    this.startX = x;
    this.startY = y;
    out[0] = x;
    // getHeight is 0 in this class, so a plain Widget takes no vertical space.
    out[1] = out[2] = this.startY + this.getHeight();
  }

  public boolean hitTest(int param1, int param2) {
    boolean hit = StreamUtil.isInRect(param1, param2,
        this.startX,
        this.startY,
        this.getWidth(),
        this.getHeight()
    );

    return hit;
  }

  public static int getSharedPoolCount() {

    return sharedPool.getLineCount();
  }

  public int getDefaultWidth() {
    return 100;
  }

  public static void resetSharedPool() {

    sharedPool.cancel();
  }

  public final int mapKeyAction(int key, int param2, int param3, int param4) {

    // Returns param4 only when key is 6 and param2 plus the visible height is greater than param3,
    // or when key is 1 and param2 is negative; in every other case it returns -1. For key 6,
    // param2 10, height 30 and param3 35, the sum 40 exceeds 35, so param4 is returned.
    if ((key != 6 || param2 + this.getVisibleHeight() <= param3) && (key != 1 || param2 >= 0)) {
      return -1;
    } else {
      return param4;
    }
  }

  public final boolean isInteractive() {
    boolean eff = isEffectivelyVisible();
    // Interactive means effectively visible and carrying a non-empty URL.
    if (eff && this.hasUrl()) {
      boolean result = true;
      return result;
    }
    return false;
  }

  public final int getVisibleHeight() {
    boolean eff = isEffectivelyVisible();
    if (eff) {
      int result = this.getHeight();
      return result;
    }
    return 0;
  }

  public final int getVisibleWidth() {
    boolean eff = isEffectivelyVisible();
    if (eff) {
      int result = this.getWidth();
      return result;
    }
    return 0;
  }

  public void registerUrl() {
    String url = this.getUrl();
    // Widgets without a URL never reach the screen; when a URL is present, screen must be
    // non-null.
    if (!TextUtil.isEmpty(url)) {
      ListScreen s = this.screen;
      s.onItemAction(this);
    }
  }

  public final boolean isHit(int px, int py) {
    if (isInteractive() && hitTest(px, py)) {
      return true;
    }
    return false;
  }

  public final void paint(Graphics g, int parentX, int parentY, int parentW,
                          int parentH, boolean selected) {
    // Nothing is drawn until layout has finished at least once.
    if (!this.laidOut) {
      return;
    }

    g.setFont(getFont());

    short offX = 0, offY = 0;

    // Offsets shift only the drawing, not startX and startY, so hitTest still uses the laid-out
    // position.
    if (this.xOffset != (short) 0x8000) {
      offX = xOffset;
    }

    if (this.yOffset != (short) 0x8000) {
      offY = yOffset;
    }

    // The current clip is saved so it can be restored after drawing, including when paintContent
    // throws.
    int oldX = g.getClipX();
    int oldY = g.getClipY();
    int oldW = g.getClipWidth();
    int oldH = g.getClipHeight();

    // Each positive clip dimension limits its axis from the widget's origin, reduced by the
    // graphics translation on that axis; an axis without a clip dimension keeps the old clip size.
    if (clipWidth > 0 && clipHeight > 0) {
      g.setClip(parentX + this.startX,
          parentY + this.startY,
          this.clipWidth - g.getTranslateX(),
          this.clipHeight - g.getTranslateY()
      );
    } else if (clipWidth > 0) {
      g.setClip(parentX + this.startX,
          parentY + this.startY,
          this.clipWidth - g.getTranslateX(),
          oldH
      );
    } else if (clipHeight > 0) {
      g.setClip(parentX + this.startX,
          parentY + this.startY,
          oldW,
          this.clipHeight - g.getTranslateY()
      );
    }

    try {
      // Any Throwable from a subclass is logged instead of propagating, so the clip is still
      // restored below.
      paintContent(g, parentX + offX, offY + parentY, parentW, parentH, selected);
    } catch (Throwable e) {
      MORANGE.logMessage(new StringBuffer().append("SIDP: ")
              .append(e).toString());
    }

    g.setClip(oldX, oldY, oldW, oldH);
  }

  public void onSizeChanged() {
  }

  public void paintContent(Graphics param1, int param2, int param3, int param4,
                           int param5, boolean param6) {
  }

  public int getWidth() {
    int result = 0;
    return result;
  }

  public int getHeight() {
    int result = 0;
    return result;
  }

  public boolean hasUrl() {
    boolean has = !TextUtil.isEmpty(this.getUrl());
    return has;
  }

  public final boolean hasAbsolutePosition() {
    // Both coordinates must be set; if only one is set, layout ignores it.
    if (this.absoluteX != (short) 0x8000 && this.absoluteY != (short) 0x8000) {
      boolean hasPos = true;
      return hasPos;
    }
    return false;
  }

  public Widget newInstance(String name) {
    return null;
  }

  public final Widget duplicate(String param1) {
    // The copy comes from newInstance, which returns null in this class, so only subclasses that
    // override it can be duplicated. Layout, clip, offset and style fields are copied, attributes
    // get a new WidgetAttributes built from this one, and parent is left as newInstance set it.
    Widget copy = newInstance(param1);

    copy.absoluteX = this.absoluteX;
    copy.absoluteY = this.absoluteY;
    copy.width = this.width;
    copy.left = this.left;
    copy.name = param1;
    copy.visible = this.visible;
    copy.attributes = new WidgetAttributes(this.attributes);
    copy.screen = this.screen;
    copy.startX = this.startX;
    copy.startY = this.startY;
    copy.style = this.style;
    copy.xOffset = this.xOffset;
    copy.yOffset = this.yOffset;
    copy.wrapWidth = this.wrapWidth;
    copy.clipWidth = this.clipWidth;
    copy.clipHeight = this.clipHeight;

    return copy;
  }

  public static Vector duplicateAll(String param1, Vector param2) {
    if (param2 == null) {
      return null;
    }

    Vector result = new Vector();

    synchronized (param2) {
      int count = param2.size();

      for (int i = 0; i < count; i++) {
        Widget w = null;
        w = (Widget) param2.elementAt(i);

        String suffix = null;
        // With base name "menu" the copies are named "menu_sub_0", "menu_sub_1" and so on by
        // index; an empty base name leaves every copy unnamed.
        if (!TextUtil.isEmpty(param1)) {
          suffix = new StringBuffer().append(param1).append("_sub_")
                  .append(i)
                  .toString();
        }

        Widget dup = w.duplicate(suffix);
        result.addElement(dup);
      }
    }

    return result;
  }

  public String getStringProperty(String param1) {
    String result = "";

    // An unknown name gives an empty string; motip and url can give null when the widget has no
    // attributes.
    if (TextUtil.equalsOptionalCase("motip", param1, true)) {
      result = getMotip();
    } else if (TextUtil.equalsOptionalCase("value", param1, true)) {
      result = getValue();
    } else if (TextUtil.equalsOptionalCase("url", param1, true)) {
      result = getUrl();
    }

    return result;
  }

  public void setStringProperty(String param1, String param2) {
    if (TextUtil.equalsOptionalCase("url", param1, true)) {
      setUrl(param2);
      return;
    }

    if (TextUtil.equalsOptionalCase("motip", param1, true)) {
      setMotip(param2);
    }
  }

  public int getIntProperty(String param1) {
    int result = 0;

    // An unknown name gives 0. isVisible reports effective visibility, which includes ancestors,
    // and not just the visible field.
    if (TextUtil.equalsOptionalCase("absoluteX", param1, true)) {
      result = this.absoluteX;
    } else if (TextUtil.equalsOptionalCase("absoluteY", param1, true)) {
      result = this.absoluteY;
    } else if (TextUtil.equalsOptionalCase("startX", param1, true)) {
      result = this.startX;
    } else if (TextUtil.equalsOptionalCase("startY", param1, true)) {
      result = this.startY;
    } else if (TextUtil.equalsOptionalCase("isVisible", param1, true)) {
      result = this.isEffectivelyVisible() ? 1 : 0;
    } else if (TextUtil.equalsOptionalCase("style", param1, true)) {
      result = this.style;
    } else if (TextUtil.equalsOptionalCase("wrapWidth", param1, true)) {
      result = this.wrapWidth;
    } else if (TextUtil.equalsOptionalCase("clipWidth", param1, true)) {
      result = this.clipWidth;
    } else if (TextUtil.equalsOptionalCase("clipHeight", param1, true)) {
      result = this.clipHeight;
    } else if (TextUtil.equalsOptionalCase("xOffset", param1, true)) {
      result = this.xOffset;
    } else if (TextUtil.equalsOptionalCase("yOffset", param1, true)) {
      result = this.yOffset;
    } else if (TextUtil.equalsOptionalCase("height", param1, true)) {
      result = this.getHeight();
    }

    return result;
  }

  public void setIntProperty(String param1, int param2) {
    if (TextUtil.equalsOptionalCase("absoluteX", param1, true)) {
      // Position, style and clip changes each call screen.onReset, so screen must be non-null for
      // these names.
      this.absoluteX = (short) param2;
      this.screen.onReset();

      return;
    }

    if (TextUtil.equalsOptionalCase("absoluteY", param1, true)) {
      this.absoluteY = (short) param2;
      this.screen.onReset();

      return;
    }

    if (TextUtil.equalsOptionalCase("startX", param1, true)) {
      this.startX = (short) param2;
      this.screen.onReset();

      return;
    }

    if (TextUtil.equalsOptionalCase("startY", param1, true)) {
      this.startY = (short) param2;
      this.screen.onReset();

      return;
    }

    if (TextUtil.equalsOptionalCase("isVisible", param1, true)) {
      // Any value other than 1 hides the widget, and setVisible also resets the screen.
      this.setVisible(param2 == 1);

      return;
    }

    if (TextUtil.equalsOptionalCase("style", param1, true)) {
      this.style = param2;
      this.screen.onReset();

      return;
    }

    if (TextUtil.equalsOptionalCase("wrapWidth", param1, true)) {
      this.wrapWidth = (short) param2;
      // onSizeChanged runs before the reset, so a subclass can react to the new wrap width first.
      this.onSizeChanged();
      this.screen.onReset();

      return;
    }

    if (TextUtil.equalsOptionalCase("clipWidth", param1, true)) {
      this.clipWidth = (short) param2;
      this.screen.onReset();

      return;
    }

    if (TextUtil.equalsOptionalCase("clipHeight", param1, true)) {
      this.clipHeight = (short) param2;
      this.screen.onReset();

      return;
    }

    // Offsets matter only at paint time, so these two only mark the screen dirty and repaint, with
    // no reset. Unknown names return here without changing anything.
    boolean isXOffset = TextUtil.equalsOptionalCase("xOffset", param1, true);

    if (isXOffset) {
      this.xOffset = (short) param2;
    } else {

      boolean isYOffset = TextUtil.equalsOptionalCase("yOffset", param1, true);

      if (!isYOffset) {
        return;
      }

      this.yOffset = (short) param2;
    }

    this.screen.markDirty();
    ListScreen.repaintDisplay();
  }

  public static Widget readWidget(ListScreen param1, InputStream param2) {
    Widget w = null;

    try {
      // The first byte picks the subclass, whose constructor is given the same stream positioned
      // after that byte.
      int type = param2.read();

      switch (type) {
        case 1: {
          w = new TextItem(param1, param2);
          break;
        }

        case 2: {
          w = new DividerItem(param1, param2);
          break;
        }

        case 3: {
          w = new ButtonWidget(param1, param2);
          break;
        }

        case 4: {
          w = new ListWidget(param1, param2);
          break;
        }

        case 5: {
          w = new SnapshotItem(param1, param2);
          break;
        }

        case 6: {
          w = new LinkWidget(param1, param2);
          break;
        }

        case 7: {
          w = new ChoiceField(param1, param2);
          break;
        }

        case 8: {
          w = new ValueItem(param1, param2);
          break;
        }

        case 101: {
          w = new TableWidget(param1, param2);
          break;
        }

        case 102: {
          w = new TimeItem(param1, param2);
          break;
        }

        case 103: {
          w = new ListRow(param1, param2);
          break;
        }

        case 104: {
          w = new Section(param1, param2);
          break;
        }

        case 106: {
          w = new TabStrip(param1, param2);
          break;
        }

        case 107: {
          w = new GroupEntry(param1, param2);
          break;
        }

        case 109: {
          w = new PageScript(param1, param2);
          break;
        }

        case 110: {
          w = new CanvasWidget(param1, param2);
          break;
        }

        default: {
          // An unknown type is read through StreamUtil.readEntries with no handler, and the result
          // stays null.
          StreamUtil.readEntries(param2, (Actionable) null);
          break;
        }
      }
    } catch (Exception e) {
      // w is assigned only after a constructor returns, so any exception is logged and null is
      // returned.
      String message = new StringBuffer().append("SIFB: ").append(e).toString();
      MORANGE.logMessage(message);
    }

    return w;
  }

  public void write(OutputStream out) throws IOException {

    String label = this.getLabel();
    // Only labelled widgets write anything; each writes its label and then its value, both as
    // UTF-8 through writeShortLengthBytes.
    if (TextUtil.isEmpty(label)) {
      return;
    }

    byte[] labelBytes = TextUtil.toUtf8Bytes(label);
    StreamUtil.writeShortLengthBytes(out, labelBytes);

    String value = this.getValue();
    byte[] valueBytes = TextUtil.toUtf8Bytes(value);
    StreamUtil.writeShortLengthBytes(out, valueBytes);
  }

  public void applyField(byte id, byte[] payload) throws IOException {
    switch (id) {
      case 80: {
        String s = TextUtil.decodeUtf8(payload);
        this.name = s;
        return;
      }

      case 81: {
        // Fields 81, 82 and 83 OR one byte into the style at shifts 0, 2 and 4. For 83, a payload
        // byte of 1 gives 0x10, the bold-font bit, and 8 gives 0x80, the large-font bit. A
        // negative byte sign-extends and sets every higher bit.
        byte bit = payload[0];
        this.style |= bit;
        return;
      }

      case 82: {
        int shifted = payload[0] << 2;
        this.style |= shifted;
        return;
      }

      case 83: {
        int shifted = payload[0] << 4;
        this.style |= shifted;
        return;
      }

      case 86: {
        String url = TextUtil.decodeUtf8(payload);
        setUrl(url);
        return;
      }

      case 87: {
        String title = TextUtil.decodeUtf8(payload);
        setTitle(title);
        return;
      }

      case 88: {
        this.wrapWidth = (short) StreamUtil.readShortFromBytes(payload);
        return;
      }

      case 89: {
        this.clipWidth = (short) StreamUtil.readShortFromBytes(payload);
        return;
      }

      case 90: {
        this.clipHeight = (short) StreamUtil.readShortFromBytes(payload);
        return;
      }

      case 91: {
        this.xOffset = (short) StreamUtil.readShortFromBytes(payload);
        return;
      }

      case 92: {
        this.yOffset = (short) StreamUtil.readShortFromBytes(payload);
        return;
      }

      case 101: {
        String hint = TextUtil.decodeUtf8(payload);
        setHint(hint);
        return;
      }

      case 103: {
        String motip = TextUtil.decodeUtf8(payload);
        setMotip(motip);
        return;
      }

      case 104: {
        // X is read at offset 0 of the payload and Y at offset 2.
        this.absoluteX = (short) StreamUtil.readShortAt(payload, 0);
        this.absoluteY = (short) StreamUtil.readShortAt(payload, 2);
        return;
      }

      case 105: {
        // Only a byte of 1 means visible; the flag is stored without resetting the screen.
        boolean flag = payload[0] == 1 ? true : false;
        setVisibleAndRedraw(flag, false);
        return;
      }

      case 106: {
        byte flag = payload[0];
        setAttrFlag(flag);
        return;
      }

      // Unknown field ids are ignored.
      default:
        return;
    }
  }
}
