package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * The one Canvas of the program (BaseScreen.display). It paints the current screen and over it
 * the alert banner, the search bar, the busy spinner, the soft-key bar, the options menu and the
 * screen's message box, and hands keys and pointer events (queued on an EventQueueThread) and
 * the chosen commands to the current screen.
 * navigateTo(screen, mode) makes a screen current: mode 0 at once, 1/3 sliding in from the
 * right (forward), 2/4 from the left (back). The left soft key is the screen's own
 * (getLeftCommandLabel/isPrimaryEnabled) or opens the options menu, the right one is the Back
 * command; the middle of the bar (getFooterText/isSelectable) is reached by a tap or by FIRE
 * when nothing is focused. The busy list is Throbber's (addTask/removeTask).
 */
public final class Navigator extends Canvas
{
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    private static final long SLIDE_MS = 200L;
    // queued pointer events: marker bit, kind in bits 26-27, x in bits 13-25, y in bits 0-12
    private static final int POINTER_EVENT = 0x40000000;
    private static final int PRESSED = 0, DRAGGED = 1, RELEASED = 2;

    private static BaseScreen activePage;

    public BaseScreen currentScreen;
    public boolean paintingSuspended;
    private int updateDepth;
    private boolean ready;
    private final EventQueueThread events;
    private PopupMenu menu;
    private SearchField searchField;
    private int slideFrom;
    private long slideStart;
    // true while a pointer press went to an overlay: its drag and release are not the screen's
    private boolean pointerTaken;

    public Navigator()
    {
        setFullScreenMode(true);
        events = new EventQueueThread(this);
    }

    // The home screen: where Back ends up when a screen has nowhere else to go.
    public static void setActivePage(BaseScreen page)
    {
        activePage = page;
    }

    public final BaseScreen getActiveScreen()
    {
        return (activePage != null) ? activePage : EmptyListView.getInstance();
    }

    public final boolean isReady()
    {
        return ready;
    }

    public final void navigateTo(BaseScreen screen, int mode)
    {
        if (screen == null)
            return;
        BaseScreen old = currentScreen;
        currentScreen = screen;
        setCommandListener(screen.getCommandListener());
        if (old != screen) {
            closeMenu();
            closeSearch(old);
            slideFrom = (mode == 0 || old == null || !isShown()) ? 0
                : ((mode == 1 || mode == 3) ? BaseScreen.screenWidth : -BaseScreen.screenWidth);
            slideStart = System.currentTimeMillis();
            ListScreen.markAllDirty();
            ListScreen.updateVisibleHeight();
            screen.onEnter();
            screen.refresh();
        }
        repaint();
    }

    // true when no slide between screens is running
    public final boolean isFixedLayout()
    {
        return getSlideOffset() == 0;
    }

    private int getSlideOffset()
    {
        if (slideFrom == 0)
            return 0;
        long elapsed = System.currentTimeMillis() - slideStart;
        if (elapsed >= SLIDE_MS) {
            slideFrom = 0;
            return 0;
        }
        return (int)(slideFrom * (SLIDE_MS - elapsed) / SLIDE_MS);
    }

    public final synchronized void beginUpdate()
    {
        updateDepth++;
        paintingSuspended = true;
    }

    public final synchronized void endUpdate()
    {
        if (updateDepth > 0)
            updateDepth--;
        paintingSuspended = updateDepth > 0;
    }

    public final int getSoftkeyBarHeight()
    {
        return BaseScreen.getRowHeight();
    }

    public final void openSearch()
    {
        BaseScreen screen = currentScreen;
        if (searchField == null && screen != null && screen.supportsSearch()) {
            searchField = new SearchField(null);
            repaint();
        }
    }

    public final boolean isSearchVisible()
    {
        return searchField != null;
    }

    public final boolean isListShown()
    {
        BaseScreen screen = currentScreen;
        return screen != null && screen.supportsSearch();
    }

    private void closeSearch(BaseScreen screen)
    {
        SearchField field = searchField;
        if (field == null)
            return;
        searchField = null;
        field.cancel();
        if (screen != null && screen.supportsSearch())
            screen.applyFilter("");
        repaint();
    }

    private void closeMenu()
    {
        PopupMenu m = menu;
        menu = null;
        if (m != null)
            m.close();
    }

    protected final void sizeChanged(int w, int h)
    {
        updateSize(w, h);
    }

    protected final void showNotify()
    {
        updateSize(getWidth(), getHeight());
        ready = true;
        // back from another displayable (a text box, the camera): a page shows again as navigateTo shows one (one
        // emptied for a link's handler reloads); item lists keep their view
        BaseScreen screen = currentScreen;
        if (screen instanceof BrowserPage && !(screen instanceof ItemListScreen))
            screen.refresh();
    }

