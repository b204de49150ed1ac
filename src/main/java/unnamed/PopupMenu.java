package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The options menu: a list of commands drawn above the soft-key bar. Separators ("-") are
 * drawn as lines, MenuItem groups open a SubMenu beside them. The chosen command goes to the
 * target listener (or, for a sub-menu, to the listener of the screen on display).
 */
public class PopupMenu
{
    public Navigator display;
    public Object target;
    public Vector items = new Vector();
    public int x, y, width, height;
    public boolean visible;
    public boolean topLevel = true;
    public int selectedIndex = -1;
    private SubMenu child;
    private int contentHeight;
    private int scrollY;
    private int top;

    public PopupMenu(Navigator display)
    {
        this.display = display;
        this.x = 2;
        this.y = 8 + ImageCache.menuPadding - getBarHeight();
    }

    public final void setItems(Vector commands)
    {
        items = new Vector();
        if (commands != null) {
            for (int i = 0; i < commands.size(); i++)
                items.addElement(commands.elementAt(i));
        }
        Font font = ImageCache.font;
        int maxWidth = 0;
        contentHeight = 0;
        for (int i = 0; i < items.size(); i++) {
            Command command = (Command)items.elementAt(i);
            contentHeight += getRowHeight(command);
            int w = font.stringWidth(command.getLabel()) + getIconWidth();
            if (MenuItem.isGroup(command))
                w += font.stringWidth(" >");
            maxWidth = Math.max(maxWidth, w);
        }
        width = Math.min(maxWidth + 2 * ImageCache.menuPadding, BaseScreen.screenWidth - 4 - Colors.menuColors.length);
        height = Math.min(contentHeight, BaseScreen.screenHeight - getBarHeight() - 8);
        scrollY = 0;
        selectedIndex = nextSelectable(-1, 1);
    }

    public final int getBarHeight()
    {
        return display.getSoftkeyBarHeight();
    }

    private int getIconWidth()
    {
        int w = 0;
        for (int i = 0; i < items.size(); i++) {
            Object command = items.elementAt(i);
            Image icon;
            if (command instanceof MenuItem && (icon = ((MenuItem)command).getIcon()) != null)
                w = Math.max(w, icon.getWidth() + 2);
        }
        return w;
    }

    private static int getRowHeight(Command command)
    {
        if (MenuItem.isSeparator(command))
            return ImageCache.menuPadding + 1;
        return ImageCache.fontHeight + ImageCache.menuPadding;
    }

    private int getRowTop(int index)
    {
        int rowTop = 0;
        for (int i = 0; i < index && i < items.size(); i++)
            rowTop += getRowHeight((Command)items.elementAt(i));
        return rowTop;
    }

    private int nextSelectable(int from, int step)
    {
        int n = items.size();
        for (int k = 1; k <= n; k++) {
            int i = ((from + step * k) % n + n) % n;
            if (!MenuItem.isSeparator((Command)items.elementAt(i)))
                return i;
        }
        return -1;
    }

    private void select(int index)
    {
        selectedIndex = index;
        if (index < 0)
            return;
        int rowTop = getRowTop(index);
        int rowBottom = rowTop + getRowHeight((Command)items.elementAt(index));
        if (rowTop < scrollY)
            scrollY = rowTop;
        else if (rowBottom > scrollY + height)
            scrollY = rowBottom - height;
        display.repaint();
    }

