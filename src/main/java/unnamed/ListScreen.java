/*
 * Shows a scrollable list of Widget rows that can be driven by keys or touch. The `items` Vector
 * holds the rows and is also the monitor for a busy counter: layout and paint passes raise the
 * counter, and every list mutator waits for it to drop to zero before changing the list. A
 * mutation calls onReset, which posts a job to a shared EventDispatcher; its onResult callback
 * runs layoutItems, which places each widget, computes contentHeight and settles selection and
 * scroll. paintItems then draws the widgets in view through a shared offscreen image, shifting the
 * kept pixels with copyArea when only the offset changed. Tagged byte fields from applyField,
 * script handlers keyed by widget name and a table of URL scheme handlers drive commands and link
 * following.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static fields (offscreen image, repaint flags, layout dispatcher, scheme table,
 * visibleHeight) are shared by every instance. Items, selection, scroll offset and handlers belong
 * to each screen.
 */
public class ListScreen extends BaseScreen implements CommandListener, Scrollable, Actionable, ResultListener {
   /**
    * These apply only when hasParent() is true. The margin is subtracted on both sides of the
    * layout width and from pointer x. getDefaultWidth uses screenWidth-2*margin+2*padding, so with
    * 5 and 4 a 240 px screen gives 238.
    */
   public static int dialogMargin=5, dialogPadding=4;
   /**
    * A single scroller serves all screens, so each touch entry point rebinds its listener to this
    * screen before forwarding the event.
    */
   private static KineticScroller touchDispatcher=new KineticScroller();
   /**
    * One reusable task: handlePointer stores the tapped widget in it and queues it with
    * callSerially.
    */
   private static ClickTask clickTask=new ClickTask();
   /**
    * MIDP command type 4 is OK; backCommand below uses type 2 (BACK) with a high priority value so
    * it sorts late.
    */
   public static final Command okCommand=new Command(Strings.get("OK"), 4, 1);
   public static final Command saveCommand;
   public static final Command backCommand;
   /**
    * Read once at class load and true only for the exact property value "1". It makes
    * moveSelection scroll a newly selected item fully into view when the item fits.
    */
   private final static boolean forceShowFocus;
   /**
    * A single menu item whose payload is overwritten with the target URL in handleLink and read
    * back in commandAction.
    */
   private static MenuItem browserCommand;

   /**
    * Widgets in display order. Every read and write synchronizes on this Vector, and it is also
    * the wait/notify object for busyCount.
    */
   public Vector items;
   /**
    * Number of layout or paint passes in progress. waitForIdle blocks while it is above zero.
    */
   private int busyCount=0;

   /**
    * A negative bgColor means "not set", and getBackgroundColor then falls back to the base class.
    */
   public int bgColor=-1,
   itemType=-1, itemStyle=-1;
   public String subtitle=null, footerText=null;
   /**
    * Colour fields stay at -1 until applyField tags 13 to 18 or applyStyle set them. priority
    * comes from tag 11.
    */
   public int priority=0,
   titleBgColor=-1, titleTextColor=-1, menuBarBgColor=-1, menuBarTextBgColor=-1, menuBgColor=-1, menuTextColor=-1;

   /**
    * Shared by all screens and recomputed by updateVisibleHeight. It stays 0 until then, which
    * onLayoutChanged checks for.
    */
   public static int visibleHeight=0;
   /**
    * selectedIndex -1 means nothing is selected. scrollOffset is the content y shown at the top of
    * the viewport.
    */
   public int selectedIndex=-1, scrollOffset=0;
   /**
    * A copy of the base fontHeight taken at class load. It is used as the one-line scroll step in
    * moveSelection.
    */
   private static final int fontHeight2;
   /**
    * Per-screen back command. commandAction compares against it, and getMenuItems drops it once
    * screen commands exist.
    */
   public Command backButton=backCommand;
   /**
    * When true and the view was at the bottom before a layout, layoutItems scrolls to the new
    * bottom afterwards.
    */
   private boolean autoScrollEnd;
   /**
    * While true, moveSelection only scrolls by a line, handlePointer ignores input, and the select
    * key merely clears the flag.
    */
   private boolean focusHidden=false;
   /**
    * Shared dispatcher for layout jobs. onResult compares against this reference to recognise a
    * layout callback.
    */
   private static final EventDispatcher layoutRunner;

   /**
    * Set by applyField tag 20 and dropped by reset.
    */
   public byte[] payload;
   public String name;
   /**
    * Bit field from tag 5 or setFlag. 2 is sticky, 4 dismissible, 8 closable and 0x40 multiline.
    * 0x100 suppresses the bottom padding in layout, 0x200 clears the selection after layout, and
    * 0x400 makes needsRepaint true.
    */
   public int flags;
   public String pushPort;
   /**
    * Extra menu items, null until addCommand or tag 12 creates the Vector. getMenuItems merges
    * them in sorted order.
    */
   public Vector commands;
   /**
    * Name-to-widget map read by findItemByKey and cleared on reset.
    */
   public Hashtable itemsByKey=new Hashtable();
   /**
    * Entries notified through onReset when the screen is reset.
    */
   public Vector widgets=new Vector();
   /**
    * Lowest bottom edge of any visible widget found by layoutItems, plus 4+getExtraHeight unless
    * flag 0x100 is set.
    */
   private int contentHeight=0;
   /**
    * One-shot requests consumed by layoutItems, with -1 meaning none. pendingReselect is a content
    * y to jump to once layout reaches it, pendingScroll is an item index to scroll to, and
    * pendingSelect is an index to select afterwards.
    */
   public int pendingReselect=-1, pendingScroll=-1, pendingSelect=-1;

   /**
    * Widget to select after layout, used only when pendingSelect is unset. It is cleared either
    * way.
    */
   public Widget pendingItem;
   /**
    * Volatile so that cancelLayout, running on another thread, can stop the layoutItems loop
    * between two items.
    */
   private volatile boolean layoutPending=false;
   /**
    * Widget being laid out right now, or null when idle. getProgress and cancelLayout read it.
    */
   private volatile Widget currentLayoutItem;
   /**
    * Progress weights summed from getDefaultWidth. A total of 0 makes getProgress report 100.
    */
   private volatile int layoutWork=0, layoutTotal=0;
   /**
    * Nesting counter for adjustLock. Repainting and layout are allowed while it is at least 0.
    */
   private int updateDepth=0;
   public boolean canRepaint=true;
   /**
    * Monitor for updateDepth and canRepaint.
    */
   private Object updateLock=new Object();
   /**
    * Remembers which focused widget got the tooltip and when, in whole seconds, so the tooltip is
    * limited to a few seconds per focus.
    */
   private Widget lastHighlighted=null;
   private int highlightTime=-1;
   /**
    * Shared back buffer. paintItems recreates it only when the clip grows beyond its size.
    */
   private static Image offscreenImage;
   private static Graphics offscreenGraphics;
   /**
    * Scroll offset whose content the offscreen image currently holds.
    */
   private static int lastPaintOffset;
   /**
    * Forces the next buffered paint to clear and redraw everything. It is shared because the
    * buffer is shared.
    */
   private static boolean needsFullRepaint;
   /**
    * When set, the next buffered paint draws items even if nothing moved. It is read and cleared
    * under repaintLock.
    */
   public static boolean skipRepaint;
   public static Object repaintLock;
   /**
    * URL scheme, meaning the text before the first colon, mapped to a StringAcceptor that handles
    * such links.
    */
   public static Hashtable protocolHandlers;

   static {
      new Command(Strings.get("Cancel"), 3, 10);
      saveCommand=new Command(Strings.get("Save"), 4, 1);
      backCommand=new Command(Strings.get("Back"), 2, 1001);
      forceShowFocus=MORANGE.instance.getPropertyOrDefault("ForceShowFocusedItem", "0").equals("1");
      browserCommand=new MenuItem(0, Strings.get("Open in browser"), 1, 0, null);
      fontHeight2=fontHeight;
      layoutRunner=new EventDispatcher();
      needsFullRepaint=true;
      skipRepaint=false;
      repaintLock=new Object();
      protocolHandlers=new Hashtable();
   }

   /**
    * Registers itself as command listener so that menu and back commands come back to
    * commandAction.
    */
   public ListScreen(String title, Image icon, boolean autoScrollEnd) {
      super.setTitleAndIcon(title, icon);
      items=new Vector();
      this.autoScrollEnd=autoScrollEnd;
      setCommandListener(this);
      scrollOffset=0;
   }

   public ListScreen() {
      this(null, null, false);
   }

   /**
    * Because Object.wait releases the monitor even when it is held reentrantly, mutators can call
    * this inside their own synchronized(items) block. The running layout or paint pass can still
    * finish and notify. Interrupts are swallowed and the count is checked again.
    */
   public final void waitForIdle() {

      synchronized(items) {
         while(busyCount>0) {
            try {
               items.wait();
            } catch(Exception e) {
            }
         }
      }
   }

   /**
    * Paired with unlockUpdate in a finally block by layoutItems and paintItems, so mutators cannot
    * change items mid-pass.
    */
   private void lockUpdate() {

      synchronized(items) {
         busyCount++;
      }
   }

   /**
    * Clamps at zero, so an extra unlock cannot make the count negative. It wakes all waiters when
    * the last pass ends.
    */
   private void unlockUpdate() {

      synchronized(items) {
         busyCount--;
         if(busyCount<0) {
            busyCount=0;
         }
         if(busyCount==0) {
            items.notifyAll();
         }
      }
   }

   /**
    * Matches only MenuItems whose payload is a ButtonWidget with exactly this name. An empty name
    * never matches and returns null.
    */
   public static MenuItem findCommand(Vector commands, String name) {

      if(TextUtil.isEmpty(name)) {
         return null;
      }
      for(int i=0; i<commands.size(); i++) {
         Object obj;
         if(((obj=commands.elementAt(i)) instanceof MenuItem) && ((MenuItem)obj).payload instanceof ButtonWidget && name.equals(((ButtonWidget)((MenuItem)obj).payload).name)) {
            return(MenuItem)obj;
         }
      }
      return null;
   }

   /**
    * Unnamed widgets are ignored, and a name already present is not added twice. The Vector is
    * created on first use and the item is inserted in sorted order, with labelType passed through
    * to the new MenuItem.
    */
   public final void addCommand(ButtonWidget item, int labelType) {

      if(TextUtil.isEmpty(item.name)) {
         return;
      }
      Vector commands;
      if((commands=this.commands)==null) {
         commands=new Vector();
         this.commands=commands;
      }
      if(findCommand(commands, item.name)==null) {
         addCommandSorted(commands, new MenuItem(0, item.getCommandLabel(), 1, labelType, item));
      }
   }

   /**
    * Removes the first menu item wrapping a ButtonWidget of that name. Empty names and a missing
    * list are ignored.
    */
   public final void removeCommand(String name) {

      if(TextUtil.isEmpty(name)) {
         return;
      }
      Vector commands;
      if((commands=this.commands)==null) {
         return;
      }
      commands.removeElement(findCommand(commands, name));
   }

   public int getBackgroundColor() {

      if(bgColor>=0) {
         return bgColor;
      }
      return super.getBackgroundColor();
   }

