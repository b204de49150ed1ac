/*
 * Abstract base for screens drawn on one shared Navigator canvas. Subclasses supply paintContent
 * and handleKeyCode. This class paints either the background or the parent screen beneath, draws
 * the title bar, and draws a scrollbar for dismissible Scrollable screens. Key and pointer input
 * goes first to any attached StatusDisplay, then to the scrollbar, then to the subclass hooks.
 * Each screen creates its status box lazily and shows it only while it is the navigator's current
 * screen. Navigation stores the return point in previousState (a Displayable or another
 * BaseScreen), and goBack uses it, or the parent, to return.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen
{
    /**
     * A single navigator shared by all screens; isCurrent, showComponent and the navigation
     * methods all compare against its currentScreen.
     */
    public static final Navigator display = new Navigator();
    private String title;
    public Image icon;
    public String label;
    public boolean dirty;
    /**
     * Distance from the press point to the thumb top, recorded on each press and passed to
     * scrollToPoint while dragging; reset to -1 on press and release.
     */
    private int dragOffset = -1;
    /**
     * True only while a press that began on the scrollbar thumb is held.
     */
    private boolean dragging = false;
    public StatusDisplay component;
    /**
     * Callback bound to the status box by showWithCallback; releaseComponent unbinds it.
     */
    private SyncCallback menuCallback;
    private CommandListener commandListener;
    public boolean forwardTransition = false;
    /**
     * Return point for goBack: a Displayable that was on the device display before the navigator,
     * another BaseScreen, or null.
     */
    public Object previousState;
    public boolean isActive = false;
    /**
     * When set, paint draws this screen first underneath, and goBack returns to it before looking
     * at previousState.
     */
    public BaseScreen parent;

    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static int fontHeight;
    public static int lineSpacing;

    /**
     * The static block runs this once when the class loads, so it must be called again if
     * ImageCache's font metrics change afterwards.
     */
    public static void loadStyle()
    {
        font = ImageCache.font;
        fontHeight = ImageCache.fontHeight;
        lineSpacing = ImageCache.lineSpacing;
    }

    static {
        loadStyle();
    }

    public BaseScreen()
    {
        previousState = null;
    }

    /**
     * Repaints immediately because this screen's painting includes the parent.
     */
    public final void setParent(BaseScreen parent)
    {
        this.parent = parent;
        repaintDisplay();
    }

    public boolean isFocusable()
    {
        return true;
    }

    /**
     * Synchronized so that concurrent callers share a single lazily created box.
     */
    public final synchronized StatusDisplay getRootComponent()
    {
        if(component == null)
            component = new StatusDisplay(this);
        return component;
    }

    // Only the screen currently on the display may show a status box.
    private synchronized StatusDisplay showComponent(String s, int i, int j, Object obj,
        CommandListener commandlistener, Vector vector, SyncCallback synccallback)
    {
        if(display.currentScreen != this)
            return null;
        StatusDisplay statusdisplay = getRootComponent();
        statusdisplay.show(s, i, j, obj, commandlistener, vector);
        // The stored callback is replaced on every show; a non-null one is pointed at the box so
        // it can act on it.
        menuCallback = synccallback;
        if(synccallback != null)
            synccallback.setListener(statusdisplay);
        return statusdisplay;
    }

    public final StatusDisplay showWithCommands(String s, CommandListener commandlistener,
        Vector vector, int flags)
    {
        return showComponent(s, 0 | flags, 0, null, commandlistener, vector, null);
    }

    public final StatusDisplay showWithType(String s, int type)
    {
        return showComponent(s, 0, type, null, null, null, null);
    }

    public final StatusDisplay showWithListener(String s, int type, Object obj, CommandListener commandlistener)
    {
        return showComponent(s, 0, type, obj, commandlistener, null, null);
    }

    public final StatusDisplay showWithData(String s, int type, Object obj)
    {
        return showComponent(s, 0, type, obj, null, null, null);
    }

    public final StatusDisplay showWithCallback(String s, int type, SyncCallback callback, Object obj)
    {
        return showComponent(s, 1, type, obj, null, null, callback);
    }

    public final boolean hasComponent()
    {
        return component != null;
    }

    public final synchronized void clearComponent()
    {
        component = null;
    }

    /**
     * Undoes showComponent: it unbinds and forgets the callback, then closes the status box if one
     * exists.
     */
    public final void releaseComponent()
    {
        if(menuCallback != null) {
            menuCallback.setListener(null);
            menuCallback = null;
        }
        if(component != null)
            component.close();
    }

    /**
     * The box is swapped between the navigator's beginUpdate and endUpdate calls, and a repaint
     * happens only when a different object was installed.
     */
    public final void setComponent(StatusDisplay statusdisplay)
    {
        StatusDisplay statusdisplay1 = component;
        display.beginUpdate();
        component = statusdisplay;
        display.endUpdate();
        if(statusdisplay1 != statusdisplay)
            repaintDisplay();
    }

    public static int getKeyAction(int i)
    {
        return display.getGameAction(i);
    }

    public abstract boolean handleKeyCode(int i);

    /**
     * While a status box is attached, the screen offers no menu of its own.
     */
    public final Vector getMenuCommands()
    {
        if(hasComponent())
            return null;
        else
            return getMenuItems();
    }

    // Keeps the vector ordered by command priority (equal priorities in the order added).
    public static void addCommandSorted(Vector vector, Command command)
    {
        // Null commands and commands already present are ignored, so repeated calls add no
        // duplicates.
        if(command == null || vector.contains(command))
            return;
        // Fast path: append when the list is empty or the last priority is not greater. This also
        // keeps equal priorities in the order they were added.
        if(vector.isEmpty() || ((Command)vector.elementAt(vector.size() - 1)).getPriority() <= command.getPriority()) {
            vector.addElement(command);
            return;
        }
        // Otherwise insert before the first strictly greater priority. For example, adding 3 to
        // priorities [1,3,5] gives [1,3,new 3,5].
        for(int i = 0; i < vector.size(); i++) {
            Command command1 = (Command)vector.elementAt(i);
            if(command1.getPriority() > command.getPriority()) {
                vector.insertElementAt(command, i);
                break;
            }
        }

    }

    /**
     * An explicitly set listener wins; otherwise a screen that implements CommandListener acts as
     * its own listener.
     */
    public final CommandListener getCommandListener()
    {
        if(commandListener != null)
            return commandListener;
        if(this instanceof CommandListener)
            return (CommandListener)this;
        else
            return null;
    }

    /**
     * The navigator is updated right away only when this screen is the one showing.
     */
    public final void setCommandListener(CommandListener commandlistener)
    {
        commandListener = commandlistener;
        if(isCurrent())
            display.setCommandListener(getCommandListener());
    }

    public String getTitle()
    {
        return title;
    }

    public final void setTitleText(String s)
    {
        setTitleAndIcon(s, icon);
    }

    public final void setTitleAndIcon(String s, Image image)
    {
        // Null becomes the empty string here; until the first call, title is still null.
        title = TextUtil.nullToEmpty(s);
        icon = image;
    }

    public final void setIcon(Image image)
    {
        setTitleAndIcon(title, image);
    }

    public final boolean isCurrent()
    {
        return display.currentScreen == this;
    }

    public static void repaintDisplay()
    {
        display.repaint();
    }

    public final StatusDisplay showWithTitle(String s)
    {
        dirty = false;
        return showWithCallback(s, 0, (SyncCallback)null, (Object)null);
    }

    public final StatusDisplay showWithoutData(String s)
    {
        return showWithCallbackAndData(s, null, null);
    }

    public final StatusDisplay showWithCallbackOnly(String s, SyncCallback synccallback)
    {
        return showWithCallbackAndData(s, synccallback, null);
    }

    /**
     * Clears dirty and keeps the text as label, the same field setLabel and clearTitle maintain.
     */
    public final StatusDisplay showWithCallbackAndData(String s, SyncCallback synccallback, Object obj)
    {
        dirty = false;
        label = s;
        return showWithCallback(s, 2, synccallback, obj);
    }

    public final void clearTitle()
    {
        label = null;
        releaseComponent();
    }

    /**
     * Reads component once into a local, so a concurrent clearComponent between the null check and
     * the call cannot cause a null dereference.
     */
    public void setLabel(String s)
    {
        label = s;
        StatusDisplay statusdisplay = component;
        if(statusdisplay != null)
            statusdisplay.setMessage(s);
    }

    public Vector getMenuItems()
    {
        return null;
    }

    public abstract void paintContent(Graphics g);

    public int getBackgroundColor()
    {
        return Colors.backgroundColor;
    }

    public int getSpacing()
    {
        return 0;
    }

    public String getFooterText()
    {
        return null;
    }

    public boolean isSelectable()
    {
        return false;
    }

    public String getLeftCommandLabel()
    {
        return null;
    }

    public boolean isPrimaryEnabled()
    {
        return false;
    }

    public static int getDefaultPadding()
    {
        return 0;
    }

    /**
     * Zero when there is neither title text nor icon; otherwise one bold row.
     */
    public final int getItemHeight()
    {
        if(TextUtil.isEmpty(getTitle()) && icon == null)
            return 0;
        else
            return getRowHeight();
    }

    /**
     * Draws with text offset 0, background on and horizontal centring on.
     */
    public final int drawItem(Graphics g, int x, int width, int backgroundColor, int textColor)
    {
        return drawItemWithOptions(g, x, width, 0, textColor, true, backgroundColor);
    }

    public final int drawItemWithOptions(Graphics graphics, int i, int j, int k, int l, boolean flag, int m)
    {
        return drawItemFull(graphics, i, j, k, l, flag, true, m);
    }

    // Draws the title bar (icon and title) and returns the y position below it.
    public final int drawItemFull(Graphics graphics, int start, int width, int textOffset, int textColor,
            boolean drawBackground, boolean centerHoriz, int backgroundColor)
    {
        String text = getTitle();
        int currentY = start;
        int iconWidth = 0;
        int contentWidth = 0;

        // Content width is the bold title width plus the icon width. It decides both the centring
        // offset and whether any background is drawn.
        if(!TextUtil.isEmpty(text))
            contentWidth = 0 + ImageCache.boldFont.stringWidth(text);

        if(icon != null) {
            iconWidth = icon.getWidth();
            contentWidth += iconWidth;
        }

        // Example: with start 0, width 176 and content 60, startX is 58. Content wider than the
        // area clamps the offset to 0.
        int startX = start + (centerHoriz ?
            Math.max(0, (width - contentWidth) / 2) : 0);

        if(contentWidth > 0 && drawBackground) {
            // A negative backgroundColor selects the default bar colour.
            GradientCache.drawGradient(graphics, start, currentY, width, fontHeight + 4,
                    backgroundColor >= 0 ? backgroundColor : Colors.barColor);
        }

        if(icon != null) {
            // The icon sits at the left of the content, and the text follows at startX plus the
            // icon width.
            graphics.drawImage(icon, startX, currentY, 0);
        }

        if(!TextUtil.isEmpty(text)) {
            Font savedFont = graphics.getFont();
            graphics.setFont(ImageCache.boldFont);
            // A negative textColor selects the default text colour; the caller's font is restored
            // afterwards so later drawing is unaffected.
            graphics.setColor(textColor < 0 ? Colors.textColor : textColor);
            graphics.drawString(text, startX + iconWidth,
                currentY + textOffset + lineSpacing + 2,
                0);
            graphics.setFont(savedFont);
            // Only text advances y, so an icon alone leaves the returned position unchanged.
            currentY += fontHeight + 4;
        }

        // A one-pixel separator goes under a text title and is counted in the returned y.
        if(!TextUtil.isEmpty(text)) {
            graphics.setColor(8947848);
            graphics.drawLine(0, currentY, width, currentY);
            currentY++;
        }
        return currentY;
    }

    public final boolean hasParent()
    {
        return parent != null;
    }

    public void onEnter()
    {
    }

    /**
     * Any exception from the MIDlet's platformRequest is reported in a status box and turned into
     * false.
     */
    public final boolean openUrl(String url)
    {
        try {
            MORANGE.instance.platformRequest(url);
            return true;
        }
        catch(Exception _ex) {
            showWithType(Strings.get("Your device does not support this function."), 1);
            return false;
        }
    }

    public final void paint(Graphics graphics)
    {
        // An overlay first paints its parent with the horizontal translation undone, unless the
        // navigator uses a fixed layout. It then tiles the background image down every row over
        // it.
        if(parent != null) {
            int i = graphics.getTranslateX();
            if(!display.isFixedLayout())
                graphics.translate(-i, 0);
            parent.paint(graphics);
            for(int y = 0; y < screenHeight; y++)
                graphics.drawImage(ImageCache.backgroundTile, 0, y, 0);

            if(!display.isFixedLayout())
                graphics.translate(i, 0);
        } else {
            graphics.setColor(getBackgroundColor());
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        paintContent(graphics);
        // The thumb is drawn only when it is smaller than the track. Its top is shifted down by
        // the alert panel's banner height, and it is drawn row by row from the track image.
        if(this instanceof Scrollable && ((Scrollable)this).isDismissible()) {
            int scrollTact = getScrollTrackHeight();
            int thumbSize = getScrollThumbHeight();
            int thumbTop = getScrollThumbTop() + AlertPanel.getInstance().getBannerHeight();

            if(thumbSize > 0 && thumbSize < scrollTact) {
                int thumbEnd = thumbTop + thumbSize;
                int trackX = screenWidth - ImageCache.scrollTrack.getWidth();
                for(int y = thumbTop; y < thumbEnd; y++)
                    graphics.drawImage(ImageCache.scrollTrack, trackX, y, 0);
            }
        }
    }

    /**
     * The target gets this screen's previousState before it is shown; showOnDisplay may still
     * overwrite it if the target is not current by then.
     */
    public final void navigateTo(BaseScreen activescreen, int i)
    {
        activescreen.previousState = previousState;
        display.navigateTo(activescreen, i);
        activescreen.showOnDisplay();
    }

    /**
     * Records the navigator's current screen as the return point before switching to this screen.
     */
    public final void navigateWithMode(byte byte0)
    {
        previousState = display.currentScreen;
        display.navigateTo(this, byte0);
        showOnDisplay();
    }

    /**
     * If the navigator canvas is already on the device display, the switch happens inside it
     * (unless this screen is already current) and the old screen is remembered. Otherwise the
     * foreign Displayable is remembered, this screen becomes the navigator's screen, and the
     * canvas is put on the display.
     */
    public void showOnDisplay()
    {
        Displayable displayable = MORANGE.instance.display.getCurrent();
        if(displayable == display) {
            if(!isCurrent()) {
                previousState = display.currentScreen;
                display.navigateTo(this, forwardTransition ? 3 : 1);
            }
        } else {
            previousState = displayable;
            display.navigateTo(this, 0);
            MORANGE.instance.display.setCurrent(display);
            repaintDisplay();
        }
    }

    /**
     * Shows first, then overwrites previousState, because showOnDisplay itself assigns
     * previousState.
     */
    public final void setPreviousState(Object obj)
    {
        showOnDisplay();
        previousState = obj;
    }

    /**
     * On the navigator's active screen this only clears previousState. Otherwise the target is
     * chosen in this order: the parent; a null previousState (the active screen is re-shown with
     * no return point); a Displayable (put back on the device display); or a BaseScreen.
     */
    public void goBack()
    {
        if(this != display.getActiveScreen()) {
            releaseComponent();
            if(parent != null) {
                display.navigateTo(currentOf(parent), 0);
                parent = null;
            } else if(previousState == null) {
                display.getActiveScreen().setPreviousState(null);
            } else if(previousState instanceof Displayable) {
                MORANGE.instance.display.setCurrent((Displayable)previousState);
            } else if(previousState instanceof BaseScreen) {
                display.navigateTo(currentOf((BaseScreen)previousState), forwardTransition ? 4 : 2);
            }
        }
        // Cleared on every path, including when no navigation took place.
        previousState = null;
    }

    // a page is shown again as its tab's page now: the tab may have gone on meanwhile (a page script's picker
    // shown while the script's page was loading); item lists share a tab that isn't theirs
    private static BaseScreen currentOf(BaseScreen screen)
    {
        return (screen instanceof BrowserPage && !(screen instanceof ItemListScreen) && ((BrowserPage)screen).tab != null)
            ? ((BrowserPage)screen).tab.currentPage : screen;
    }

    public static boolean isPremium()
    {
        return MORANGE.instance.connection.loginState == 1;
    }

    /**
     * Closes any status box first; the message type depends on whether the screen is its own
     * CommandListener.
     */
    public final void requirePremium(String s)
    {
        clearTitle();
        showWithType((new StringBuffer()).append(Strings.get("Only Premium users can ")).append(s).toString(),
            (this instanceof CommandListener) ? 66 : 1);
    }

    public void repaint()
    {
        repaintDisplay();
    }

    /**
     * The track starts right below the title bar; -1 marks screens that are not dismissible
     * Scrollables.
     */
    public final int getScrollTop()
    {
        return (this instanceof Scrollable && ((Scrollable)this).isDismissible()) ? getItemHeight() : -1;
    }

    /**
     * Screen height minus the title bar and the softkey bar. For example, 208 - 20 - 24 gives 164.
     */
    public final int getScrollTrackHeight()
    {
        return (this instanceof Scrollable && ((Scrollable)this).isDismissible()) ?
            (screenHeight - getItemHeight() - display.getSoftkeyBarHeight()) : -1;
    }

    /**
     * Proportional to visible height over content size, but never below 20*screenHeight/208 (30 on
     * a 320-pixel screen). For example, track 164, visible 164 and content 656 give 41.
     */
    public final int getScrollThumbHeight()
    {
        if(this instanceof Scrollable && ((Scrollable)this).isDismissible()) {
            int contentSize = ((Scrollable)this).getContentSize();
            if(contentSize <= 0)
                return -1;
            int trackHeight = getScrollTrackHeight();
            int visibleHeight = ((Scrollable)this).getVisibleHeight();
            int minThumb = 20 * screenHeight / 208;
            return Math.max(minThumb, trackHeight * visibleHeight / contentSize);
        }
        return -1;
    }

    /**
     * Maps the scroll offset proportionally into the track, then clamps so the thumb ends at the
     * track bottom. Example: top 20, track 164, content 656, offset 600 gives 20+150=170; 170+41
     * exceeds 184, so the result is 143.
     */
    public final int getScrollThumbTop()
    {
        if(this instanceof Scrollable && ((Scrollable)this).isDismissible()) {
            int contentSize = ((Scrollable)this).getContentSize();
            if(contentSize <= 0)
                return -1;
            int gotoPos = ((Scrollable)this).getScrollOffset();
            int thumbHeight = getScrollThumbHeight();
            int trackHeight = getScrollTrackHeight();
            int trackTop = getScrollTop();
            int thumbTop = trackTop + (gotoPos * trackHeight / contentSize);
            if(thumbTop + thumbHeight > trackTop + trackHeight)
                thumbTop = trackTop + trackHeight - thumbHeight;
            return thumbTop;
        } else {
            return -1;
        }
    }

    /**
     * The hit area is the rightmost screenWidth*6/180 pixels (6 on a 180-wide screen, 8 on a
     * 240-wide one) across the track's height. With handleTap set, a hit also pages.
     */
    public final boolean isInScrollbar(int x, int y, boolean handleTap)
    {
        if(this instanceof Scrollable && ((Scrollable)this).isDismissible()) {
            int scrollTop = getScrollTop();
            int scrollWidth = screenWidth * 6 / 180;
            if(x >= screenWidth - scrollWidth && y >= scrollTop &&
                    y <= scrollTop + getScrollTrackHeight()) {
                if(handleTap)
                    scrollToPosition(y);
                return true;
            }
        }
        return false;
    }

    // Pages up or down when the track is tapped above or below the thumb.
    public final void scrollToPosition(int i)
    {
        if(this instanceof Scrollable && ((Scrollable)this).isDismissible()) {
            int thumbSize = getScrollThumbHeight();
            int j = getScrollThumbTop();
            // Without content there is no thumb. A tap on the thumb itself pages nothing; a drag
            // handles it.
            if(thumbSize < 0)
                return;
            if(i < j)
                ((Scrollable)this).pageUp();
            else if(i > j + thumbSize)
                ((Scrollable)this).pageDown();
        }
    }

    public void applyFilter(String query)
    {
    }

    public boolean supportsSearch()
    {
        return false;
    }

    public boolean isTransient()
    {
        return false;
    }

    public String getSubtitle()
    {
        return null;
    }

    public int getMatchCount()
    {
        return -1;
    }

    public void onTap(int x, int y)
    {
    }

    /**
     * The status box gets first claim. Otherwise a press on the track pages, and a press on the
     * thumb starts a drag with the grab offset recorded. Presses outside the scrollbar go to
     * onTap.
     */
    public void onPointerPressed(int x, int y)
    {
        dragging = false;
        dragOffset = -1;
        if(component != null && component.handlePress(x, y)) {
            return;
        } else {
            boolean inScrollbar = isInScrollbar(x, y, true);
            int thumbTop = getScrollThumbTop();
            int thumbHeight = getScrollThumbHeight();
            dragging = inScrollbar && y >= thumbTop && y <= thumbTop + thumbHeight;
            dragOffset = y - thumbTop;
            if(!inScrollbar)
                onTap(x, y);
            return;
        }
    }

    public void onPointerHeld(int x, int y)
    {
    }

    /**
     * Ends any drag. If neither the status box nor the scrollbar takes the release, onPointerHeld
     * gets the release point.
     */
    public void onPointerReleased(int x, int y)
    {
        dragging = false;
        dragOffset = -1;
        if((component == null || !component.handleRelease(x, y))
                && !isInScrollbar(x, y, false))
            onPointerHeld(x, y);
    }

    /**
     * The Scrollable cast holds here because dragging is set only after isInScrollbar has found a
     * dismissible Scrollable.
     */
    public void onPointerDragged(int x, int y)
    {
        if(dragging)
            ((Scrollable)this).scrollToPoint(y, dragOffset);
        else
            onPointerMovedNoScroll(x, y);
    }

    public void onPointerMovedNoScroll(int x, int y)
    {
    }

    public void onLayoutChanged()
    {
    }

    public final void refresh()
    {
        onLayoutChanged();
    }

    /**
     * Keys go to the status box, then to the subclass; only a key neither handles reaches the
     * goBack check.
     */
    public final void onKeyPressed(int keyCode)
    {
        if(component != null && component.handleKey(keyCode))
            return;
        else if(handleKeyCode(keyCode))
            return;
        else {
            if(keyCode == -11)
                goBack();
            return;
        }
    }

    public static int getRowHeight()
    {
        return ImageCache.boldFont.getHeight() + 4;
    }
}
