/*
 * Keeps one shared list of pending alerts and draws a one-row banner for them just below the
 * header row on every other screen. show() sets a short-lived alert plus a "view" hint, and a
 * repeating timer clears them one per tick. Unless forced, show() also moves the alert into the
 * list. With no short-lived alert set, the banner falls back to the single listed alert or to a
 * summary entry. A tap on the banner row or key code 35 ('#') activates whatever the banner shows
 * and clears the short-lived state.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlertPanel extends ItemListScreen {
  /**
   * Assigned inside the constructor, so the bare `new` in getInstance is enough to fill it.
   */
  private static AlertPanel instance;
  private String summary;
  /**
   * Set by show() and cleared on the first timer tick; while set it wins over every other banner
   * source.
   */
  private AlertSource currentAlert;
  /**
   * Wraps the shown alert with a "view" hint label; cleared on the second timer tick, so the hint
   * follows the alert itself.
   */
  private AlertSource viewAlert;
  /**
   * Only changed through setBannerHeight; show() raises it and remove() drops it to 0 once the
   * list empties.
   */
  private int bannerHeight;
  private Font font2 = ImageCache.smallFont;
  private int fontHeight2 = this.font2.getHeight();
  private TimerTask cycleTask;
  /**
   * Banner entry used when two or more alerts are listed; its label is the count summary and
   * activating it opens this panel.
   */
  private AlertSource multiAlert = new AlertSource()
  {
    public final void activate() {
      AlertPanel.this.showOnDisplay();
    }

    public final String getLabel() {
      return AlertPanel.summaryOf(AlertPanel.this);
    }

    public final Image getImage() {
      return ImageCache.get(ImageCache.ALERT);
    }
  };

  /**
   * Strips the add, delete and search commands and hides the item count, leaving a plain list of
   * alerts.
   */
  private AlertPanel() {
    super(Strings.get("Alerts"), 1);
    instance = this;
    super.addCommand = null;
    super.deleteCommandSlot = null;
    super.searchCommandSlot = null;
    super.showCount = false;
  }

  public static synchronized AlertPanel getInstance() {
    if (instance == null) {
      new AlertPanel();
    }
    return instance;
  }

  private void updateSummary()
  {
    int size = items.size();
    // With 3 items the template becomes "3 alert" and the count 3 goes to pluralize; with no items
    // the summary is null.
    String text = (size == 0 ? null : TextUtil.pluralize(TextUtil.replaceAll(Strings.get("%N% alert"), "%N%", String.valueOf(size)), size));
    this.summary = text;
  }

  /**
   * Relayout happens only on a real change, so repeating the same height costs nothing.
   */
  private void setBannerHeight(int height) {
    if (height != this.bannerHeight) {
      this.bannerHeight = height;
      ListScreen.markAllDirty();
      ListScreen.updateVisibleHeight();
    }
  }

  private void clearBanner() {
    this.viewAlert = null;
    this.currentAlert = null;
    repaintDisplay();
    cancelTimer();
  }

  /**
   * Drops at most the first entry whose source is the target, then clears the banner even if
   * nothing matched; the height falls to 0 only on a non-empty to empty change.
   */
  public final void remove(AlertSource target) {
    boolean wasEmpty = items.isEmpty();
    synchronized (items) {
      int i = 0;
      for (int max = items.size(); i < max; i++) {
        TimedItem item;
        if ((item = (TimedItem) items.elementAt(i)).source == target) {
          super.removeItem(item);
          updateSummary();
          break;
        }
      }
    }
    if ((!wasEmpty) && (items.isEmpty())) {
      setBannerHeight(0);
    }
    clearBanner();
  }

  private void cancelTimer() {
    if (this.cycleTask != null)
      this.cycleTask.cancel();
  }

  /**
   * With force true the alert appears only in the banner; with force false it is also kept in the
   * list, unless the transient-only setting drops the call entirely.
   */
  public final void show(final AlertSource newAlert, boolean force)
  {
    if ((MORANGE.instance.transientBannerOnly) && (!force)) {
      return;
    }
    boolean fromCarousel = !force;

    this.currentAlert = newAlert;
    this.viewAlert = new AlertSource()
    {
      public final void activate() {
        newAlert.activate();
      }

      public final String getLabel() {
        return Strings.get(BaseScreen.display.hasPointerEvents() == true ? "Click here to view." : "Press # to view.");
      }

      public final Image getImage() {
        return newAlert.getImage();
      }
    };

    repaintDisplay();
    cancelTimer();
    // first tick drops the alert itself, the next one the "view" hint
    TimerTask task = new TimerTask() {
      private final AlertPanel owner = AlertPanel.this;
      public int count = 0;

      // The first tick (after 4 s) clears the alert, the second (8 s) clears the hint, and then
      // the task cancels itself once both are null.
      public final void run() {
        if (count++ == 0) {
          AlertPanel.setCurrentAlert(owner, null);
        } else
          AlertPanel.setViewAlert(owner, null);
        repaintDisplay();
        if ((AlertPanel.currentAlertOf(owner) == null) && (AlertPanel.viewAlertOf(owner) == null))
          cancel();
      }
    };
    // Any earlier cycle was cancelled just above, so only one task drives these fields at a time.
    MORANGE.instance.timer.schedule(task, 4000L, 4000L);
    this.cycleTask = task;

    if (fromCarousel) {
      suspendRepaint(false);
      synchronized (items) {
        int i = 0; for (int max = items.size(); i < max; i++) {
          TimedItem item;
          // An existing entry for the same source is removed first, so showing it again moves it
          // rather than adding a duplicate.
          if ((item = (TimedItem) items.elementAt(i)).source == newAlert) {
            items.removeElementAt(i);
            break;
          }
        }
        insertItem(new TimedItem(this, newAlert));
        refreshIfCurrent();
      }
      // Keeps the current selection index across the insert.
      super.pendingReselect = super.selectedIndex;
      suspendRepaint(true);
      updateSummary();
      setBannerHeight(ImageCache.bannerHeight);
      repaintDisplay();
    }
  }

  /**
   * The entry is removed and the list refreshed before activation, so the alert is gone by the
   * time its target opens.
   */
  public final void onItemSelected(PropertyHolder item)
  {
    if (!(item instanceof TimedItem)) {
      return;
    }
    AlertSource target;
    if ((target = ((TimedItem) item).source) != null) {
      remove(target);
      ListScreen.refreshCurrent();
      target.activate();
    }
  }

  /**
   * Returns 0 while this panel is the current screen, because the banner is not drawn there.
   */
  public final int getBannerHeight() {
    if (isCurrent()) {
      return 0;
    }
    return this.bannerHeight;
  }

  private boolean hasAlert() {
    if (getCurrentAlert() != null) {
      return true;
    }
    return false;
  }

  public final void paintTabBar(Graphics g) {
    if (isCurrent())
      return;
    if (!hasAlert()) {
      return;
    }
    int x = 4;
    int y = BaseScreen.getRowHeight();

    // Draws the background image once at each x from 0 up to the screen width, filling the banner
    // row.
    for (int x2 = 0; x2 < BaseScreen.screenWidth; x2++) {
      g.drawImage(ImageCache.bannerBackground, x2, y, 0);
    }

    AlertSource item;
    if ((item = getCurrentAlert()) == null) {
      return;
    }
    String text = item.getLabel();
    Image icon = item.getImage();
    if (icon != null) {
      g.drawImage(icon, x, y, 0);
      x += icon.getWidth() + 2;
    }
    if (!TextUtil.isEmpty(text) == true) {
      // White text.
      g.setColor(16777215);
      g.setFont(this.font2);
      // The "[#] " key hint is added only for list-based entries on devices without pointer input,
      // not while the timer fields are set.
      if ((this.currentAlert == null) && (this.viewAlert == null)) {
        if (BaseScreen.display.hasPointerEvents() != true) {
          String special = "[#] ";
          g.drawString(special, x, y, 0);
          x += this.font2.stringWidth(special);
        }
      }
      g.drawString(text, x, y, 0);
    }
  }

  /**
   * Priority order is short-lived alert, then view hint, then the single listed alert, then the
   * summary entry for several.
   */
  private AlertSource getCurrentAlert() {
    AlertSource ui;
    if ((ui = this.currentAlert) != null) {
      return ui;
    }
    if ((ui = this.viewAlert) != null) {
      return ui;
    }
    synchronized (items) {
      if (items.isEmpty())
        return null;
      if (items.size() == 1) {
        return ((TimedItem) items.lastElement()).source;
      }
    }
    return this.multiAlert;
  }

  private void activateCurrent() {
    AlertSource target;
    if ((target = getCurrentAlert()) != null)
      target.activate();
    clearBanner();
  }

  public final boolean handleTap(int relX, int y) {
    if (isCurrent())
      return false;
    if (!hasAlert())
      return false;
    int headerHeight = BaseScreen.getRowHeight();
    // The hit area starts at the header row's height and is one small-font line tall across the
    // full screen width.
    if (StreamUtil.isInRect(relX, y, 0, headerHeight, BaseScreen.screenWidth, this.fontHeight2) != true) {
      return false;
    }
    activateCurrent();return true;
  }

  public final boolean isInside(int y, int height)
  {
    if (isCurrent())
      return false;
    if (!hasAlert())
      return false;
    int headerHeight = BaseScreen.getRowHeight();
    // Same rectangle test as handleTap, applied to the two given values.
    if (StreamUtil.isInRect(y, height, 0, headerHeight, BaseScreen.screenWidth, this.fontHeight2) != true) {
      return false;
    }
    return true;
  }

  public final boolean switchTab(int keyCode) {
    if (isCurrent())
      return false;
    if (!hasAlert())
      return false;
    // Key code 35 is '#', matching the "Press # to view." hint.
    if (keyCode == 35) {
      activateCurrent();return true;
    }
    return false;
  }

  /**
   * Static accessors let the timer task and the summary entry read and write these private fields.
   */
  public static AlertSource setCurrentAlert(AlertPanel panel, AlertSource alert)
  {
    panel.currentAlert = alert;
    return alert;
  }

  public static AlertSource setViewAlert(AlertPanel panel, AlertSource alert) {
    panel.viewAlert = alert;
    return alert;
  }

  public static AlertSource currentAlertOf(AlertPanel panel) {
    return panel.currentAlert;
  }

  public static AlertSource viewAlertOf(AlertPanel panel) {
    return panel.viewAlert;
  }

  public static String summaryOf(AlertPanel panel) {
    return panel.summary;
  }
}