   /**
    * Viewport height is the screen minus the title row, the softkey bar and the alert banner. For
    * example 320-20-30-0 gives 270.
    */
   public static void updateVisibleHeight() {
      visibleHeight=screenHeight-0-getRowHeight()-display.getSoftkeyBarHeight()-AlertPanel.getInstance().getBannerHeight();
   }

   public String getTitle2() {
      return name;
   }

   public void setPushPort(String port) {
      this.pushPort=port;
   }
   /**
    * Base for resolving relative links and for recognising same-page fragments. getBaseUrl returns
    * "" instead of null.
    */
   private String baseUrl;

   public final String getBaseUrl() {
      return TextUtil.nullToEmpty(baseUrl);
   }

   public final ListScreen setBaseUrl(String url) {
      baseUrl=url;
      return this;
   }

   private static String urlRoot(String url) {
      int i;
      if((i=url.indexOf("://"))<0) {
         return null;
      }
      int j;
      if((j=url.indexOf(47, i+"://".length()))<0) {
         return(new StringBuffer().append(url).append("/").toString());
      }
      return url.substring(0, j+1);
   }

   private static String urlDirectory(String url) {
      int i=url.indexOf("://");
      int j;
      if((j=url.lastIndexOf(47))>=i+"://".length()) {
         return url.substring(0, j+1);
      }
      return(new StringBuffer().append(url).append("/").toString());
   }

   public final String resolveUrl(String url) {
      if(!TextUtil.startsWithIgnoreCase(TextUtil.nullToEmpty(url), "mailto:") && !TextUtil.startsWithIgnoreCase(TextUtil.nullToEmpty(url), "platformRequest://")) {
         if(!TextUtil.isEmpty(url) && getProtocolHandler(url)==null && !TextUtil.startsWithIgnoreCase(url, "http://") && !TextUtil.startsWithIgnoreCase(url, "https://")) {
            String s;
            if(!TextUtil.isEmpty(s=(url.startsWith("/"))?urlRoot(getBaseUrl()):urlDirectory(getBaseUrl())) && !s.equals(url)) {
               if(s.endsWith("/") && url.startsWith("/"))
                  return(new StringBuffer().append(s).append(url.substring(1)).toString());
               if(s.endsWith("/")) {
                  return(new StringBuffer().append(s).append(url).toString());
               }
               return(new StringBuffer().append(s).append("/").append(url).toString());
            }
            // No usable base, or the base equals the URL itself: return it as given.
            return url;
         }
         return url;
      }
      return url;
   }

   public int getContentHeight() {
      return contentHeight;
   }

   /**
    * Unlike scrollTo, this does not clamp to the content, so callers can place the view anywhere.
    */
   public final void setScrollOffset(int i) {
      scrollOffset=i;
      repaintDisplay();
   }

   /**
    * The blur handler fires for the old selection first, even when the same index is selected
    * again. An out-of-range or non-interactive index leaves nothing selected and fires no focus
    * handler. Handler lookup falls back to the "" catch-all entry.
    */
   public final void selectIndex(int i) {
      Widget widget;
      ScriptRunner scriptrunner;
      if((widget=getSelectedItem())!=null && (scriptrunner=lookupHandler(blurHandlers, widget.name))!=null) {
         scriptrunner.fireItemUnfocused(widget);
      }
      synchronized(items) {
         if(i<0 || i>=items.size() || !getItem(i).isInteractive()) {
            selectedIndex=-1;
            return;
         }
      }
      selectedIndex=i;
      Widget widget1;
      ScriptRunner scriptrunner1;
      if((widget1=getSelectedItem())!=null && (scriptrunner1=lookupHandler(selectHandlers, widget1.name))!=null) {
         scriptrunner1.fireItemFocused(widget1);
      }
   }

   public final void scrollTo(int i) {
      scrollToClamped(i, false);
   }

   /**
    * Clamps to [0, contentHeight-visibleHeight]. With content 500 and view 270, a request for 400
    * becomes 230, and content shorter than the view always yields 0. isFullReset makes the clamp
    * run even when the offset is unchanged, which layoutItems needs after contentHeight shrinks.
    */
   private void scrollToClamped(int i, boolean isFullReset) {
      if(isFullReset || i!=scrollOffset) {
         int j=getContentHeight();
         if(i+visibleHeight>j) {
            i=j-visibleHeight;
         }
         if(i<0) {
            i=0;
         }
         if(i!=scrollOffset) {
            scrollOffset=i;
            repaintDisplay();
         }
      }
   }

   public final void scrollToEnd() {
      scrollTo(getContentHeight()-visibleHeight);
   }

   /**
    * Drops the script handlers named here. reset calls it only after stopping keyHandler and
    * notifying upHandler.
    */
   private void clearHandlers() {
      closeHandler=null;
      footerHandler=null;
      rightHandler=null;
      leftHandler=null;
      pressHandler=null;
      keyHandler=null;
      blurHandlers=null;
      changeHandlers=null;
      selectHandlers=null;
      commandHandlers=null;
   }

   /**
    * Order matters. Handlers are stopped first, then any queued or running layout is cancelled
    * before the list is emptied. waitForIdle lets an in-flight paint finish before
    * removeAllElements.
    */
   public void reset() {
      if(keyHandler!=null) {
         keyHandler.stop();
      }
      if(upHandler!=null) {
         upHandler.fireLeave();
      }
      clearHandlers();
      payload=null;
      pendingLayout=false;
      cancelLayout();
      rawBody=null;
      for(int i=0; i<widgets.size(); i++) {
         ((GroupEntry)widgets.elementAt(i)).onReset();
      }
      synchronized(items) {
         waitForIdle();
         items.removeAllElements();
      }
      itemsByKey.clear();
      name=null;
      repaintDisplay();
   }

   public final DividerItem addPlaceholder() {
      DividerItem textwidget=new DividerItem(this, 0);
      appendItem(textwidget);
      return textwidget;
   }

   /**
    * The empty loop removes every occurrence of the widget. If the selection now points past the
    * end, the new last item is selected, or nothing if that item is not interactive. A relayout is
    * posted only when this screen is on display.
    */
   public void removeItem(Widget widget) {
      if(widget==null) {
         return;
      }
      synchronized(items) {
         waitForIdle();
         widget.unregisterName();
         for(; items.removeElement(widget); ) {
         }
         if(selectedIndex>=items.size()) {
            selectIndex(items.size()-1);
         }
      }
      if(isCurrent()) {
         onReset();
      }
   }

   /**
    * Registers the widget's name while still holding the list lock, then schedules a relayout if
    * the screen is current.
    */
   public final Widget appendItem(Widget widget) {
      synchronized(items) {
         waitForIdle();
         items.addElement(widget);
         widget.registerName();
      }
      if(isCurrent()) {
         onReset();
      }
      return widget;
   }

   /**
    * On an empty list the index is ignored and the widget is appended, so index 0 and any other
    * index behave the same.
    */
   public final Widget insertItem(Widget widget, int i) {
      synchronized(items) {
         waitForIdle();
         if(items.isEmpty()) {
            items.addElement(widget);
         } else {
            items.insertElementAt(widget, i);
         }
         widget.registerName();
      }
      if(isCurrent()) {
         onReset();
      }
      return widget;
   }

   /**
    * When the old widget is absent nothing changes, but widget2 is still returned and a relayout
    * is still posted.
    */
   public final Widget replaceItem(Widget widget1, Widget widget2) {
      synchronized(items) {
         waitForIdle();
         int i;
         if((i=items.indexOf(widget1))>=0) {
            widget1.unregisterName();
            items.setElementAt(widget2, i);
            widget2.registerName();
         }
      }
      if(isCurrent()) {
         onReset();
      }
      return widget2;
   }

   /**
    * Inserts only where indexOfInsertion finds a slot. Counts [3,5,9] with a new count of 4 give
    * index 1. A zero count, or no existing count at least as large, returns -1 and false. A
    * non-Widget Countable yields true without being inserted.
    */
   public final boolean addItemIfNew(Countable countable) {
      int i;
      if((i=indexOfInsertion(countable, -1))<0) {
         return false;
      }
      if(countable instanceof Widget) {
         insertItem((Widget)countable, i);
      }
      return true;
   }

   /**
    * Returns the first index whose item has a nonzero count greater than or equal to the given
    * one. A zero-count argument, or no such item, returns the fallback j.
    */
   public final int indexOfInsertion(Countable countable, int j) {
      if(countable.getCount()==0) {
         return j;
      }
      synchronized(items) {
         for(int i=0; i<items.size(); i++) {
            Object obj;
            int k;
            if((obj=items.elementAt(i)) instanceof Countable && (k=((Countable)obj).getCount())!=0 && k>=countable.getCount()) {
               return i;
            }
         }
      }
      return j;
   }

   /**
    * Builds a TextItem over text s1 from index i to j, with s passed as the last constructor
    * argument. appendLinkedText passes the link substring there.
    */
   public final Widget addLink(String s, String s1, int i, int j) {
      return appendItem(new TextItem(this, s1, i, j, 0, -1, -1, s));
   }

   public final TextItem addRow(String s) {
      return addLabel(s, -1, -1);
   }

   public final TextItem addText(String s, int i, int j, int k, int l, int i1) {
      return(TextItem)appendItem(new TextItem(this, s, i, j, k, l, i1, null));
   }

   public final TextItem addLabel(String s, int i, int j) {
      return(TextItem)appendItem(new TextItem(this, s, i, j));
   }

   public final TextItem addHeader(String s, int i) {
      return(TextItem)appendItem(new TextItem(this, s, i));
   }

   public final TextItem addField(String s, int i, int j, int k) {
      return(TextItem)appendItem(new TextItem(this, s, i, j, k));
   }

   public static Vector splitLinks(String s) {
      Vector vector=new Vector();
      int i;
      int j=0;
      int k=0;
      for(; (j=TextUtil.indexOfIgnoreCase(s, "http://", k))>=0; k=i) {
         if(j>k) {
            vector.addElement(s.substring(k, j));
         }
         i=j;
         for(; i<s.length() && " \n\r>)}]".indexOf(s.charAt(i))<0; i++) {
         }
         vector.addElement(s.substring(j, i));
         for(; i<s.length(); i++) {
            char c;
            if((c=s.charAt(i))!='\n' && c!='\r') {
               break;
            }
         }
      }

      // k only advances past a found link, so k==0 means the text had no link and is returned
      // whole.
      if(k==0) {
         vector.addElement(s);
         return vector;
      }
      if(k>=s.length()) {
         return vector;
      } else {
         vector.addElement(s.substring(k));
         return vector;
      }
   }

   /**
    * Same scan as splitLinks, but each piece becomes a widget that references a range of the
    * original text. The lowest two bits of align are cleared first. A one-space header with
    * argument 2 is added after the text.
    */
   public final void appendLinkedText(String text, int align, int height, int linetype) {
      int j=0;
      int k;
      align&=0xfffffffc;
      while((k=TextUtil.indexOfIgnoreCase(text, "http://", j))>=0) {
         if(k>j) {
            addText(text, j, k, align, height, linetype);
         }
         for(j=k; j<text.length() && " \n\r>)}]".indexOf(text.charAt(j))<0; j++) {
         }
         addLink(text.substring(k, j), text, k, j);
      }

      // j is still 0 only when no link was found, so the whole text is added with the -1,-1 range.
      if(j==0) {
         addText(text, -1, -1, align, height, linetype);
      } else if(j<text.length()) {
         addText(text, j, text.length(), align, height, linetype);
      }
      addHeader(" ", 2);
   }

