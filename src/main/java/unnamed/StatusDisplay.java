package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The message box of a screen, drawn by the Navigator over the dimmed screen.
 * The type bits name its buttons: 1 OK, 2 Cancel, 4 Yes, 8 No, 64 Upgrade (MenuItem types 1, 4,
 * 2, 3, 7 carrying the box's data); a box of type 0 without buttons closes by itself. flags bit 1
 * makes it a busy box (spinner and, once known, progress). A chosen button closes the box and goes
 * to the listener, or to the screen's command listener. While the box is open the screen's
 * component is this box; once closed it is null again.
 */
public final class StatusDisplay implements ProgressListener
{
    private static final long AUTO_CLOSE_MS = 2500L;
    private static final long SPIN_MS = 150L;

    private final BaseScreen screen;
    private String message;
    private int flags;
    private int type;
    public Object data;
    public CommandListener listener;
    public Object owner;
    public int progress;
    private Vector buttons = new Vector();
    private int selected;
    private int pressed = -1;
    private TimerTask timerTask;
    // geometry of the last paint, for pointer hits
    private int boxX, rowsTop, rowHeight, boxWidth;

    public StatusDisplay(BaseScreen screen)
    {
        this.screen = screen;
    }

    public final synchronized void show(String msg, int flags, int type, Object data,
        CommandListener listener, Vector commands)
    {
        cancelTimer();
        this.message = TextUtil.nullToEmpty(msg);
        this.flags = flags;
        this.type = type;
        this.data = data;
        this.listener = listener;
        this.owner = null;
        this.progress = 0;
        buttons = new Vector();
        if (commands != null) {
            for (int i = 0; i < commands.size(); i++)
                buttons.addElement(commands.elementAt(i));
        }
        addButton(1, 1, "OK", Command.OK);
        addButton(4, 2, "Yes", Command.OK);
        addButton(64, 7, "Upgrade", Command.SCREEN);
        addButton(8, 3, "No", Command.CANCEL);
        addButton(2, 4, "Cancel", Command.CANCEL);
        selected = 0;
        pressed = -1;
        if (isBusy()) {
            timerTask = new TimerTask() {
                public final void run() {
                    BaseScreen.repaintDisplay();
                }
            };
            MORANGE.instance.timer.schedule(timerTask, SPIN_MS, SPIN_MS);
        } else if (buttons.isEmpty()) {
            timerTask = new TimerTask() {
                public final void run() {
                    close();
                }
            };
            MORANGE.instance.timer.schedule(timerTask, AUTO_CLOSE_MS);
        }
        BaseScreen.repaintDisplay();
    }

    private void addButton(int bit, int menuType, String label, int commandType)
    {
        if ((type & bit) != 0)
            buttons.addElement(new MenuItem(menuType, Strings.get(label), commandType, buttons.size(), data));
    }

    private boolean isBusy()
    {
        return (flags & 1) != 0;
    }

    private synchronized void cancelTimer()
    {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public final void setMessage(String msg)
    {
        message = TextUtil.nullToEmpty(msg);
        BaseScreen.repaintDisplay();
    }

    public final void onProgress(int percent)
    {
        progress = percent;
        BaseScreen.repaintDisplay();
    }

    public final void close()
    {
        cancelTimer();
        if (screen.component == this)
            screen.setComponent(null);
    }

    // The button the right soft key and Back choose: the last No/Cancel (MenuItem type 3/4) one, or -1.
    private int getNegativeIndex()
    {
        for (int i = buttons.size() - 1; i >= 0; i--) {
            Command command = (Command)buttons.elementAt(i);
            int commandType = command.getCommandType();
            if (commandType == Command.CANCEL || commandType == Command.BACK || commandType == Command.EXIT
                    || (command instanceof MenuItem && (((MenuItem)command).type == 3 || ((MenuItem)command).type == 4)))
                return i;
        }
        return -1;
    }

    // Soft-key labels: the selected button on the left, the No/Cancel button on the right.
    public final String getSoftLabel(boolean left)
    {
        int negative = getNegativeIndex();
        if (left) {
            if (selected < 0 || selected >= buttons.size() || (buttons.size() == 1 && negative == 0))
                return null;
            return ((Command)buttons.elementAt(selected)).getLabel();
        }
        return (negative < 0) ? null : ((Command)buttons.elementAt(negative)).getLabel();
    }

    private void activate(int index)
    {
        if (index < 0 || index >= buttons.size())
            return;
        Command command = (Command)buttons.elementAt(index);
        close();
        CommandListener target = (listener != null) ? listener : screen.getCommandListener();
        if (target != null)
            target.commandAction(command, BaseScreen.display);
    }

    // The box is modal: every key ends here.
    public final boolean handleKey(int keyCode)
    {
        if (buttons.isEmpty()) {
            if (!isBusy())
                close();
            return true;
        }
        int action = 0;
        try {
            action = BaseScreen.display.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (keyCode == Navigator.SOFT_RIGHT || keyCode == -11) {
            activate(getNegativeIndex());
        } else if (keyCode == Navigator.SOFT_LEFT || action == Canvas.FIRE) {
            activate(selected);
        } else if (action == Canvas.UP || action == Canvas.LEFT) {
            selected = (selected + buttons.size() - 1) % buttons.size();
        } else if (action == Canvas.DOWN || action == Canvas.RIGHT) {
            selected = (selected + 1) % buttons.size();
        }
        BaseScreen.repaintDisplay();
        return true;
    }

    private int buttonAt(int x, int y)
    {
        if (rowHeight <= 0 || x < boxX || x >= boxX + boxWidth || y < rowsTop)
            return -1;
        int i = (y - rowsTop) / rowHeight;
        return (i < buttons.size()) ? i : -1;
    }

    public final boolean handlePress(int x, int y)
    {
        pressed = buttonAt(x, y);
        if (pressed >= 0) {
            selected = pressed;
            BaseScreen.repaintDisplay();
        }
        return true;
    }

    public final boolean handleRelease(int x, int y)
    {
        if (buttons.isEmpty()) {
            if (!isBusy())
                close();
        } else if (pressed >= 0 && buttonAt(x, y) == pressed) {
            activate(pressed);
        }
        pressed = -1;
        return true;
    }

    public final void paint(Graphics g)
    {
        int w = BaseScreen.screenWidth;
        int h = BaseScreen.screenHeight;
        for (int y = 0; y < h; y++)
            g.drawImage(ImageCache.backgroundTile, 0, y, 0);

        Font font = ImageCache.font;
        int fontHeight = font.getHeight();
        int pad = 6;
        boxWidth = w - 2 * Math.max(8, w / 12);
        int textWidth = boxWidth - 2 * pad;
        Vector lines = new Vector();
        new TextWrapper().wrapText(message, lines, font, textWidth, textWidth, -1, -1, -1);
        Image frame = ImageCache.frames[(int)((System.currentTimeMillis() / SPIN_MS) % ImageCache.frames.length)];
        rowHeight = fontHeight + 6;

        int boxHeight = pad + lines.size() * fontHeight + pad;
        if (isBusy())
            boxHeight += frame.getHeight() + pad;
        if (isBusy() && progress > 0)
            boxHeight += 6 + pad;
        boxHeight += buttons.size() * rowHeight;
        boxX = (w - boxWidth) / 2;
        int y = Math.max(0, (h - boxHeight) / 2);
        StreamUtil.drawShadedBox(g, boxX, y, boxWidth, boxHeight, Colors.menuBackground, Colors.border, Colors.shadowColors);

        y += pad;
        g.setFont(font);
        g.setColor(Colors.defaultText);
        for (int i = 0; i < lines.size(); i++) {
            TextRange line = (TextRange)lines.elementAt(i);
            int lineWidth = font.substringWidth(message, line.start, line.length());
            g.drawSubstring(message, line.start, line.length(), boxX + (boxWidth - lineWidth) / 2, y + ImageCache.textOffset, 0);
            y += fontHeight;
        }
        y += pad;
        if (isBusy()) {
            // the spinner frames are white: draw them on the bar colour
            g.setColor(Colors.barColor);
            g.fillRect((w - frame.getWidth()) / 2 - 2, y - 2, frame.getWidth() + 4, frame.getHeight() + 4);
            g.drawImage(frame, (w - frame.getWidth()) / 2, y, 0);
            y += frame.getHeight() + pad;
            if (progress > 0) {
                g.setColor(Colors.border);
                g.drawRect(boxX + pad, y, textWidth, 6);
                g.setColor(Colors.highlightBackground);
                g.fillRect(boxX + pad + 1, y + 1, (textWidth - 1) * Math.min(progress, 100) / 100, 5);
                y += 6 + pad;
            }
        }
        rowsTop = y;
        for (int i = 0; i < buttons.size(); i++) {
            Command command = (Command)buttons.elementAt(i);
            int textColor = Colors.defaultText;
            if (i == selected) {
                g.setColor(Colors.highlightBackground);
                g.fillRect(boxX + 1, y, boxWidth - 1, rowHeight);
                textColor = Colors.highlightText;
            } else {
                g.setColor(Colors.border);
                g.drawLine(boxX + pad, y, boxX + boxWidth - pad, y);
            }
            String label = command.getLabel();
            int labelX = boxX + (boxWidth - font.stringWidth(label)) / 2;
            Image icon;
            if (command instanceof MenuItem && (icon = ((MenuItem)command).getIcon()) != null && icon.getWidth() > 1)
                g.drawImage(icon, labelX - icon.getWidth() - 2, y + (rowHeight - icon.getHeight()) / 2, 0);
            g.setColor(textColor);
            g.drawString(label, labelX, y + 3 + ImageCache.textOffset, 0);
            y += rowHeight;
        }
    }
}
