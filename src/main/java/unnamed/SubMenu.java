/*
 * Nested popup menu opened from a parent menu's item, placed just inside the parent's right edge
 * and shown at once with its first item selected. Closing it hands control back to the parent
 * through resume. Dismissing it also closes the chain of enclosing menus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SubMenu extends PopupMenu
{
  private PopupMenu parent;
  public MenuItem item;
  
  public SubMenu(Navigator bp, MenuItem item, PopupMenu parent)
  {
    super(bp);
    this.target = null;
    this.item = item;
    this.parent = parent;
    // Overlaps the parent by a tenth of its width; parent x 10 and width 100 give x 100.
    this.x = (parent.x + parent.width - parent.width / 10);
    setItems(item.subItems);
    // If the menu would run past the right screen edge, it is pulled left, with an extra margin
    // equal to the menu colour count.
    if (this.x + width + 4 > BaseScreen.screenWidth) {
      this.x = (BaseScreen.screenWidth - width - 8 - Colors.menuColors.length);
    }
    visible = true;
    topLevel = false;
    selectedIndex = (items.isEmpty() ? -1 : 0);
  }
  
  public final void paint(Graphics g, int y)
  {
    // Aims the bottom near y plus padding, falls back to y itself, and clamps a negative top using
    // the bar height. It then applies a fixed offset based on the screen height before painting.
    this.y = (y + ImageCache.menuPadding - height);
    if ((y < this.y) || (y > this.y + height)) {
      this.y = y;
    }
    int barHeight = getBarHeight();
    if (this.y < 0) {
      this.y = (height < BaseScreen.screenHeight - barHeight ? 0 : BaseScreen.screenHeight - barHeight - height);
    }
    this.y = (this.y - BaseScreen.screenHeight + height + 8 + ImageCache.menuPadding);
    
    super.paintMenu(g);
  }
  
  public final boolean handleKey(int keyCode, int action, String keyName)
  {
    // Keys are ignored when hidden or while the current screen reports a component.
    if ((visible) && (!display.currentScreen.hasComponent()))
    {
      if (super.handleShortcut(keyCode))
      {
        return true;
      }
      // Action 2 never reaches the parent class; it closes only this submenu and resumes the
      // parent menu.
      if (action != 2) {
        if (super.handleKey(keyCode, action, keyName)) {
          return true;
        }
      }
      if (action == 2)
      {
        close();
        return true;
      }
    }
    return false;
  }
  
  public final void close()
  {
    visible = false;
    this.parent.resume();
    display.repaint();
  }
  
  // closes this menu and all its parent menus
  public final boolean dismiss()
  {
    if (super.dismiss())
    {
      SubMenu m = this;
      PopupMenu p;
      // Closes each menu up the parent chain, stopping after the first parent that is not a
      // SubMenu.
      while ((p = m.parent) != null)
      {
        p.close();
        if (!(p instanceof SubMenu)) {
          break;
        }
        m = (SubMenu)p;
      }
      return true;
    }
    return false;
  }
}