    private void updateSize(int w, int h)
    {
        if (w <= 0 || h <= 0 || (w == BaseScreen.screenWidth && h == BaseScreen.screenHeight))
            return;
        BaseScreen.screenWidth = w;
        BaseScreen.screenHeight = h;
        // before the first screen (e.g. while BaseScreen is still being set up) only the size is kept
        BaseScreen screen = currentScreen;
        if (screen == null)
            return;
        ListScreen.updateVisibleHeight();
        ListScreen.markAllDirty();
        if (screen instanceof ListScreen)
            ((ListScreen)screen).refreshDisplay();
        else
            screen.refresh();
        repaint();
    }

    protected final void paint(Graphics g)
    {
        if (BaseScreen.screenWidth == 0)
            updateSize(getWidth(), getHeight());
        int w = BaseScreen.screenWidth;
        int h = BaseScreen.screenHeight;
        BaseScreen screen = currentScreen;
        if (screen == null)
            screen = EmptyListView.getInstance();
        int offset = getSlideOffset();
        try {
            g.setClip(0, 0, w, h);
            g.translate(offset, 0);
            screen.paint(g);
            g.translate(-offset, 0);
            g.setClip(0, 0, w, h);
            AlertPanel.getInstance().paintTabBar(g);
            if (searchField != null)
                searchField.paint(g);
            Throbber.paint(g);
            paintSoftKeys(g, screen);
            PopupMenu m = menu;
            if (m != null && m.visible)
                m.paintMenu(g);
            StatusDisplay box = screen.component;
            if (box != null)
                box.paint(g);
        } catch (Throwable t) {
            MORANGE.logMessage("NVP: " + t);
        }
        if (offset != 0)
            repaint();
    }

    private void paintSoftKeys(Graphics g, BaseScreen screen)
    {
        int barHeight = getSoftkeyBarHeight();
        int y = BaseScreen.screenHeight - barHeight;
        int w = BaseScreen.screenWidth;
        int bg = Colors.barColor;
        int fg = Colors.textColor;
        if (screen instanceof ListScreen) {
            if (((ListScreen)screen).menuBarBgColor >= 0)
                bg = ((ListScreen)screen).menuBarBgColor;
            if (((ListScreen)screen).menuBarTextBgColor >= 0)
                fg = ((ListScreen)screen).menuBarTextBgColor;
        }
        GradientCache.drawGradient(g, 0, y, w, barHeight, bg);
        g.setFont(ImageCache.boldFont);
        g.setColor(fg);
        int textY = y + (barHeight - ImageCache.boldFont.getHeight()) / 2 + ImageCache.textOffset;
        String left;
        String right;
        String middle = null;
        StatusDisplay box = screen.component;
        if (box != null) {
            left = box.getSoftLabel(true);
            right = box.getSoftLabel(false);
        } else {
            Vector commands = screen.getMenuCommands();
            Command back = findBack(commands);
            left = screen.getLeftCommandLabel();
            if (left == null) {
                Vector options = getOptions(commands, back);
                left = options.isEmpty() ? null
                    : (options.size() == 1 ? ((Command)options.elementAt(0)).getLabel() : Strings.get("Options"));
            }
            right = (back == null) ? null : back.getLabel();
            middle = screen.getFooterText();
        }
        if (!TextUtil.isEmpty(left))
            g.drawString(left, 2, textY, 0);
        if (!TextUtil.isEmpty(right))
            g.drawString(right, w - 2 - ImageCache.boldFont.stringWidth(right), textY, 0);
        if (!TextUtil.isEmpty(middle))
            g.drawString(middle, (w - ImageCache.boldFont.stringWidth(middle)) / 2, textY, 0);
    }