   /**
    * Also true when the content is shorter than the view, because the right side is then negative.
    */
   public final boolean isAtEnd() {
      if(scrollOffset>=getContentHeight()-visibleHeight) {
         return true;
      }
      return false;
   }

   /**
    * Only type 1 sections open a group. Each following item becomes a child until the next type 2
    * section, which stays unparented. For [S1, a, b, S2, c] starting at 0, items a and b get S1 as
    * parent.
    */
   private void markGroup(Section textwidget, int startIdx) {

      if(textwidget.type!=1) {
         return;
      }
      synchronized(items) {
         for(int i=startIdx; i<items.size()-1; ) {
            Widget textwidget1;
            if((textwidget1=(Widget)items.elementAt(++i)) instanceof Section && ((Section)textwidget1).type==2) {
               return;
            }
            textwidget1.parent=textwidget;
         }
      }
   }

   /**
    * An expandable ListRow adopts the ListRows directly after it and stops at the first widget
    * that is not a ListRow.
    */
   private void markSection(ListRow textwidget, int startIdx) {

      if(!textwidget.isExpandable()) {
         return;
      }
      synchronized(items) {
         for(int i=startIdx; i<items.size()-1; ) {
            Widget textwidget1;
            if(!(((textwidget1=(Widget)items.elementAt(++i)) instanceof ListRow))) {
               return;
            }
            textwidget1.parent=textwidget;
         }
      }
   }

   /**
    * Tiles the visible SnapshotItems of a resizable type 1 section. The first item's box height
    * gives the starting column count, at least 4. Columns are added while the spare width still
    * fits an image, and cell width is paddedWidth/columns-6. With paddedWidth 243, box 60 and a
    * 40x30 image: 4 columns, cells 54 wide and 30*54/40 = 40 high.
    */
   private void layoutGrid(Section section, int startIdx) {
      if(section.type!=1 || !section.isResizable()) {
         return;
      }
      Vector vector=new Vector();
      synchronized(items) {
         for(int i=startIdx; i<items.size()-1; ) {
            Widget textwidget1;
            if((textwidget1=(Widget)items.elementAt(++i)) instanceof Section && ((Section)textwidget1).type==2) {
               break;
            }
            if(!textwidget1.isEffectivelyVisible() || !(textwidget1 instanceof SnapshotItem)) {
               continue;
            }
            vector.addElement(textwidget1);
         }
      }
      if(vector.isEmpty()) {
         return;
      }
      SnapshotItem textwidget=(SnapshotItem)vector.elementAt(0);
      Image image=textwidget.image;
      int lineheight=textwidget.height2, imageheight=textwidget.getBoxHeight(),
      imagewidth=(image==null)?1:image.getWidth(),
      imageheihght=(image==null)?1:image.getHeight();
      int paddedWidth=getContentWidth()-section.getPaddingSize()*2+3;
      int columns, itemHeight;
      if((columns=paddedWidth/imageheight)<4) {
         columns=4;
      }
      if(image!=null)
         for(; paddedWidth-columns*imageheight>=imagewidth; columns++) {
         }
      int i1=paddedWidth/columns-6;
      // keepsImageWidth removes columns until a cell is at least as wide as the image.
      if(section.keepsImageWidth()) {
         for(; (i1=paddedWidth/columns-6)<imagewidth; columns--) {
         }
      }
      // A positive line height wins. Otherwise the cell height keeps the image's aspect ratio at
      // the cell width.
      itemHeight=(lineheight<=0)?imageheihght*i1/imagewidth:lineheight;
      // every cell is cropped using the first item's image size
      for(int i=0; i<vector.size(); i++) {
         SnapshotItem item;
         (item=(SnapshotItem)vector.elementAt(i)).setBreakable(false);
         int ii=(image==null)?1:image.getWidth(), ij=(image==null)?1:image.getHeight();
         // Centres the crop inside the image when the image is larger than the cell. An 80 px wide
         // image with a 54 px cell gets an x offset of 13, and smaller images start at 0.
         item.setBounds((ii<i1)?0:(ii-i1)/2, (ij<itemHeight)?0:(ij-itemHeight)/2, i1, itemHeight);
      }

   }

   /**
    * Catches any Throwable, errors included, from a layout pass, requests garbage collection and
    * logs it with the "TP: " prefix.
    */
   public final void onResult(EventDispatcher eventhandler, Object obj) {
      if(eventhandler==layoutRunner) {
         try {
            layoutItems();
         } catch(Throwable exception) {
            System.gc();
            MORANGE.logMessage(new StringBuffer().append("TP: ").append(exception).toString());
         }
         return;
      }
   }

   /**
    * Unlike onReset, this posts the job regardless of canRepaint.
    */
   public final void requestLayout() {
      layoutPending=true;
      layoutRunner.postOrForce(this, null, true);
   }
   /**
    * Cleared after each layout. paint draws the partial progress bar only while loading and this
    * is true.
    */
   public boolean relayoutNeeded=false;

   /**
    * Runs under lockUpdate so mutators wait. Each visible widget is placed in order, with x, y and
    * bottom carried through drawnTextValues, while open sections, expandable rows, list runs and
    * canvas containers are tracked. Afterwards pending selections are applied and the scroll is
    * clamped. An exception inside the loop is logged, and the selection and scroll work still
    * runs.
    */
   public void layoutItems() {

      lockUpdate();
      try {
      markDirty();
      // Captured before layout changes contentHeight, so autoScrollEnd can tell whether the user
      // was at the bottom.
      boolean scrolledToEnd=isAtEnd();
      Widget selectedItem;
      // A selected widget that became hidden is deselected before positions are computed.
      if((selectedItem=getSelectedItem())!=null && !selectedItem.isEffectivelyVisible()) {
         selectIndex(-1);
      }
      try {
         layoutTotal=0;
         // The progress total is summed only for loading screens. The loop stops early once the
         // layout is cancelled.
         if(isLoading()) {
            for(int i=0; i<items.size() && layoutPending; i++) {
               layoutTotal+=((Widget)items.elementAt(i)).getDefaultWidth();
            }
         }
         layoutWork=0;
         // In/out cursor for Widget.layout: [x, y, bottom] are passed in and read back after each
         // widget.
         int[] drawnTextValues=new int[3];
         int bottom=0, x=0, altX=0, y=0;
         // Usable width. A 240 px screen with 8 px padding gives 232, and 222 inside a dialog.
         int f=screenWidth-0-getDefaultPadding();
         if(hasParent()) {
            f-=dialogMargin+dialogMargin;
         }
         // Holds the last progress percentage that triggered a repaint.
         int previousExtensionItem=0;
         int currItemIndex=-1;
         // Current indent: the sum of padding of the open type 1 sections.
         int l=0;
         contentHeight=0;
         ListRow previousExtensionItemS=null;
         Section openGroupItemS=null;
         ListRow openListItemS=null;
         // the open CanvasWidget bounds the position and width of the items after it
         CanvasWidget previousNormalItemS=null;
         // Also ends early when cancelLayout clears layoutPending from another thread.
         while(layoutPending && ++currItemIndex<items.size()) {
            Widget item;
            currentLayoutItem=item=(Widget)items.elementAt(currItemIndex);
            // Outside an open group or expandable row the parent is cleared. Inside them markGroup
            // and markSection assign it.
            if(openGroupItemS==null && previousExtensionItemS==null) {
               item.parent=null;
            }
            int style=item.style;
            // Hidden widgets keep their old positions and do not count toward contentHeight.
            if(item instanceof HiddenWidget || !item.isEffectivelyVisible()) {
               continue;
            }
            // In a run of consecutive ListRows the first gets noDivider=true, and later ones get
            // noDivider and flagged set to false. The next visible non-row widget, or the end of
            // the list, flags the last row. For rows A, B, C then text T, only A has no divider
            // and C ends up flagged.
            if(item instanceof ListRow) {
               if(openListItemS==null) {
                  ((ListRow)item).noDivider=true;
               } else {
                  ((ListRow)item).noDivider=false;
                  ((ListRow)item).flagged=false;
               }
               openListItemS=(ListRow)item;
            } else if(openListItemS!=null) {
               openListItemS.flagged=true;
               openListItemS=null;
            }
            // Style bit 1 starts a new line: both cursors return to the indent, plus the enclosing
            // container's x, at the current bottom.
            if((style&1)!=0) {
               x=altX=l+((previousNormalItemS==null)?0:previousNormalItemS.startX);
               y=bottom;
            }
            // Style bit 8 places the widget at the separate altX cursor instead of x.
            boolean useAltX=(style&8)!=0;
            drawnTextValues[0]=x;
            drawnTextValues[1]=y;
            drawnTextValues[2]=bottom;
            // A CanvasWidget that follows another container starts at that container's right edge
            // and top, inheriting its maxBottom. An end marker closes the container: y and bottom
            // jump to the tallest child's bottom and x returns to the indent.
            if(item instanceof CanvasWidget) {
               if(previousNormalItemS!=null) {
                  x=previousNormalItemS.startX+previousNormalItemS.getInnerWidth();
                  bottom=y=previousNormalItemS.startY;
                  ((CanvasWidget)item).maxBottom=previousNormalItemS.maxBottom;
               }
               if(((CanvasWidget)item).isEnd()) {
                  y=bottom=(previousNormalItemS==null)?bottom:previousNormalItemS.maxBottom;
                  altX=l;
                  x=l;
                  previousNormalItemS=null;
                  continue;
               }
               // The container itself gets the full width less the indent. continue skips
               // contentHeight and progress accounting for it.
               item.layout(useAltX?altX:x, y, ((previousNormalItemS==null)?0:previousNormalItemS.startX)+l, bottom, f-l*2, drawnTextValues);
               previousNormalItemS=(CanvasWidget)item;
               continue;
            }
            // Ordinary widgets are bounded by the open container: its x plus the indent on the
            // left, its inner width minus the indent on both sides.
            item.layout(useAltX?altX:x, y, ((previousNormalItemS==null)?0:previousNormalItemS.startX)+l, bottom, ((previousNormalItemS==null)?f:previousNormalItemS.getInnerWidth())-l*2, drawnTextValues);
            if(useAltX) {
               altX=drawnTextValues[0];
            } else {
               x=drawnTextValues[0];
            }
            y=drawnTextValues[1];
            bottom=drawnTextValues[2];
            // The container's maxBottom grows to its tallest child so that its end marker can
            // continue below it.
            if(previousNormalItemS!=null && bottom>previousNormalItemS.maxBottom) {
               previousNormalItemS.maxBottom=bottom;
            }
            if(isLoading()) {
               layoutWork+=item.getDefaultWidth();
               int progress;
               // Repaints only at exact 10-point steps from the last repaint. Progress 7 skips, 10
               // repaints, 13 skips, 20 repaints.
               if((progress=getProgress())>previousExtensionItem && (progress-previousExtensionItem)%10==0) {
                  previousExtensionItem=progress;
                  repaintDisplay();
               }
            }
            if(item.isEffectivelyVisible() && !(item instanceof HiddenWidget)) {
               contentHeight=Math.max(contentHeight, item.startY+item.getVisibleHeight());
            }
            // An expandable row stays the open parent through the ListRows after it. Any other
            // widget type ends that.
            if(item instanceof ListRow) {
               if(((ListRow)item).isExpandable()) {
                  markSection((ListRow)item, currItemIndex);
                  previousExtensionItemS=(ListRow)item;
               }
            } else {
               previousExtensionItemS=null;
            }
            // A type 1 section opens a group. The next type 2 section closes it, taking the
            // opener's attributes2, and the opener records the distance between their tops, for
            // example 340-100 = 240. Painting and navigation use that height for the opener's
            // extent.
            if(item instanceof Section) {
               markGroup((Section)item, currItemIndex);
               if(((Section)item).type==1) {
                  openGroupItemS=(Section)item;
               } else if(openGroupItemS!=null) {
                  ((Section)item).withAttributes(openGroupItemS.attributes2);
                  openGroupItemS.contentHeight=item.startY-openGroupItemS.startY;
                  openGroupItemS=null;
               }
               layoutGrid((Section)item, currItemIndex);
               // Opening a section deepens the indent by its padding and closing one undoes it.
               // Cursors still at 0 move to the new indent.
               if(((Section)item).type==1) {
                  l+=((Section)item).getPaddingSize();
                  if(x==0) {
                     x=l;
                  }
                  if(altX==0) {
                     altX=l;
                  }
               } else if(((Section)item).type==2) {
                  l-=((Section)item).getPaddingSize();
               }
            }
            // Pending scrolls apply only while the view is still at the top. pendingScroll jumps
            // to that item's top, and continue skips the pendingReselect check for that item.
            // pendingReselect jumps once the laid-out bottom reaches its y.
            if(scrollOffset==0) {
               if(pendingScroll>=0 && currItemIndex==pendingScroll) {
                  scrollToPoint(pendingScroll);
                  pendingScroll=-1;
                  continue;
               }
               if(pendingReselect>=0 && bottom>=pendingReselect) {
                  setScrollOffset(pendingReselect);
                  pendingReselect=-1;
               }
            }
         }
         // Closes a list run that reaches the end of the list.
         if(openListItemS!=null)
            openListItemS.flagged=true;
         layoutTotal=0;
         layoutWork=0;
         currentLayoutItem=null;
      } catch(Exception exception) {
         MORANGE.logMessage(new StringBuffer().append("SV_P: ").append(exception).toString());
      }
      // pendingSelect takes precedence over pendingItem. Both are cleared afterwards whichever one
      // was used.
      if(pendingSelect>=0) {
         selectIndex(pendingSelect);
         pendingSelect=-1;
      } else if(pendingItem!=null) {
         selectItem(pendingItem);
         pendingItem=null;
      }
      // nothing (visible) chosen, e.g. the item to select was filtered out: the first visible one
      if(!items.isEmpty() && (selectedIndex<0 || !isItemVisible(selectedIndex))) {
         selectIndex(findFirstVisible(true));
      }
      // Flag 0x200 overrides every selection made above.
      if((flags & 0x200)!=0) {
         selectIndex(-1);
      }
      pendingSelect=-1;
      pendingItem=null;
      if((flags&0x100)==0) {
         contentHeight+=4+getExtraHeight();
      }
      // When the selection is off-screen, or there is none, scrollToSelected brings it to the top.
      // With nothing selected it does nothing.
      if(!isItemVisible(selectedIndex)) {
         scrollToSelected();
      }
      if(autoScrollEnd && scrolledToEnd) {
         scrollToEnd();
      }
      // Forced clamp, because contentHeight may have shrunk below the current offset.
      scrollToClamped(scrollOffset, true);
      markDirty();
      repaintDisplay();
      } finally {
      unlockUpdate();
      }
      relayoutNeeded=false;
   }

