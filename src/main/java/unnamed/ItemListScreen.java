/*
 * Shows a list of stored records. It keeps the full sorted list in the inherited items vector and
 * the entries matching the current search filter in items2; items2 drives the empty message and
 * the count drawn in the corner. Deletion has two steps: the first Delete command makes visible
 * entries checkable, and a second Delete with marked entries asks for confirmation. Confirming
 * hands the delete action to a background thread through a lock handshake, and that thread removes
 * the marked entries from the list and, when a DualRecordStore is attached, from storage.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ItemListScreen extends BrowserPage implements Runnable {
   
   private static final Command openCommand = new Command(Strings.get("Open"), 8, 1);
   private static final Command newCommand = new Command(Strings.get("New"), 1, 100);
   private static final Command deleteCommand = new Command(Strings.get("Delete"), 1, 200);
   private static final Command selectAllCommand = new Command(Strings.get("Select all"), 1, 400);
   private static final Command selectNoneCommand = new Command(Strings.get("Select none"), 1, 500);
   /**
    * Priority is computed once at class initialisation from the inherited backCommand, so Search
    * always sorts 100 below Back.
    */
   private static final Command searchCommand = new Command(Strings.get("Search"), 1, ItemListScreen.backCommand.getPriority() - 100);
   /**
    * Identity marker: commandAction and runAction compare against this exact object, never by
    * equality.
    */
   public static final Object deleteToken = new Object();
   /**
    * Handoff slot for runInBackground; written and cleared only while holding lock.
    */
   public Object pendingAction;
   private Object lock = new Object();
   public AccountSearch filter;
   /**
    * Entries from items that match filter, kept in no particular order; updateItemState adds and
    * removes them.
    */
   public Vector items2 = new Vector();
   public boolean showCount = true;
   public int sortMode;
   public Command defaultCommand;
   public Command addCommand;
   public Command searchCommandSlot;
   public Command deleteCommandSlot;
   public Command selectAllCommandSlot;
   public Command selectNoneCommandSlot;
   public Command backCommand2;
   public Object activeMode;
   public DualRecordStore store;
   private static final PageController defaultOptions = new PageController(true);


   /**
    * Copies the shared static commands into per-instance slots. commandAction and getMenuItems
    * compare only against the slots, so replacing a slot changes both the menu and the dispatch.
    */
   public ItemListScreen(String title, int sortMode) {
      super(defaultOptions);
      this.setTitleText(title);
      this.filter = null;
      this.sortMode = sortMode;
      this.defaultCommand = openCommand;
      this.addCommand = newCommand;
      this.searchCommandSlot = searchCommand;
      this.deleteCommandSlot = deleteCommand;
      this.selectAllCommandSlot = selectAllCommand;
      this.selectNoneCommandSlot = selectNoneCommand;
      this.backCommand2 = backCommand;
   }

   /**
    * Only sets the checkable flag, so entries can show a check box; it leaves their checked state
    * alone, which setChecked in applyToSelected controls.
    */
   private void setAllChecked(boolean checked) {
      synchronized(this.items) {
         for(int i = 0; i < this.items.size(); ++i) {
            PropertyHolder id;
            if ((id = itemAt(this.items, i)) != null && id.isEffectivelyVisible()) {
               id.checkable = checked;
            }
         }
      }

      this.markDirty();
      this.repaintDisplay();
   }

   public final void setActiveMode(Object mode) {
      this.activeMode = mode;
      this.setAllChecked(true);
      this.markDirty();
      this.repaintDisplay();
   }

   /**
    * Besides leaving the mode, unchecks every visible entry so a later delete mode starts with
    * nothing marked.
    */
   public final void clearActiveMode() {
      this.activeMode = null;
      this.setAllChecked(false);
      this.selectNone();
      this.markDirty();
      this.repaintDisplay();
   }

   public void commandAction(Command command, Displayable displayable) {
      this.releaseComponent();
      // A true result from onCustomCommand means the command was consumed, and none of the
      // built-in handling runs.
      if (!this.onCustomCommand(command)) {
         PropertyHolder id;
         if (command == this.defaultCommand) {
            if ((id = this.getSelectedItem2()) != null) {
               this.onItemSelected(id);
            }

         } else if (command == this.deleteCommandSlot) {
            // First press enters delete mode; once items are marked, ask for confirmation
            if (this.activeMode == null) {
               this.setActiveMode(this.deleteCommandSlot);
            } else if (this.countMarked() > 0) {
               this.showWithData(Strings.get("Confirm to delete?"), 12, deleteToken);
            }

         } else if (command instanceof MenuItem) {
            MenuItem menuItem;
            switch((menuItem = (MenuItem)command).type) {
            case 2:
               if (menuItem.payload == deleteToken) {
                  // Only the confirmation shown with deleteToken starts deletion; type-2 items
                  // with any other payload are ignored.
                  this.confirmDelete();
               }
               break;
            case 3:
               break;
            case 4:
               // Setting dirty also stops the deletion loop in runAction at its next check, so the
               // entries left at that point are not deleted. Any thread waiting on the payload
               // object is woken.
               this.clearTitle();
               this.dirty = true;
               Object payload;
               if ((payload = menuItem.payload) == null) {
                  break;
               }

               synchronized(payload) {
                  payload.notifyAll();
                  break;
               }
            default:
               // Upgrade, Open in browser...: the list screen's own menu items
               super.commandAction(command, displayable);
               break;
            }

         } else if (command == this.backCommand2) {
            this.goBack();
         } else if (command == this.addCommand) {
            this.onInit();
         } else if (command == this.selectAllCommandSlot) {
            this.selectAll();
         } else if (command == this.selectNoneCommandSlot) {
            this.selectNone();
         } else if (command == this.searchCommandSlot) {
            display.openSearch();
         }

      }
   }

   /**
    * Back is added first in both branches. In delete mode the method returns before addCommands,
    * so no inherited commands are offered there. In other modes the inherited commands are added
    * and then Refresh and Homepage are taken out again.
    */
   public final Vector getMenuItems() {
      Vector vector = new Vector();
      addCommandSorted(vector, this.backCommand2);
      if (this.activeMode != null) {
         addCommandSorted(vector, this.backCommand2);
         addCommandSorted(vector, this.selectAllCommandSlot);
         addCommandSorted(vector, this.selectNoneCommandSlot);
         if (this.activeMode == this.deleteCommandSlot) {
            addCommandSorted(vector, this.deleteCommandSlot);
            return vector;
         }
      } else {
         addCommandSorted(vector, this.addCommand);
         // Search and Delete are offered only when the full list has entries, even if the filter
         // currently hides all of them.
         if (!this.items.isEmpty()) {
            addCommandSorted(vector, this.searchCommandSlot);
            addCommandSorted(vector, this.deleteCommandSlot);
         }

         if (this.isTransient()) {
            vector.removeElement(this.searchCommandSlot);
         }

         if (this.getSelectedItem2() != null) {
            addCommandSorted(vector, this.defaultCommand);
         }
      }

      this.addCommands(vector);
      vector.removeElement(this.refreshCommand);
      vector.removeElement(this.homepageCommand);
      return vector;
   }

   /**
    * In delete mode Back only leaves the mode and the screen stays open; otherwise it leaves any
    * mode and hides the screen.
    */
   public void goBack() {
      if (this.activeMode == this.deleteCommandSlot && this.deleteCommandSlot != null) {
         this.clearActiveMode();
      } else {
         this.clearActiveMode();
         super.hideBase();
      }
   }

   /**
    * Keeps items2 in step with the filter for one entry and sets the entry's visibility to the
    * match result. A null filter is passed to matches as is.
    */
   public final void updateItemState(PropertyHolder item) {
      if (item == null) {
         return;
      }
      boolean flag;
      if (flag = item.matches(this.filter)) {
         if (!this.items2.contains(item)) {
            this.items2.addElement(item);
         }
      } else {
         // Loops until removeElement returns false, so every duplicate reference is removed, not
         // just the first.
         while(this.items2.removeElement(item)) {
            ;
         }
      }

      item.setVisibleAndRedraw(flag, false);
   }

   public void insertItem(PropertyHolder item) {
      // Sorted insert over the whole range 0..size-1 using sortMode; on an empty list the range is
      // 0..-1.
      StreamUtil.insertSorted(this.items, item, this.sortMode, 0, this.items.size() - 1);
      this.updateItemState(item);
   }

   /**
    * Rechecks every entry against the filter while holding the items lock, between
    * suspendRepaint(false) and suspendRepaint(true).
    */
   public final void refilterItems() {
      this.suspendRepaint(false);
      synchronized(this.items) {
         for(int i = 0; i < this.items.size(); ++i) {
            this.updateItemState(itemAt(this.items, i));
         }
      }

      this.suspendRepaint(true);
   }

   public final void refreshIfCurrent() {
      if (this.isCurrent()) {
         this.onReset();
      }
   }

   public void onLayoutChanged() {
      this.refreshIfCurrent();
   }

   public final void reset() {
      synchronized(this.items2) {
         this.items2.removeAllElements();
      }

      super.reset();
   }

   /**
    * Removes the widget from items2 as well as from the inherited list, so the match count cannot
    * keep a removed entry.
    */
   public final void removeItem(Widget widget) {
      synchronized(this.items2) {
         while(this.items2.removeElement(widget)) {
            ;
         }
      }

      super.removeItem(widget);
      this.refreshIfCurrent();
   }

   public final void addItems(Vector newItems) {
      this.insertItems(newItems, true);
   }

   /**
    * With clearFirst, reset empties items2 and the inherited list first. Null entries in newItems
    * are skipped.
    */
   public final void insertItems(Vector newItems, boolean clearFirst) {
      if (clearFirst) {
         this.reset();
      }

      this.suspendRepaint(false);

      for(int i = 0; i < newItems.size(); ++i) {
         PropertyHolder id;
         if ((id = itemAt(newItems, i)) != null) {
            this.insertItem(id);
         }
      }

      this.suspendRepaint(true);
   }

   public final PropertyHolder getSelectedItem2() {
      return (PropertyHolder) super.getSelectedItem();
   }

   private static PropertyHolder itemAt(Vector vector, int index) {
      return (PropertyHolder)vector.elementAt(index);
   }

   /**
    * Tries contains first. If that fails, scans for an entry that isSameAs the given one and
    * returns the stored entry, not the argument. A null item, a null vector or an empty vector
    * gives null.
    */
   public static PropertyHolder findItem(Vector vector, PropertyHolder item) {
      if (item != null && vector != null && !vector.isEmpty()) {
         if (vector.contains(item)) {
            return item;
         } else {
            synchronized(vector) {
               for(int i = 0; i < vector.size(); ++i) {
                  PropertyHolder id;
                  if ((id = (PropertyHolder)vector.elementAt(i)) != null && id.isSameAs(item)) {
                     return id;
                  }
               }

               return null;
            }
         }
      } else {
         return null;
      }
   }

   public final PropertyHolder findMatchingItem(PropertyHolder item) {
      return findItem(this.items, item);
   }

   /**
    * Changes the checked state, not checkability. Hidden entries are skipped, so Select all after
    * filtering marks only the matches.
    */
   private void applyToSelected(boolean checked) {
      synchronized(this.items) {
         for(int i = 0; i < this.items.size(); ++i) {
            PropertyHolder id;
            if ((id = itemAt(this.items, i)) != null && id.isEffectivelyVisible()) {
               id.setChecked(checked);
            }
         }
      }

      this.markDirty();
      this.repaintDisplay();
   }

   public final void selectAll() {
      this.applyToSelected(true);
   }

   public final void selectNone() {
      this.applyToSelected(false);
   }

   public final int countMarked() {
      int count = 0;
      synchronized(this.items) {
         for(int i = 0; i < this.items.size(); ++i) {
            PropertyHolder id;
            if ((id = itemAt(this.items, i)) != null && id.isMarked()) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Deletes from the end while holding the items lock. For example, 12 entries with maxSize 10
    * delete the last two and leave entries 0..9. A maxSize of zero or less does nothing. The store
    * is opened once around the whole batch rather than per record.
    */
   public final void trimTo(int maxSize) {
      if (maxSize <= 0) {
         return;
      }
      synchronized(this.items) {
         this.waitForIdle();
         if (this.items.size() > maxSize) {
            if (this.store != null) {
               this.store.openStores();
            }
            while(this.items.size() > maxSize) {
               this.deleteItem(itemAt(this.items, this.items.size() - 1), true);
            }
            if (this.store != null) {
               this.store.closeStores();
            }
         }

      }
   }

   /**
    * The caller holds lock while it starts the thread and then waits, which releases lock. run
    * cannot take pendingAction until that wait begins, and its notifyAll wakes the caller. The
    * caller therefore returns once the worker has picked up the action, not when the action has
    * finished. Exceptions from wait are swallowed.
    */
   public final void runInBackground(Object action) {
      synchronized(this.lock) {
         this.pendingAction = action;
         (new Thread(this)).start();

         try {
            this.lock.wait();
         } catch (Exception e) {
            ;
         }

      }
   }

   public void run() {
      Object action = null;
      synchronized(this.lock) {
         Object pending = this.pendingAction;
         this.pendingAction = null;
         this.lock.notifyAll();
         action = pending;
      }

      this.runAction(action);
   }

   public final void confirmDelete() {
      this.runInBackground(deleteToken);
   }

   /**
    * Marked entries are first copied into a separate vector under the items lock, so deleting them
    * does not change the list being scanned.
    */
   public void runAction(Object action) {
      if (action == deleteToken) {
         this.suspendRepaint(false);
         this.releaseComponent();
         this.showWithoutData(Strings.get("Deleting"));
         Vector vector = new Vector();
         synchronized(this.items) {
            for(int i = 0; i < this.items.size(); ++i) {
               PropertyHolder id;
               if ((id = itemAt(this.items, i)) != null && id.isMarked()) {
                  vector.addElement(id);
               }
            }
         }

         if (this.store != null) {
            this.store.openStores();
         }

         // The label shows the zero-based index: three marked entries show 0/3, 1/3 and 2/3. The
         // loop ends early once dirty becomes true.
         for(int i = 0; i < vector.size() && !this.dirty; ++i) {
            this.deleteItem((PropertyHolder)vector.elementAt(i), true);
            this.setLabel(Strings.get("Deleting") + " (" + i + "/" + vector.size() + ")");
         }

         if (this.store != null) {
            this.store.closeStores();
         }

         // Runs even if the loop was stopped early; leaving delete mode also unchecks the entries
         // that were not deleted.
         this.clearTitle();
         this.suspendRepaint(true);
         this.clearActiveMode();
         this.releaseComponent();
      }

   }

   /**
    * Created lazily, so filter is never null after the first call.
    */
   public final AccountSearch getFilter() {
      if (this.filter == null) {
         this.filter = new AccountSearch();
      }

      return this.filter;
   }

   public boolean supportsSearch() {
      return true;
   }

   /**
    * Compares the query by reference, so an equal string held in a different object still
    * refilters. A new query scrolls to the top, resets pendingSelect to 0, rebuilds items2 and
    * refreshes the screen if it is showing.
    */
   public final void applyFilter(String query) {
      if (query == this.getFilter().query) {
         return;
      }
      this.getFilter().query = query;
      this.scrollTo(0);
      this.pendingSelect = 0;
      this.refilterItems();
      this.refreshIfCurrent();
   }

   public final int getMatchCount() {
      return this.items2.size();
   }

   public String getEmptyMessage() {
      // Shows the current label while loading or deleting progress is set and dirty is false;
      // otherwise shows the fixed text.
      return !this.dirty && !TextUtil.isEmpty(this.label) ? TextUtil.nullToEmpty(this.label) : Strings.get("There is no item in this list.");
   }

   /**
    * Closes the previous store's record stores before replacing it. The new store is not opened
    * here.
    */
   public final void setStore(DualRecordStore newStore) {
      if (this.store != null) {
         this.store.closeStores();
      }

      this.store = newStore;
   }

   /**
    * Writes the record first, then inserts it into the list. Returns its record index, or -1 when
    * no store is attached.
    */
   public int addItem(PropertyHolder item) {
      int i = this.storeItem((ByteBuffer)item, true);
      this.insertItem(item);
      return i;
   }

   public final void loadHeader(ByteBuffer record) {
      if (this.store != null) {
         this.store.loadRecordHeader(record);
      }
   }

   public final int[] getStoreIndices() {
      return this.store != null ? this.store.getRecordIds() : null;
   }

   public int removeFromStore(ByteBuffer record) {
      if (this.store == null) {
         return -1;
      }
      this.store.deleteRecord(record);
      return record.getIndex();
   }

   /**
    * An index of 0 or less means the record is new and is added. Otherwise fullUpdate chooses a
    * full rewrite over a header-only update. If the store call changed the size of items, the
    * filter is reapplied to the whole list.
    */
   public int storeItem(ByteBuffer record, boolean fullUpdate) {
      if (this.store == null) {
         return -1;
      }
      int i = this.items.size();
      if (record.getIndex() <= 0) {
         this.store.addRecord(record, this.items);
      } else if (fullUpdate) {
         this.store.updateRecord(record, this.items);
      } else {
         this.store.updateRecordHeader(record);
      }

      if (this.items.size() != i) {
         this.refilterItems();
      }

      return record.getIndex();
   }

   /**
    * Returns without loading if there is no store or no record IDs. A record that throws is logged
    * and skipped, and the rest still load. The header store stays open for the whole loop.
    */
   public void loadFromStore() {
      if (this.store == null) {
         return;
      }
      this.store.openHeaderStore();
      int[] ints;
      if ((ints = this.getStoreIndices()) == null) {
         this.store.closeHeaderStore();
         return;
      }

      this.suspendRepaint(false);
      this.showWithoutData(Strings.get("Loading"));

      for(int i = 0; i < ints.length; ++i) {
         int i1 = ints[i];

         try {
            this.setLabel(Strings.get("Loading") + " (" + i + "/" + ints.length + ")");
            PropertyHolder id;
            if ((id = this.createItemAt(i1)) != null) {
               this.loadHeader((ByteBuffer)id);
               this.insertItem(id);
            }
         } catch (Exception e) {
            MORANGE.logMessage("buildFromStore: " + e);
         }
      }

      this.store.closeHeaderStore();
      this.setLabel(Strings.get("Loading") + " (" + Strings.get("Done") + ")");
      this.clearTitle();
      this.suspendRepaint(true);
   }

   /**
    * Returns null in this class, so loadFromStore adds nothing unless a subclass overrides this.
    */
   public PropertyHolder createItemAt(int recordId) {
      return null;
   }

   /**
    * Assumes each widget passed here is a PropertyHolder; the cast would fail for any other type.
    */
   public final boolean onItemAction(Widget widget) {
      if (widget == null) {
         return false;
      }
      this.onItemClick((PropertyHolder)widget);
      return true;
   }

   /**
    * This version ignores fromStore and only removes the entry from both lists under the items
    * lock.
    */
   public void deleteItem(PropertyHolder item, boolean fromStore) {
      synchronized(this.items) {
         this.removeItem(item);
      }
   }

   public void onItemSelected(PropertyHolder item) {
   }

   public void onItemClick(PropertyHolder item) {
      this.onItemSelected(item);
   }

   public final void paintContent(Graphics graphics) {
      super.paintContent(graphics);
      graphics.setFont(this.font);
      if (this.items2.isEmpty()) {
         graphics.setColor(13421772);
         String popString = this.getEmptyMessage();
         // Centred in the clip area after subtracting the default padding from the free width.
         graphics.drawString(popString, (graphics.getClipWidth() - this.font.stringWidth(popString) - this.getDefaultPadding()) / 2, (graphics.getClipHeight() - this.fontHeight) / 2, 0);
      }

      if (this.showCount && !this.items2.isEmpty()) {
         String popString = String.valueOf(this.items2.size());
         int mCount = this.font.stringWidth(popString);
         graphics.setColor(Colors.highlight);
         // Right-aligns "(n)" with 16 pixels to spare. For example, a 240-pixel clip, a 12-pixel
         // count and an 8-pixel "()" put the opening parenthesis at x = 204.
         int i = graphics.getClipWidth() - mCount - this.font.stringWidth("()") - 16;
         // Centres the text vertically within one item height, offset by lineSpacing.
         int yMargin = this.lineSpacing + (this.getItemHeight() - this.font.getHeight()) / 2;
         graphics.drawChar('(', i, yMargin, 0);
         i += this.font.charWidth('(');
         graphics.drawString(popString, i, yMargin, 0);
         graphics.drawChar(')', i + mCount, yMargin, 0);
      }

   }

}