    // The Back command of a screen's commands: the first of type BACK or EXIT.
    private static Command findBack(Vector commands)
    {
        if (commands == null)
            return null;
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command)commands.elementAt(i);
            if (command.getCommandType() == Command.BACK || command.getCommandType() == Command.EXIT)
                return command;
        }
        return null;
    }

    // The commands of the options menu: all but Back, without separators at either end.
    private static Vector getOptions(Vector commands, Command back)
    {
        Vector options = new Vector();
        if (commands != null) {
            for (int i = 0; i < commands.size(); i++) {
                if (commands.elementAt(i) != back)
                    options.addElement(commands.elementAt(i));
            }
        }
        while (!options.isEmpty() && MenuItem.isSeparator((Command)options.elementAt(0)))
            options.removeElementAt(0);
        while (!options.isEmpty() && MenuItem.isSeparator((Command)options.lastElement()))
            options.removeElementAt(options.size() - 1);
        return options;
    }

    private void dispatch(BaseScreen screen, Command command)
    {
        CommandListener listener = screen.getCommandListener();
        if (listener != null)
            listener.commandAction(command, this);
    }

    private void pressLeft(BaseScreen screen, int keyCode)
    {
        if (screen.getLeftCommandLabel() != null && screen.isPrimaryEnabled())
            return;
        Vector commands = screen.getMenuCommands();
        Vector options = getOptions(commands, findBack(commands));
        if (options.size() == 1) {
            dispatch(screen, (Command)options.elementAt(0));
        } else if (options.size() > 1) {
            PopupMenu m = new PopupMenu(this);
            m.target = screen.getCommandListener();
            m.setItems(options);
            m.visible = true;
            menu = m;
        } else {
            screen.onKeyPressed(keyCode);
        }
    }

    private void pressRight(BaseScreen screen, int keyCode)
    {
        Command back = findBack(screen.getMenuCommands());
        if (back != null)
            dispatch(screen, back);
        else
            screen.onKeyPressed(keyCode);
    }

    // Arrow keys repeat while held: the phone's repeat events, or our own on phones without them.
    private boolean isArrow(int keyCode)
    {
        int action = getAction(keyCode);
        return action == UP || action == DOWN || action == LEFT || action == RIGHT;
    }

    protected final void keyPressed(int keyCode)
    {
        events.enqueue(keyCode);
        if (!hasRepeatEvents() && isArrow(keyCode))
            events.processEvent(keyCode);
    }

    protected final void keyRepeated(int keyCode)
    {
        if (isArrow(keyCode))
            events.enqueue(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        events.stopHandler(keyCode);
    }

    protected final void pointerPressed(int x, int y)
    {
        events.enqueue(encodePointer(PRESSED, x, y));
    }

    protected final void pointerDragged(int x, int y)
    {
        events.enqueue(encodePointer(DRAGGED, x, y));
    }

    protected final void pointerReleased(int x, int y)
    {
        events.enqueue(encodePointer(RELEASED, x, y));
    }

    private static int encodePointer(int kind, int x, int y)
    {
        return POINTER_EVENT | (kind << 26) | ((Math.max(0, x) & 0x1FFF) << 13) | (Math.max(0, y) & 0x1FFF);
    }

    private int getAction(int keyCode)
    {
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    // Called by the EventQueueThread for each queued key or pointer event.
    public final void handleEvent(int event)
    {
        BaseScreen screen = currentScreen;
        if (screen == null)
            return;
        if (event > 0 && (event & POINTER_EVENT) != 0)
            handlePointer(screen, (event >> 26) & 3, (event >> 13) & 0x1FFF, event & 0x1FFF);
        else
            handleKey(screen, event);
        repaint();
    }

    private void handleKey(BaseScreen screen, int keyCode)
    {
        int action = getAction(keyCode);
        PopupMenu m = menu;
        if (m != null && m.visible) {
            String keyName = null;
            try {
                keyName = getKeyName(keyCode);
            } catch (Exception e) {
            }
            m.handleKey(keyCode, action, keyName);
            return;
        }
        if (screen.component != null) {
            screen.onKeyPressed(keyCode);
        } else if (keyCode == SOFT_LEFT) {
            pressLeft(screen, keyCode);
        } else if (keyCode == SOFT_RIGHT) {
            pressRight(screen, keyCode);
        } else if (AlertPanel.getInstance().switchTab(keyCode)) {
            return;
        } else if (keyCode == Canvas.KEY_STAR && MORANGE.instance.debug) {
            // a debug build (DEBUG: 1) shows its log with '*', and leaves it with '*' again
            if (DebugScreen.isLogShown())
                screen.goBack();
            else
                MORANGE.instance.log.showOnDisplay();
        } else if (searchField != null && keyCode == -11) {
            closeSearch(screen);
        } else if (searchField != null && searchField.handleKey(keyCode, action)) {
            return;
        } else if (action == FIRE) {
            if (!screen.handleKeyCode(keyCode))
                screen.isSelectable();
        } else {
            screen.onKeyPressed(keyCode);
        }
    }

    private void handlePointer(BaseScreen screen, int kind, int x, int y)
    {
        if (kind == PRESSED) {
            pointerTaken = true;
            PopupMenu m = menu;
            if (m != null && m.visible)
                return;
            if (screen.component != null) {
                screen.onPointerPressed(x, y);
                return;
            }
            if (y >= BaseScreen.screenHeight - getSoftkeyBarHeight())
                return;
            if (AlertPanel.getInstance().handleTap(x, y))
                return;
            if (searchField != null && searchField.handlePointer(x, y))
                return;
            pointerTaken = false;
            screen.onPointerPressed(x, y);
        } else if (kind == DRAGGED) {
            if (!pointerTaken && screen.component == null)
                screen.onPointerDragged(x, y);
        } else {
            PopupMenu m = menu;
            if (m != null && m.visible) {
                if (!m.handleTap(x, y))
                    m.close();
            } else if (screen.component != null) {
                screen.onPointerReleased(x, y);
            } else if (!pointerTaken) {
                screen.onPointerReleased(x, y);
            } else if (y >= BaseScreen.screenHeight - getSoftkeyBarHeight()) {
                if (x < BaseScreen.screenWidth / 3)
                    pressLeft(screen, SOFT_LEFT);
                else if (x >= BaseScreen.screenWidth * 2 / 3)
                    pressRight(screen, SOFT_RIGHT);
                else
                    screen.isSelectable();
            }
            pointerTaken = false;
        }
    }
}