   /**
    * Passes true for flushOnUnlock. A call with false suspends; a call with true resumes and
    * relayouts once the depth is back to zero.
    */
   public final void suspendRepaint(boolean resume) {
      adjustLock(resume, true);
   }

   /**
    * The depth starts at 0, and each false call lowers it and blocks repainting. After two
    * suspends the depth is -2: one resume leaves it at -1 (still blocked), and the second reaches
    * 0 and posts a layout if flushOnUnlock is set and the screen is current.
    */
   public final void adjustLock(boolean resume, boolean flushOnUnlock) {

      synchronized(updateLock) {
         updateDepth=(resume)?updateDepth+1:updateDepth-1;
         canRepaint=updateDepth>=0;
         if(canRepaint && flushOnUnlock && isCurrent()) {
            onReset();
         }
      }
   }

   /**
    * Schedules a relayout on the shared dispatcher. While repainting is suspended the request is
    * dropped, not queued.
    */
   public final void onReset() {

      if(!canRepaint) {
         return;
      }
      layoutPending=true;
      layoutRunner.post(this, null);
   }

   /**
    * Clears the flag so a running loop stops, removes any queued job, and resets the shared widget
    * pool only if a layout was mid-item.
    */
   private void cancelLayout() {
      layoutPending=false;
      layoutRunner.cancel(this, null);
      if(currentLayoutItem!=null) {
         Widget.resetSharedPool();
      }
   }

   /**
    * Returns (layoutWork*100 + in-item share)/total, where the in-item share is
    * getSharedPoolCount()*100 divided by the current widget's width after
    * StreamUtil.defaultIfZero(width, 1). Total 1000, work 400 and share 50 give 40.
    */
   public final int getProgress() {
      int total;
      if((total=layoutTotal)==0) {
         return 100;
      }
      Widget textwidget;
      int current=((textwidget=currentLayoutItem)==null)?0:(Widget.getSharedPoolCount()*100)/StreamUtil.defaultIfZero(textwidget.getDefaultWidth(), 1);
      return(layoutWork*100+current)/total;
   }

   /**
    * Jumps, unclamped, to the top of item i and drops the selection if it is no longer on-screen.
    * Out-of-range indexes are ignored.
    */
   public final void scrollToPoint(int i) {
      synchronized(items) {
         if(i<0 || i>=items.size()) {
            return;
         }
         setScrollOffset(((Widget)items.elementAt(i)).startY);
         if(!isItemVisible(selectedIndex)) {
            selectIndex(-1);
         }
      }
   }

   public final void scrollToSelected() {
      Widget textwidget;
      if((textwidget=getSelectedItem())==null) {
         return;
      }
      scrollTo(textwidget.startY);
   }

   /**
    * Returns null for -1 or a stale index past the end of the list.
    */
   public final Widget getSelectedItem() {
      Widget textwidget;
      synchronized(items) {
         textwidget=selectedIndex>=0 && selectedIndex<items.size()?(Widget)items.elementAt(selectedIndex):null;
      }
      return textwidget;
   }

   /**
    * A widget not in the list gives indexOf -1, which clears the selection.
    */
   public final void selectItem(Widget textwidget) {
      synchronized(items) {
         selectIndex(items.indexOf(textwidget));
      }
      repaintDisplay();
   }

   /**
    * Only widgets at least partly on-screen count. flag additionally requires isInteractive, and
    * -1 means none was found.
    */
   public final int findLastVisible(boolean flag) {

      synchronized(items) {
         for(int i=items.size()-1; i>=0; i--) {
            if(isItemVisible(i) && (!flag || getItem(i).isInteractive())) {
               return i;
            }
         }
      }
      return -1;
   }

   public final int findFirstVisible(boolean flag) {

      synchronized(items) {
         for(int i=0; i<items.size(); i++) {
            if(isItemVisible(i) && (!flag || getItem(i).isInteractive())) {
               return i;
            }
         }
      }
      return -1;
   }

   public final Widget findItemByKey(String name) {
      if(TextUtil.isEmpty(name)) {
         return null;
      }
      return(Widget)itemsByKey.get(name);
   }

   public final Widget getItem(int i) {
      synchronized(items) {
         if(i<0 || i>=items.size()) {
            return null;
         }
         return(Widget)items.elementAt(i);
      }
   }

   /**
    * Out-of-range indexes report y 0.
    */
   private int getItemY(int i) {
      synchronized(items) {
         if(i<0 || i>=items.size()) {
            return 0;
         }
         return((Widget)items.elementAt(i)).startY;
      }
   }

   /**
    * Direction codes by their geometry: 1 is up, 6 down, 2 left, 5 right. With no selection, 6 and
    * 5 pick the first on-screen interactive widget and 1 and 2 the last. canSkip() switches to
    * plain index order. Otherwise the nearest widget in that direction wins, and the current index
    * is returned when nothing qualifies, so callers can see that nothing moved.
    */
   private int findNeighbor(int i) {
      int lastVisibleIndex;
      if((lastVisibleIndex=selectedIndex)<0) {
         if(i==6 || i==5) {
            return findFirstVisible(true);
         } else {
            return findLastVisible(true);
         }
      }
      if(canSkip()) {
         int j=(i==6 || i==5)?1:-1;
         for(int k=lastVisibleIndex; k+j>=0 && k+j<items.size(); k+=j) {
            if(isItemVisible(k+j) && ((Widget)items.elementAt(k+j)).isInteractive()) {
               return k+j;
            }
         }
      }
      Widget obj;
      if((obj=getItem(lastVisibleIndex))==null) {
         return -1;
      }
      // k is the best distance so far, j the best index, l the scroll top, lastDrawnExtensionIndex
      // the view height, and j1 whether an open canvas container was last seen.
      int k=Integer.MAX_VALUE, j=-1, l=scrollOffset, lastDrawnExtensionIndex=ListScreen.visibleHeight, j1=0;
      short currOffset=obj.startX;
      int k1=obj.startY;
      // Vertical move: the candidate with the smallest positive y gap, ties broken by the smallest
      // x distance. From y 100, x 10, two candidates at y 140 with x 200 and x 12 both have gap
      // 40, so pressing 6 picks the one at x 12.
      if(i!=2 && i!=5) {
         int bestDistance=Integer.MAX_VALUE;
         synchronized(items) {
            for(int k2=0; k2<items.size(); k2++) {
               Widget textwidget2;
               if((textwidget2=(Widget)items.elementAt(k2)).isEffectivelyVisible() && textwidget2.isInteractive()) {
                  if(textwidget2 instanceof CanvasWidget) {
                     j1=((CanvasWidget)textwidget2).isEnd()?0:1;
                  }
                  // A candidate must overlap the viewport. Sections use their group contentHeight,
                  // and inside an open container the "top below the view" test is skipped.
                  if((j1!=0 || textwidget2.startY<=l+lastDrawnExtensionIndex) && textwidget2.startY+((textwidget2 instanceof Section)?((Section)textwidget2).contentHeight:textwidget2.getVisibleHeight())>=l) {
                     int distance=Math.abs(currOffset-textwidget2.startX);
                     int from, to;
                     if(i==1) {
                        from=k1;
                        to=textwidget2.startY;
                     } else {
                        from=textwidget2.startY;
                        to=k1;
                     }
                     int delta;
                     if((delta=from-to)>0 && (delta<k || delta==k && distance<bestDistance)) {
                        bestDistance=distance;
                        k=delta;
                        j=k2;
                     }
                  }
               }
            }
         }
      } else {
         // Horizontal move: only widgets on exactly the same row (equal startY), nearest by x on
         // the requested side.
         synchronized(items) {
            for(int j2=0; j2<items.size(); j2++) {
               Widget textwidget1;
               if((textwidget1=(Widget)items.elementAt(j2))!=obj && textwidget1.isEffectivelyVisible() && textwidget1.isInteractive()) {
                  if(textwidget1 instanceof CanvasWidget) {
                     j1=((CanvasWidget)textwidget1).isEnd()?0:1;
                  }
                  if(textwidget1.startY==k1 && (j1!=0 || textwidget1.startY<=l+lastDrawnExtensionIndex) && textwidget1.startY+((textwidget1 instanceof Section)?((Section)textwidget1).contentHeight:textwidget1.getVisibleHeight())>=l) {
                     short from, to;
                     if(i==2) {
                        from=currOffset;
                        to=textwidget1.startX;
                     } else {
                        from=textwidget1.startX;
                        to=currOffset;
                     }
                     int delta;
                     if((delta=from-to)>0 && delta<k) {
                        k=delta;
                        j=j2;
                     }
                  }
               }
            }
         }
      }
      if(j>=0) {
         return j;
      }
      return lastVisibleIndex;
   }