    public final void paintMenu(Graphics g)
    {
        if (!visible)
            return;
        top = y + BaseScreen.screenHeight - height - 8 - ImageCache.menuPadding;
        int bg = Colors.menuBackground;
        int fg = Colors.menuText;
        if (display.currentScreen instanceof ListScreen) {
            ListScreen screen = (ListScreen)display.currentScreen;
            if (screen.menuBgColor >= 0)
                bg = screen.menuBgColor;
            if (screen.menuTextColor >= 0)
                fg = screen.menuTextColor;
        }
        StreamUtil.drawShadedBox(g, x, top, width, height, bg, Colors.border, Colors.menuColors);
        g.setClip(x, top, width, height);
        g.setFont(ImageCache.font);
        int iconWidth = getIconWidth();
        int rowTop = top - scrollY;
        int selectedTop = top;
        for (int i = 0; i < items.size(); i++) {
            Command command = (Command)items.elementAt(i);
            int rowHeight = getRowHeight(command);
            if (MenuItem.isSeparator(command)) {
                g.setColor(Colors.border);
                g.drawLine(x + 2, rowTop + rowHeight / 2, x + width - 2, rowTop + rowHeight / 2);
            } else {
                int textColor = fg;
                if (i == selectedIndex) {
                    selectedTop = rowTop;
                    g.setColor(Colors.highlightBackground);
                    g.fillRect(x + 1, rowTop, width - 1, rowHeight);
                    textColor = Colors.highlightText;
                }
                int textX = x + ImageCache.menuPadding;
                Image icon;
                if (command instanceof MenuItem && (icon = ((MenuItem)command).getIcon()) != null)
                    g.drawImage(icon, textX, rowTop + (rowHeight - icon.getHeight()) / 2, 0);
                g.setColor(textColor);
                int textY = rowTop + ImageCache.menuPadding / 2 + ImageCache.textOffset;
                g.drawString(command.getLabel(), textX + iconWidth, textY, 0);
                if (MenuItem.isGroup(command))
                    g.drawString(">", x + width - ImageCache.menuPadding - ImageCache.font.charWidth('>'), textY, 0);
            }
            rowTop += rowHeight;
        }
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        if (child != null && child.visible)
            child.paint(g, selectedTop);
    }

    // Keys 1-9 choose the n-th command directly.
    public boolean handleShortcut(int keyCode)
    {
        if (keyCode < '1' || keyCode > '9')
            return false;
        int n = keyCode - '1';
        for (int i = 0; i < items.size(); i++) {
            if (MenuItem.isSeparator((Command)items.elementAt(i)))
                continue;
            if (n-- == 0) {
                select(i);
                activate(i);
                return true;
            }
        }
        return true;
    }

    public boolean handleKey(int keyCode, int gameAction, String keyName)
    {
        if (!visible)
            return false;
        if (child != null && child.visible)
            return child.handleKey(keyCode, gameAction, keyName);
        if (handleShortcut(keyCode))
            return true;
        if (keyCode == Navigator.SOFT_RIGHT || keyCode == -11) {
            close();
        } else if (keyCode == Navigator.SOFT_LEFT || gameAction == Canvas.FIRE) {
            activate(selectedIndex);
        } else if (gameAction == Canvas.UP) {
            select(nextSelectable(selectedIndex, -1));
        } else if (gameAction == Canvas.DOWN) {
            select(nextSelectable(selectedIndex, 1));
        } else if (gameAction == Canvas.RIGHT && selectedIndex >= 0
                && MenuItem.isGroup((Command)items.elementAt(selectedIndex))) {
            activate(selectedIndex);
        }
        return true;
    }

    // A tap on a row chooses it; returns false when the tap is outside this menu and its sub-menus.
    public final boolean handleTap(int tapX, int tapY)
    {
        if (!visible)
            return false;
        if (child != null && child.visible && child.handleTap(tapX, tapY))
            return true;
        if (!StreamUtil.isInRect(tapX, tapY, x, top, width, height))
            return false;
        int rowTop = top - scrollY;
        for (int i = 0; i < items.size(); i++) {
            int rowHeight = getRowHeight((Command)items.elementAt(i));
            if (tapY >= rowTop && tapY < rowTop + rowHeight) {
                if (!MenuItem.isSeparator((Command)items.elementAt(i))) {
                    select(i);
                    activate(i);
                }
                break;
            }
            rowTop += rowHeight;
        }
        return true;
    }

    private void activate(int index)
    {
        if (index < 0 || index >= items.size())
            return;
        Command command = (Command)items.elementAt(index);
        if (MenuItem.isGroup(command)) {
            child = new SubMenu(display, (MenuItem)command, this);
            display.repaint();
            return;
        }
        Object listener = target;
        if (listener == null && display.currentScreen != null)
            listener = display.currentScreen.getCommandListener();
        dismiss();
        if (listener instanceof CommandListener)
            ((CommandListener)listener).commandAction(command, display);
    }

    public void close()
    {
        visible = false;
        child = null;
        display.repaint();
    }

    // The sub-menu has closed: this menu takes the keys again.
    public final void resume()
    {
        child = null;
        display.repaint();
    }

    // Closes this menu; returns false when it was not open.
    public boolean dismiss()
    {
        if (!visible)
            return false;
        close();
        return true;
    }
}