   public final int getItemOffset(int i) {
      return getItemY(i)-scrollOffset;
   }

   public final int getItemHeight(int i) {
      Widget textwidget;
      if((textwidget=getItem(i))==null) {
         return 0;
      } else {
         return textwidget.getVisibleHeight();
      }
   }

   /**
    * Half-open overlap of [i, i+j) and [k, k+l). Offset -10 with height 20 overlaps a view
    * starting at 0; offset -20 with height 20 does not.
    */
   private static boolean overlaps(int i, int j, int k, int l) {
      if(i+j>k && i<k+l) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True when the widget is shown and at least one pixel of it falls inside the viewport.
    */
   public final boolean isItemVisible(int i) {

      synchronized(items) {
         if(i<0 || i>=items.size()) {
            return false;
         }
         if(!((Widget)items.elementAt(i)).isEffectivelyVisible()) {
            return false;
         }
      }
      return overlaps(getItemOffset(i), getItemHeight(i), 0, visibleHeight);
   }

   /**
    * The selected widget decides first through mapKeyAction: a positive result scrolls by that
    * amount and a negative one moves the selection. When focus is hidden the screen always scrolls
    * one line. If the move leaves the new item off-screen, clipped on the side of travel, or
    * unchanged (for example pressing down on the last item), it scrolls one line instead.
    */
   private void moveSelection(int direction) {

      Widget currentItem=getItem(selectedIndex);
      int oldSelection=selectedIndex;
      int moveAmount=focusHidden?fontHeight2:(
                currentItem==null?-1:currentItem.mapKeyAction(direction, getItemOffset(selectedIndex), visibleHeight, fontHeight2));
      if(moveAmount<0) {
         selectIndex(findNeighbor(direction));
         int newItemOffset=getItemOffset(selectedIndex);
         if(!isItemVisible(selectedIndex) || (direction==1 && newItemOffset<0) || ((direction==6 || direction==5) && newItemOffset+getItemHeight(selectedIndex)>=visibleHeight) || oldSelection==selectedIndex) {
            moveAmount=fontHeight2;
         }
      }
      if(moveAmount>0) {
         // Directions 6 and 5 scroll toward the end of the content, the others toward the start.
         scrollTo(scrollOffset+((direction == 6 || direction == 5) ? moveAmount : -moveAmount));
      } else if(oldSelection!=selectedIndex) {
         repaintDisplay();
      }
      Widget newItem;
      int itemHeight;
      // With forceShowFocus, a newly selected item that fits is scrolled fully into view. Offset
      // 250, height 40 and view 270 scroll down by 20.
      if(forceShowFocus && (newItem=getItem(selectedIndex))!=null && newItem!=currentItem && (itemHeight=newItem.getVisibleHeight())<visibleHeight) {
         int newItemOffset=getItemOffset(selectedIndex), newY;
         if((newY=newItemOffset+itemHeight)>visibleHeight) {
            scrollTo(scrollOffset+newY-visibleHeight);
         } else if(newItemOffset<0) {
            scrollTo(scrollOffset+newItemOffset);
         }
      }
   }

   /**
    * Vertical keys are always consumed. Left and right move only to a neighbour on the same row
    * but still return true, so the key is consumed even when nothing moved.
    */
   public final boolean handleNavigationKey(int keyCode) {
      if(keyCode==6) {
         moveSelection(6);
      } else if(keyCode==1) {
         moveSelection(1);
      } else if(keyCode==5) {
         Widget leftItem=getItem(selectedIndex), rightItem=getItem(findNeighbor(5));
         if(leftItem!=null && rightItem!=null && leftItem!=rightItem && leftItem.startY==rightItem.startY) {
            moveSelection(5);
         }
      } else if(keyCode==2) {
         Widget leftItem=getItem(selectedIndex), rightItem=getItem(findNeighbor(2));
         if(leftItem!=null && rightItem!=null && leftItem!=rightItem && leftItem.startY==rightItem.startY) {
            moveSelection(2);
         }
      } else {
         return false;
      }
      return true;
   }

   /**
    * Spans the clip width and fills it in proportion to progress while a widget is being laid out.
    * Width 240 at 25% fills 60 px. It returns true when a bar was drawn.
    */
   public final boolean paintPartialBar(Graphics g) {
      int paintHeight,downloadBarHeight =paintHeight=g.getClipWidth();
      if(currentLayoutItem!=null) {
         downloadBarHeight =getProgress()*downloadBarHeight/100;
      }
      if(downloadBarHeight <paintHeight) {
         paintProgressBar(g, 0, paintHeight, downloadBarHeight);
         return true;
      }
      return false;
   }

   /**
    * Draws the empty track in the first colour, then the filled part in the second, one font
    * height tall, at the y returned by the inherited getItemHeight().
    */
   public final void paintProgressBar(Graphics g, int x, int width, int loadBarWidth) {

      g.setColor(0);
      g.fillRect(x, getItemHeight(), width, fontHeight);
      g.setColor(8947848);
      g.fillRect(x, getItemHeight(), loadBarWidth, fontHeight);
   }

   /**
    * Same as the visibleHeight formula without the alert banner.
    */
   public static int getViewHeight() {
      return screenHeight-0-getRowHeight()-display.getSoftkeyBarHeight();
   }

   public static int getContentWidth() {
      return screenWidth-0-getDefaultPadding();
   }

   /**
    * Only the current screen may flag the shared buffer, since it holds that screen's pixels.
    */
   public final void markDirty() {

      if(isCurrent()) {
         needsFullRepaint=true;
      }
   }

   public static void markAllDirty() {

      needsFullRepaint=true;
   }

   /**
    * Draws into the shared offscreen image when this screen is current, the display is double
    * buffered and background is true; otherwise it draws straight to g. When reusing the buffer it
    * either clears everything, or shifts the old pixels by the scroll change and clears only the
    * uncovered strip before painting the widgets in view. The focused widget and its tooltip are
    * drawn afterwards on the real Graphics.
    */
   private void paintItems(Graphics g, boolean background) {

      lockUpdate();
      try {
      // The old image is released and gc is requested before a larger one is allocated, so two
      // full buffers are not held at once.
      if(offscreenImage==null || offscreenImage.getWidth()<g.getClipWidth() || offscreenImage.getHeight()<g.getClipHeight()) {
         offscreenGraphics=null;
         offscreenImage=null;
         System.gc();
         offscreenImage=Image.createImage(g.getClipWidth(), g.getClipHeight());
         offscreenGraphics=offscreenImage.getGraphics();
      }
      Graphics targetGraphics=isCurrent() && display.isDoubleBuffered() && background?offscreenGraphics:g;

      int scrollOffset2=this.scrollOffset;
      int visibleHeight=ListScreen.visibleHeight;
      boolean drawingRequired=(targetGraphics==g);
      // A full redraw happens when flagged and painting is not suspended, or when the new viewport
      // does not overlap the buffered range. Last offset 0 with clip 300 and new offset 350 do not
      // overlap.
      boolean fullRepaint=needsFullRepaint && !display.paintingSuspended;
      if(targetGraphics!=g) {
         if(!fullRepaint) {
            fullRepaint=!(scrollOffset2+visibleHeight>lastPaintOffset && scrollOffset2<lastPaintOffset+targetGraphics.getClipHeight());
         }
         if(fullRepaint) {
            drawingRequired=true;
            lastPaintOffset=scrollOffset2;
            targetGraphics.setColor(getBackgroundColor());
            targetGraphics.fillRect(0, 0, targetGraphics.getClipWidth(), targetGraphics.getClipHeight());
            needsFullRepaint=false;
         } else if(lastPaintOffset<scrollOffset2) {
            // scrolled down: shift the kept part up and clear the freed area at the bottom
            int scrollDelta;
            // Scrolling down from 0 to 40 with clip 300 copies rows 40-299 up to 0 and clears rows
            // 260-299.
            if((scrollDelta=scrollOffset2-lastPaintOffset)<=targetGraphics.getClipHeight()) {
               targetGraphics.copyArea(0, scrollDelta, targetGraphics.getClipWidth(), targetGraphics.getClipHeight()-scrollDelta, 0, 0, Graphics.TOP|Graphics.LEFT);
            }
            lastPaintOffset=scrollOffset2;
            int freedTop=targetGraphics.getClipHeight()-scrollDelta;
            drawingRequired=true;
            targetGraphics.setColor(getBackgroundColor());
            targetGraphics.fillRect(0, freedTop, targetGraphics.getClipWidth(), scrollDelta);
         } else if(lastPaintOffset>scrollOffset2) {
            // scrolled up: shift the kept part down and clear the freed area at the top
            int scrollDelta;
            // Scrolling up from 40 to 0 copies rows 0-259 down to 40 and clears rows 0-39.
            if((scrollDelta=lastPaintOffset-scrollOffset2)<=targetGraphics.getClipHeight()) {
               targetGraphics.copyArea(0, 0, targetGraphics.getClipWidth(), targetGraphics.getClipHeight()-scrollDelta, 0, scrollDelta, Graphics.TOP|Graphics.LEFT);
            }
            lastPaintOffset=scrollOffset2;
            drawingRequired=true;
            targetGraphics.setColor(getBackgroundColor());
            targetGraphics.fillRect(0, 0, targetGraphics.getClipWidth(), scrollDelta);
         }
         // Consumes skipRepaint under its lock so a concurrent setter is not lost between the read
         // and the reset.
         synchronized(repaintLock) {
            drawingRequired=(skipRepaint || drawingRequired) && !display.paintingSuspended;
            skipRepaint=false;
         }
      }
      targetGraphics.setFont(font);
      targetGraphics.getClipX();
      targetGraphics.getClipY();
      targetGraphics.getClipWidth();
      int clipHeight=targetGraphics.getClipHeight();
      // Content starts below the title row and the alert banner.
      int startOffset=0+getItemHeight()+AlertPanel.getInstance().getBannerHeight();
      int leftPadding=0;
      int top=startOffset;
      // Dialogs are shifted by the margin. Content shorter than the view is centred: screen 320
      // with content 100 gives top 110.
      if(hasParent()) {
         leftPadding=0+dialogMargin;
         if(contentHeight<getViewHeight()) {
            top=(screenHeight-contentHeight)/2;
         }
      }
      int bottomOffset=clipHeight-top;
      int unbounded=0;
      if(drawingRequired) {
         int alternateRow=0;
         for(int x2=0; x2<items.size(); x2++) {
            Object obj;
            Widget widget;
            // Widgets before a pending scroll target are not drawn yet, along with non-widgets and
            // hidden widgets.
            if(!((obj=items.elementAt(x2)) instanceof Widget) || pendingScroll>=0 && x2<pendingScroll || !(widget=(Widget)obj).isEffectivelyVisible()) {
               continue;
            }
            // Stays 1 from an open container until its end marker, so its children are drawn even
            // when their top is below the view.
            if(widget instanceof CanvasWidget) {
               unbounded=!((CanvasWidget)widget).isEnd()?1:0;
            }
            // Only TableWidgets advance the alternating index, so visible tables alternate between
            // the two row colours.
            if(widget instanceof TableWidget) {
               ((TableWidget)widget).setBackground(Colors.rowColors[alternateRow%2]);
               alternateRow++;
            }
            if(unbounded==0 && widget.startY>scrollOffset2+visibleHeight || widget.startY+((widget instanceof Section)?((Section)widget).contentHeight:widget.getVisibleHeight())<scrollOffset2) {
               continue;
            }
            // Drawn unfocused here. The selected widget is repainted on top with its highlight
            // afterwards.
            widget.paint(targetGraphics, leftPadding, top, bottomOffset, widget.startY-scrollOffset2, false);
         }
      }
      if(targetGraphics!=g) {
         g.drawImage(offscreenImage, 0, 0, 0);
         targetGraphics=g;
      }
      Widget focusedItem;
      // Changing focus restarts the tooltip timing.
      if((focusedItem=getSelectedItem())!=lastHighlighted) {
         lastHighlighted=null;
         highlightTime=-1;
      }
      if(focusedItem!=null && focusedItem.isInteractive()) {
         int k1=focusedItem.startY-scrollOffset2;
         focusedItem.paint(targetGraphics, leftPadding, top, bottomOffset, k1, !focusHidden);
         // The tooltip shows on the first paint after focus changes and for up to 5 whole seconds
         // after that. Focus at second 100 shows it at 105 but not at 106.
         if(focusedItem!=lastHighlighted || (int)(System.currentTimeMillis()/1000L)-highlightTime<=5) {
            String title;
            if(!TextUtil.isEmpty((title=focusedItem.getMotip()))) {
               targetGraphics.setFont(ImageCache.smallFont);
               int i2=targetGraphics.getFont().stringWidth(title)+4;
               int j2=targetGraphics.getFont().getHeight()+4;
               int k2=focusedItem.startX;
               int l2=top+k1+focusedItem.getVisibleHeight();
               // Keeps the tooltip box and its shadow inside the content width, and flips it above
               // the widget if it would run past the bottom of the view.
               if(k2+i2+Colors.shadowColors.length>getContentWidth()) {
                  k2=getContentWidth()-i2-Colors.shadowColors.length;
               }
               if(l2+j2-getItemHeight()>ListScreen.visibleHeight) {
                  l2=top+k1-j2-Colors.shadowColors.length;
               }
               StreamUtil.drawShadedBox(targetGraphics, k2, l2, i2, j2, 16777130, -1, Colors.shadowColors);
               targetGraphics.setColor(Colors.tooltipTextColor);
               targetGraphics.drawString(title, k2+2, l2+ImageCache.textOffset+2, 0);
            }
            // The timer is scheduled once per focus. Its repaint after 7 s falls outside the 5 s
            // window, which removes the tooltip.
            if(lastHighlighted==null) {
               lastHighlighted=focusedItem;
               highlightTime=(int)(System.currentTimeMillis()/1000L);
               TimerTask highlightTask=new TimerTask() {

                  public final void run() {
                     display.repaint();
                  } };
               MORANGE.instance.timer.schedule(highlightTask, 7000L);
            }
         }
      }
      } finally {
      unlockUpdate();
      }
   }

   /**
    * Returns false here. When true, layoutItems tracks progress and paint may draw the partial
    * bar.
    */
   public boolean isLoading() {
      return false;
   }

   public static int getDefaultWidth() {
      return screenWidth - dialogMargin - dialogMargin +dialogPadding+dialogPadding;
   }

   /**
    * For dialogs it first draws a centred background of contentHeight plus padding, using half the
    * screen when that height is no more than one line. Then come the items, the left handler's
    * overlay, the title bar, and the progress bar while loading.
    */
   public final void paint(Graphics g, boolean paintBackground) {

      if(hasParent()) {
         int paddingLeft=0+dialogMargin-dialogPadding;
         int width=getDefaultWidth();
         int height=contentHeight +dialogPadding*2;
         if(height<=ImageCache.lineHeight) {
             height=screenHeight /2;
         }
         GradientCache.drawGradient(g, paddingLeft, (screenHeight -height)/2-1, width, height, 0);
      }
      paintItems(g, paintBackground);
      if(leftHandler != null) {
         leftHandler.paint(g);
      }
      drawItem(g, 0, g.getClipWidth(), titleBgColor, titleTextColor);
      if(isLoading()  && relayoutNeeded)
         paintPartialBar(g);
   }

   /**
    * True when name is exactly one character longer than label and, after that first character,
    * equals label ignoring case. Label "Top" matches "#top"; the first character is not checked.
    */
   private static boolean matchesLabelPrefix(String label, String name) {

      if(TextUtil.isEmpty(label) || label.length()+1!=name.length() || !name.regionMatches(true, 1, label, 0, name.length()-1)) {
         return false;
      }
      return true;
   }

   /**
    * Returns the first widget whose label or name matches, or -1.
    */
   private int findItemIndex(String name) {
      synchronized(items) {
         for(int i=0; i<items.size(); i++) {
            Widget textwidget;
            if(matchesLabelPrefix((textwidget=(Widget)items.elementAt(i)).getLabel(), name) || matchesLabelPrefix(textwidget.name, name)) {
               return i;
            }
         }
         return -1;
      }
   }

   /**
    * Empty scheme names are ignored. A second registration for the same scheme replaces the first.
    */
   public static void registerProtocol(String name, StringAcceptor acceptor) {
      if(TextUtil.isEmpty(name)) {
         return;
      } else {
         protocolHandlers.put(name, acceptor);
         return;
      }
   }

   /**
    * The scheme is the text before the first colon, matched with case. "app:do" looks up "app",
    * and a colon at index 0 or no colon gives null.
    */
   public static StringAcceptor getProtocolHandler(String url) {

      if(url==null) {
         return null;
      }
      int i;
      if((i=url.indexOf(":"))<1) {
         return null;
      }
      url=url.substring(0, i);
      return(StringAcceptor)protocolHandlers.get(url);
   }

   /**
    * When a BrowserPage is showing, its scroll state is saved and a reload is flagged before the
    * scheme handler runs.
    */
   public static void refreshCurrent() {
      BaseScreen basescreen;
      if(((basescreen=display.currentScreen)) instanceof BrowserPage) {
         ((BrowserPage)basescreen).tab.saveScrollState();
         ((BrowserPage)basescreen).markReloadPending();
      }
   }

   public static boolean dispatchProtocol(String url) {
      StringAcceptor interactivecommand;
      if((interactivecommand=getProtocolHandler(url))==null) {
         return false;
      }
      refreshCurrent();
      interactivecommand.accepts(url);
      return true;
   }

   public final boolean handleHashLink(String url) {
      String s1=null;
      int i;
      if((i=url.indexOf("#"))>=0 && url.length()>1) {
         s1=TextUtil.startsWithIgnoreCase(getBaseUrl(), url.substring(0, i)) ? url.substring(i) : url;
      }
      if(!TextUtil.isEmpty(s1) && (i=findItemIndex(s1))>=0) {
         scrollToPoint(i);
         repaintDisplay();
         return true;
      } else {
         return false;
      }
   }

   public final boolean followLink(String url) {
      WidgetAttributes attributes;
      (attributes=new WidgetAttributes()).url=url;
      return handleLink(attributes);
   }

   /**
    * Tried in order: same-page fragment, registered scheme, then for any other URL with a scheme a
    * dialog offering "Open in browser" or cancel. URLs without a colon, or with one at index 0,
    * return false.
    */
   public boolean handleLink(WidgetAttributes attributes) {
      if(attributes==null) {
         return false;
      }
      if(TextUtil.isEmpty(attributes.url)) {
         return false;
      }
      if(handleHashLink(attributes.url)) {
         return true;
      }
      if(attributes.url.indexOf(":")>0 ) {
         if(dispatchProtocol(attributes.url)) {
            return true;
         }
         Vector commands=new Vector();
         browserCommand.payload=attributes.url;
         commands.addElement(browserCommand);
         commands.addElement(MenuItem.cancelCommand);
         showWithCommands(new StringBuffer().append(Strings.get("Select an action")).append("\n[").append(attributes.url).append("]").toString(), null, commands, 0);
         return true;
      }
      return false;
   }

   /**
    * A wrapped Command goes to the screen's listener, type 1 goes back, and type 2 follows its URL
    * when one is set. Anything else is not handled.
    */
   public final boolean handleCommandItem(ButtonWidget command) {
      if(command==null) {
         return false;
      }
      if(command.command!=null) {
         getCommandListener().commandAction(command.command, display);
         return true;
      }
      if(command.type==1) {
         goBack();
         return true;
      }
      if(command.type==2 && !TextUtil.isEmpty(command.getUrl())) {
         handleLink(command.attributes);
         return true;
      } else {
         return false;
      }
   }

   /**
    * True only when a command script is registered for the widget's name, or the "" catch-all, and
    * that script reports the item as handled.
    */
   public final boolean hasHandler(Widget widget) {
      ScriptRunner scriptrunner;
      if((scriptrunner=lookupHandler(commandHandlers, widget.name))!=null && scriptrunner.fireItemSelected(widget)) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean activateItem(Widget widget) {
      if(widget instanceof ButtonWidget && handleCommandItem((ButtonWidget)widget))
         return true;
      else
         return handleLink(widget.attributes);
   }

   /**
    * Script handler first, then the widget's own command or link.
    */
   public boolean onItemAction(Widget widget) {
      if(widget==null) {
         return false;
      }
      if(hasHandler(widget)) {
         return true;
      } else {
         return activateItem(widget);
      }
   }

   /**
    * releaseComponent runs before any dispatch. The browser item opens its stored URL. Type 7
    * opens the upgrade URL with [USERNAME] replaced by the URL-encoded full user name. Other
    * commands first go to onCustomCommand, which can stop further handling.
    */
   public void commandAction(Command command, Displayable displayable) {
      releaseComponent();
      if(command==browserCommand) {
         openUrl((String)browserCommand.payload);
      } else if(command instanceof MenuItem && ((MenuItem)command).type==7) {
         if(!TextUtil.isEmpty(MORANGE.instance.vipUpgradeUrl)) {
            openUrl(TextUtil.replaceAll(MORANGE.instance.vipUpgradeUrl, "[USERNAME]", TextUtil.urlEncode(MORANGE.instance.getFullUsername())));
         }
      } else if(onCustomCommand(command)) {
         return;
      }
      if(command==backButton) {
         goBack();
         return;
      }
      if((command instanceof MenuItem)) {
         MenuItem menuitem;
         switch(((menuitem=(MenuItem)command)).type) {
            // Clears the title and marks the screen dirty, then wakes every thread waiting on the
            // payload object.
            case 4 : {
                  clearTitle();
                  dirty=true;
                  Object obj;
                  if((obj=menuitem.payload)!=null) {
                     synchronized(obj) {
                        obj.notifyAll();
                     }
                     return;
                  } break;
               }
         }
      }
   }

   /**
    * When not active it lists the back button and subclass commands. The right handler is told the
    * menu is opening. Screen commands are merged in sorted order, and their presence removes the
    * back button added here.
    */
   public Vector getMenuItems() {
      Vector vector=new Vector();
      if(!this.isActive) {
         addCommandSorted(vector, backButton);
         addCommands(vector);
      }
      if(rightHandler!=null) {
         rightHandler.fireShowMenu();
      }
      Vector commands;
      if((commands=this.commands)!=null && !commands.isEmpty()) {
         vector.removeElement(backButton);
         synchronized(commands) {
            for(int i=0; i<commands.size(); i++) {
               addCommandSorted(vector, (Command)commands.elementAt(i));
            }
         }
      }
      return vector;
   }

   public void onLayoutChanged() {
      if(visibleHeight <= 0) {
         updateVisibleHeight();
      }
      onReset();
      if(closeHandler!=null) {
         closeHandler.fireShown();
      }
   }

   public void showOnDisplay() {
      super.showOnDisplay();
      onReset();
   }

   /**
    * Scroll and any pending layout are dropped before reset empties the list, so a later layout
    * cannot run over stale items.
    */
   public void goBack() {
      super.goBack();
      scrollOffset=0;
      if(layoutPending) {
         cancelLayout();
      }
      reset();
   }

   /**
    * Leaves the screen through the base class without reset, so items and handlers are kept.
    */
   public final void hideBase() {
      super.goBack();
   }

   public void onTap(int i, int j) {
      repaintDisplay();
      touchDispatcher.setListener(this);
      touchDispatcher.beginDrag(i, j);
   }

   public void onPointerMovedNoScroll(int i, int j) {
      touchDispatcher.setListener(this);
      touchDispatcher.onDrag(i, j);
   }

   public void onPointerHeld(int i, int j) {
      repaintDisplay();
      touchDispatcher.setListener(this);
      touchDispatcher.endDrag(i, j);
   }

   /**
    * Converts the screen point to content coordinates: a tap at y 100 with scroll 200 and a 20 px
    * title becomes y 280. The first visible widget hit wins, and the scan stops at the first
    * widget below the view. Type bit 1 selects the widget; bit 2 queues its activation on the
    * event thread.
    */
   public final void handlePointer(int x, int y, int type) {
      if(focusHidden) {
         return;
      }
      if(y>screenHeight-display.getSoftkeyBarHeight()) {
         return;
      }
      y=y+(scrollOffset-getItemHeight()-AlertPanel.getInstance().getBannerHeight());
      if(hasParent()) {
         x-=dialogMargin;
         if(contentHeight<getViewHeight()) {
            // In a centred dialog the centring offset used by paintItems is undone.
            y=y-(screenHeight-(contentHeight-ImageCache.lineHeight))/2+getItemHeight();
         }
      }
      synchronized(items) {
         for(int i=0; i<items.size(); i++) {
            Widget widget;
            if((widget=(Widget)items.elementAt(i)).isEffectivelyVisible()) {
               if(widget.startY>scrollOffset+visibleHeight) {
                  return;
               }
               if(widget.startY+widget.getVisibleHeight()<scrollOffset) {
                  continue;
               }
               if(!widget.isHit(x, y)) {
                  continue;
               }
               if((type&1)!=0 && widget.isInteractive()) {
                  selectIndex(i);
                  repaintDisplay();
               }
               if((type&2)!=0) {
                  clickTask.widget=widget;
                  repaintDisplay();
                  MORANGE.instance.display.callSerially(clickTask);
               }
               return;
            }
         }

      }
   }

   /**
    * The press script can consume the key. Navigation keys are handled next, and only action 8
    * goes further: it first reveals hidden focus, otherwise it activates the selected widget if it
    * is on-screen.
    */
   public boolean handleKeyCode(int keyCode) {
      int keyAction;
      keyAction=getKeyAction(keyCode);
      if(pressHandler!=null && pressHandler.fireKey(keyCode, keyAction, display.getKeyName(keyCode))) {
         return true;
      }
      boolean flag;
      if((flag=handleNavigationKey(keyAction)) || keyAction!=8) {
         return flag;
      }
      if(focusHidden) {
         focusHidden=false;
         repaintDisplay();
         return true;
      }
      Widget textwidget;
      if((textwidget=getItem(selectedIndex))!=null && isItemVisible(selectedIndex)) {
         textwidget.registerUrl();
         return true;
      }
      return false;
   }

   /**
    * Every widget is told its size changed, so its next layout recomputes.
    */
   public final void repaintAll() {

      synchronized(items) {
         for(int i=0; i<items.size(); i++) {
            ((Widget)items.elementAt(i)).onSizeChanged();
         }

      }
   }

   /**
    * Order matters: viewport height first, then widget sizes, then the relayout that uses both.
    */
   public final void refreshDisplay() {
      if(isCurrent()) {
         updateVisibleHeight();
         repaintAll();
         onReset();
      }
   }

   /**
    * Mirrors layoutItems, which adds the bottom padding unless flag 0x100 is set.
    */
   public final boolean hasBottomMargin() {
      if((flags&0x100)==0) {
         return true;
      }
      return false;
   }

   /**
    * Runs the change script registered for the widget's name, or the catch-all.
    */
   public void fireItemChange(Widget textwidget) {
      if(textwidget==null) {
         return;
      }
      ScriptRunner scriptrunner;
      if((scriptrunner=lookupHandler(changeHandlers, textwidget.name))!=null) {
         scriptrunner.fireItemStateChanged(textwidget);
      }
   }

   public boolean onCustomCommand(Command command) {
      return false;
   }

   public void addCommands(Vector menuItemsVector) {
   }

   public void onInit() {
   }

   public boolean canSkip() {
      return false;
   }

   /**
    * Any earlier block is removed from its start marker through its end marker, or to the end of
    * the list if that marker is missing. A new start divider, one ButtonWidget per base menu
    * command except backCommand, and a closing divider are then appended. The position argument is
    * 1 for the first command, 2 for the last and 0 otherwise, so a single command gets 1.
    */
   public final void setupItems() {
      // the menu commands are rebuilt between the two marker dividers
      synchronized(items) {
         waitForIdle();
         for(int i=items.size()-1; i>=0; i--) {
            Widget textwidget;
            if((textwidget=(Widget)items.elementAt(i)) instanceof DividerItem && TextUtil.equalsNonEmpty("DD028407A73542eeB6B79D6641364290", textwidget.getLabel())) {
               for(int j=i; j<items.size(); ) {
                  Widget textwidget1=(Widget)items.elementAt(j);
                  items.removeElementAt(j);
                  if(TextUtil.equalsNonEmpty("9A584C354A83493dB036C9E8B8567226", textwidget1.getLabel())) {
                     break;
                  }
               }

               break;
            }
         }

      }
      DividerItem divider;
      (divider=(DividerItem)appendItem(new DividerItem(this, 0))).setLabel("DD028407A73542eeB6B79D6641364290");
      Vector vector;
      if((vector=super.getMenuCommands())!=null) {
         for(int i=0; i<vector.size(); i++) {
            Command command=(Command)vector.elementAt(i);
            ButtonWidget interactivecommand=new ButtonWidget(this, command, (i==0) ? 1 : ((i==vector.size()-1) ? 2 : 0));
            if(command!=backCommand) {
               appendItem(interactivecommand);
            }
         }
      }
      appendItem(new DividerItem(this, 4)).setLabel("9A584C354A83493dB036C9E8B8567226");
   }

   /**
    * Removes the half-open range [i, j) by deleting index i j-i times, unregistering each name.
    * Empty or negative ranges are ignored, and no relayout is posted.
    */
   public final void removeRange(int i, int j) {
      if(j<=i || i<0) {
         return;
      }
      synchronized(items) {
         waitForIdle();
         for(int i1=j-i; i1>0; i1--) {
            Widget textwidget;
            (textwidget=(Widget)items.elementAt(i)).unregisterName();
            items.removeElementAt(i);
         }

      }
   }

   public final boolean isDismissible() {
      if((flags&4)!=0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isSticky() {
      if((flags&2)!=0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isClosable() {
      if((flags&8)!=0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isMultiline() {
      if((flags&0x40)!=0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sticky screens (bit 2) and flag 0x400 both report true.
    */
   public final boolean needsRepaint() {
      if(isSticky() || (flags & 0x400)!=0) {
         return true;
      } else {
         return false;
      }
   }

   public final int getContentSize() {
      return getContentHeight();
   }

   public final int getVisibleHeight() {
      return visibleHeight;
   }

   public final int getScrollOffset() {

      return scrollOffset;
   }

   public final void pageDown() {
      scrollTo(scrollOffset+getVisibleHeight());
      if(!isItemVisible(selectedIndex)) {
         selectIndex(-1);
      }
   }

   public final void pageUp() {
      scrollTo(scrollOffset-getVisibleHeight());
      if(!isItemVisible(selectedIndex)) {
         selectIndex(-1);
      }
   }

   /**
    * Maps a point on the scroll track to a content offset,
    * (x-titleRow-y)*contentHeight/trackHeight. With x 120, title 20, y 0, content 1000 and track
    * 250 this gives 400, clamped by scrollTo.
    */
   public final void scrollToPoint(int x, int y) {
      scrollTo((x-getItemHeight()-y)*getContentHeight()/ super.getScrollTrackHeight());
   }

   /**
    * Stores one tagged field: strings are decoded as UTF-8, ints go through readIntFromBytes, and
    * unknown tags are ignored. Tag 3 keeps the raw bytes and decodes them as the icon. Tag 19
    * reads a widget from the bytes, and read failures are logged.
    */
   public final void applyField(byte byte0, byte abyte0[]) {
      switch(byte0) {
         case 1 :
            name=TextUtil.decodeUtf8(abyte0);
            break;
         case 19:
            try {
             focusedCommand=(ButtonWidget)Widget.readWidget(this, new ByteArrayInputStream(abyte0));
             focusedCommand.registerName();
            } catch(Exception exception) {
                  MORANGE.logMessage(new StringBuffer().append("TRSK: ").append(exception).toString());
             }
            break;
         case 2 :
            setTitleText(TextUtil.decodeUtf8(abyte0));
            break;
         case 3 :
            rawBody=abyte0;
            if(abyte0 != null) {
               setIcon(ImageLoader.createImage(abyte0, 0, abyte0.length));
            }
            break;
         case 20 :
            payload=abyte0;
            break;
         case 4 :
            setBaseUrl(TextUtil.decodeUtf8(abyte0));
            break;
         case 22:
            referrer=TextUtil.decodeUtf8(abyte0);
            break;
         case 5 :
            flags=StreamUtil.readIntFromBytes(abyte0);
            break;
         // A non-empty parsed list gets a "-" item one priority above the last, then the back
         // button. An empty list clears commands.
         case 12 : {
            Vector vector=new Vector();
            try {
               MenuItem.readItems(this, new ByteArrayInputStream(abyte0), vector, -1000);
            } catch(Exception exception) {
               MORANGE.logMessage(new StringBuffer().append("SCPC: ").append(exception).toString());
            }
            if(!vector.isEmpty()) {
               vector.addElement(new MenuItem(0, "-", 1, ((MenuItem)vector.lastElement()).getPriority() +1, null));
               vector.addElement(backButton);
               commands=vector;
            } else {
               commands=null;
            }
            break;
         }
         case 11 :
            priority=StreamUtil.readIntFromBytes(abyte0);
            break;
         case 13 :
            titleBgColor=StreamUtil.readIntFromBytes(abyte0);
            break;
         case 14 :
            titleTextColor=StreamUtil.readIntFromBytes(abyte0);
            break;
         case 15 :
            menuBarBgColor=StreamUtil.readIntFromBytes(abyte0);
            break;
         case 16 :
            menuBarTextBgColor=StreamUtil.readIntFromBytes(abyte0);
            break;
         case 8 :
            itemStyle=StreamUtil.readIntFromBytes(abyte0);
            break;
         case 17 :
            menuBgColor=StreamUtil.readIntFromBytes(abyte0);
            break;
         case 18 :
            menuTextColor=StreamUtil.readIntFromBytes(abyte0);
            break;
         case 6 :
            bgColor=StreamUtil.readIntFromBytes(abyte0);
            break;
         case 7 :
            itemType=StreamUtil.readIntFromBytes(abyte0);
            break;
         case 9 :
            subtitle=TextUtil.decodeUtf8(abyte0);
            break;
         case 10 :
            footerText=TextUtil.decodeUtf8(abyte0);
            break;
         case 21 :
            pushPort=TextUtil.decodeUtf8(abyte0);
            break;
      }
   }
   /**
    * Screen-wide script hooks set through setHandler. reset nulls most of them.
    */
   public ScriptRunner keyHandler;
   public ScriptRunner pressHandler;

   public ScriptRunner leftHandler;
   public ScriptRunner rightHandler;
   public ScriptRunner upHandler;
   public ScriptRunner footerHandler;

   public ScriptRunner closeHandler;
   /**
    * Per-widget script tables keyed by widget name, where "" is the catch-all. setHandlerSlot
    * creates them lazily.
    */
   public Hashtable commandHandlers;
   public Hashtable selectHandlers;
   public Hashtable blurHandlers;
   public Hashtable changeHandlers;
   public byte[] rawBody=null;
   public ButtonWidget focusedCommand=null;
   public String referrer=null;
   public volatile boolean pendingLayout=false;

   /**
    * Notifies the footer script by sending it the cancel command.
    */
   public final void notifyFooter() {
      if(footerHandler!=null) {
         footerHandler.commandAction(MenuItem.cancelCommand, display);
      }
   }

   /**
    * Tries the exact name (null counts as "") and falls back to the "" entry. A missing table
    * yields null.
    */
   public static ScriptRunner lookupHandler(Hashtable table, String name) {
         if(table == null)
            return null;
         ScriptRunner handler = (ScriptRunner)table.get(TextUtil.nullToEmpty(name));
         if(handler == null)
            handler =(ScriptRunner)table.get("");
         return handler;
   }

   /**
    * Types 2 to 5 select the command, focus, blur and change tables. A table is created only when
    * a handler is added, a null handler removes the entry, and other types are ignored.
    */
   public synchronized final void setHandlerSlot(byte type, ScriptRunner handler, String name) {
         Hashtable table=null;
         switch (type) {
            case 2 :
               if(commandHandlers==null && handler!=null)
                  commandHandlers=new Hashtable();
               table=commandHandlers;
               break;

            case 3 :
               if(selectHandlers==null && handler!=null)
                  selectHandlers=new Hashtable();
               table=selectHandlers;
               break;

            case 4 :
               if(blurHandlers==null && handler!=null)
                  blurHandlers=new Hashtable();
               table=blurHandlers;
               break;

            case 5 :
               if(changeHandlers==null && handler!=null)
                  changeHandlers=new Hashtable();
               table=changeHandlers;
               break;
         }
         if(table == null)
            return;
         if(handler==null) {
            table.remove(name);
            return;
         } else {
            table.put(name, handler);
            return;
         }
   }

   /**
    * Types 1 and 6 to 10 set single-slot hooks. Other types, including the table types 2 to 5, are
    * ignored here.
    */
   public final void setHandler(byte type, ScriptRunner handler) {
         switch(type) {
            case 1 :
               pressHandler=handler;
               return;

            case 6 :
               leftHandler=handler;
               return;

            case 7 :
               rightHandler=handler;
               return;

            case 8 :
               upHandler=handler;
               return;

            case 9 :
               footerHandler=handler;
               return;

            case 10 :
               closeHandler=handler;
               return;
         }
   }

   /**
    * Style names are compared through equalsOptionalCase. Colours are parsed in base 16 with the
    * previous value as the fallback, and each change repaints. "titleImage" takes its icon from
    * the keyed widget only when that widget is a SnapshotItem.
    */
   public final void applyStyle(String style, String value) {

      if(TextUtil.equalsOptionalCase("title", style, true)) {
         setTitleText(value);
         repaintDisplay();
         return;
      }
      if(TextUtil.equalsOptionalCase("titleImage", style, true)) {
         Widget textwidget;
         if((textwidget=findItemByKey(value)) instanceof SnapshotItem) {
            setIcon(((SnapshotItem)textwidget).image);
            repaintDisplay();
         }
         return;
      }
      if(TextUtil.equalsOptionalCase("titleBgColor", style, true)) {
         titleBgColor=TextUtil.parseIntOr(value, 16, titleBgColor);
         repaintDisplay();
         return;
      }
      if(TextUtil.equalsOptionalCase("titleTextColor", style, true)) {
         titleTextColor=TextUtil.parseIntOr(value, 16, titleTextColor);
         repaintDisplay();
         return;
      }
      if(TextUtil.equalsOptionalCase("menuBarBgColor", style, true)) {
         menuBarBgColor=TextUtil.parseIntOr(value, 16, menuBarBgColor);
         repaintDisplay();
         return;
      }
      if(TextUtil.equalsOptionalCase("menuBarTextBgColor", style, true)) {
         menuBarTextBgColor=TextUtil.parseIntOr(value, 16, menuBarTextBgColor);
         repaintDisplay();
         return;
      }
      if(TextUtil.equalsOptionalCase("menuBgColor", style, true)) {
         menuBgColor=TextUtil.parseIntOr(value, 16, menuBgColor);
         repaintDisplay();
         return;
      }
      if(TextUtil.equalsOptionalCase("menuTextColor", style, true)) {
         menuTextColor=TextUtil.parseIntOr(value, 16, menuTextColor);
         repaintDisplay();
         return;
      }
      if(TextUtil.equalsOptionalCase("bgColor", style, true)) {
         bgColor=TextUtil.parseIntOr(value, 16, bgColor);
         repaintDisplay();
         return;
      }
      if(TextUtil.equalsOptionalCase("pushPort", style, true)) {
         setPushPort(value);
      }
   }

   /**
    * Only "title" and "pushPort" are readable; anything else returns "".
    */
   public final String getStyle(String style) {
      if(TextUtil.equalsOptionalCase("title", style, true)) {
         return TextUtil.nullToEmpty(getTitle());
      }
      if(TextUtil.equalsOptionalCase("pushPort", style, true)) {
         return TextUtil.nullToEmpty(pushPort);
      } else {
         return "";
      }
   }

   public final void setFlag(String style, int value2) {
      if(TextUtil.equalsOptionalCase("flags", style, true)) {
         flags=value2;
      }
   }

   public final int getFlag(String style) {
      if(TextUtil.equalsOptionalCase("flags", style, true)) {
         return flags;
      } else {
         return 0;
      }
   }

   public int getExtraHeight() {
      return 0;
   }

   /**
    * Lays out equal-width tab images centred along the bottom, above the softkeys, and returns the
    * index of the tab containing (j, k), or -1. Fewer than two tabs or an invalid selection return
    * -1, and a null g only hit-tests. The gap is min(20, free/(n+1)): three 40 px tabs on 240 px
    * give a gap of 20 and a start of 40.
    */
   public static int paintTabs(Vector ds, int i, Graphics g, int j, int k) {
      synchronized(ds) {
         int l;
         if((l=ds.size())<=1 || i<0 || i>=ds.size()) {
            return -1;
         }
         int i1=screenWidth;
         int j1=BaseScreen.screenWidth;
         int k1=BaseScreen.screenHeight;
         Image tabImg;
         int l1=(tabImg=((Renamable)ds.elementAt(i)).getDefaultImage()).getWidth(), i2=tabImg.getHeight(), j2=Math.min(20, (i1-l1*l)/(l+1)), k2=(j1-(l1*l+j2*(l-1)))/2, l2=k1-display.getSoftkeyBarHeight()-i2-1;
         int i3;
         // The row is shifted so that the selected tab keeps at least one gap from either screen
         // edge.
         if((i3=k2+i*(l1+j2))<j2) {
            k2+=j2-i3;
         }
         if(i3>j1-j2-l1) {
            k2-=(i3-(j1-j2-l1));
         }
         int j3=-1;
         if(g!=null) {
            int x0=-g.getTranslateX();
            GradientCache.drawGradient(g, x0, l2, i1, i2, Colors.tabBarColor);
            g.setColor(4013373);
            g.drawLine(x0, l2+i2, x0+i1, l2+i2);
         }
         int j4=-1;
         Image image2=null;
         for(int i4=0; i4<l; i4++) {
            Renamable tabimage=(Renamable)ds.elementAt(i4);
            Image image1=tabimage.getDefaultImage();
            // The x includes the translation of g, so drawing and hit testing use the same
            // coordinates.
            int x=k2+i4*(l1+j2)-((g==null) ? 0 : g.getTranslateX());
            if(StreamUtil.isInRect(j, k, x, l2, l1, i2)) {
               j3=i4;
            }
            if(g!=null) {
               Image headerImage=tabimage.getImage();
               if(i4==i) {
                  j4=x;
                  image2=image1;
               } else {
                  g.drawImage(image1, x, l2, 0);
               }
               // The overlay image is right-aligned on top of its tab.
               if(headerImage!=null) {
                  g.drawImage(headerImage, x+image1.getWidth()-headerImage.getWidth(), l2, 0);
               }
            }
         }

         if(g!=null) {
            // The selected tab is drawn last, over a highlight gradient 5 px wider on each side.
            if(image2!=null) {
               GradientCache.drawGradient(g, j4-5, l2, l1-1+10, i2, 0x444444);
               g.drawImage(image2, j4, l2, 0);
            }
            int arrowY=(getRowHeight()-ImageCache.leftArrow.getHeight())/2;
            g.drawImage(ImageCache.leftArrow, 5-g.getTranslateX(), arrowY, 0);
            g.drawImage(ImageCache.rightArrow, i1-ImageCache.rightArrow.getWidth()-5-g.getTranslateX(), arrowY, 0);
         }
         return j3;
      }
   }

   /**
    * Only a screen without a parent asks for background buffering.
    */
   public void paintContent(Graphics g) {
      paint(g, parent == null);
   }

   // Activates a tapped widget on the event thread (MIDlet display.callSerially).
   private static final class ClickTask implements Runnable {
      /**
       * Set by handlePointer before the task is queued.
       */
      public Widget widget;

      /**
       * Clears the field before acting, so a second run with nothing stored does nothing.
       */
      public final void run() {
         Widget tapped=widget;
         widget=null;
         if(tapped!=null) {
            tapped.registerUrl();
         }
      }
   }

}
