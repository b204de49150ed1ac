/*
 * Builds the web start screen and manages the browser's open tabs in the shared pages vector. The
 * start screen has an address field, a search field with an engine choice, a section of open-tab
 * snapshots, flagged bookmarks, and a hot-links block between two hidden placeholders. sendRequest
 * sends each web request either as an HTTP POST through DownloadThread or over the app connection.
 * handle takes the response by its request id, finds the waiting PageController or WebPush in
 * pageData and the screen object kept as a connection attribute, and dispatches on the record
 * type. accepts routes moweb:, moemail: and mailto: links, and the static block loads settings
 * from app properties and ConfigStore.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class WebScreen extends ListScreen implements UiCallback, PacketProcessor, ContentListener, StringAcceptor, WebInterface, Drawable {
   /**
    * When true, neither sendRequest nor handle sends the type 42 performance reports. It is set
    * from the WebNoPerfMon property in the static block.
    */
   public static boolean noPerfMon;
   /**
    * imageQuality is an index into this array and into qualityLabels, which have three entries in
    * the same order.
    */
   public static final byte[] imageQualities = new byte[]{50, 85, 95};
   // labels of the image qualities in imageQualities
   private static final String[] qualityLabels = new String[]{"Low", "Medium", "High"};
   public static boolean showImages;
   /**
    * Defaults to index 1 from config. applyImageQuality keeps it within 0..2.
    */
   public static int imageQuality;
   /**
    * These flags are read once in the constructor from app properties, where "1" means on.
    * kioskMode hides the address field, and noSearch and noHotLinks stop the matching requests.
    */
   public static boolean alwaysOpenInTab;
   public static boolean kioskMode;
   public static String homepage;
   private static boolean noSearch;
   private static boolean noHotLinks;
   public static boolean noGoHome;
   /**
    * The singleton created by getInstance. The constructor registers it as a packet processor and
    * protocol handler.
    */
   public static WebScreen instance;
   private MORANGE app;
   /**
    * Open tabs. The vector is also the lock for tab-list changes, and refreshOpenTabs takes it
    * before items, in that order.
    */
   public Vector pages = new Vector();
   /**
    * Search URLs in the same order as the options of searchEngineChoice. The field stays null
    * until parseSearchEngines reads at least one engine.
    */
   private String[] searchUrls;
   private LinkWidget addressField;
   private LinkWidget searchField;
   private ChoiceField searchEngineChoice;
   private Section tabsHeader;
   private Section tabsFooter;
   /**
    * Hidden dividers that bracket the hot-link items. onPageLoaded replaces everything between
    * them, and onConnected treats adjacent placeholders as an empty block.
    */
   private DividerItem hotLinksStart;
   private DividerItem hotLinksEnd;
   /**
    * Bracket the bookmark copies, which refreshBookmarkList rebuilds between these two sections.
    */
   private Section bookmarksHeader;
   private Section bookmarksFooter;
   private Command historyCommand;
   private Command bookmarksCommand;
   private Command enterAddressCommand;
   private Command separatorCommand;
   /**
    * The tab to return to the next time this screen is shown. showOnDisplay consumes it, and
    * closePage clears it when that tab closes.
    */
   public PageController pendingPage;
   public static int defaultSearchEngine;
   /**
    * Handles returned by HotLinkService. Each call passes the previous handle back and stores the
    * new one.
    */
   private Object hotLinksRequest;
   private Object hotLinksRefreshRequest;
   /**
    * Maps a request id to the object waiting for its response, either a PageController or a
    * WebPush. handle removes the entry when the response arrives, and removePagesFor drops a tab's
    * entries.
    */
   private Hashtable pageData = new Hashtable();

   public WebScreen() {
      super(Strings.get("Web"), null, false);
      this.app = MORANGE.instance;
      // Each suspendRepaint(false) in this class is paired with a later suspendRepaint(true)
      // around a batch of item changes. Here the pair wraps the whole build.
      this.suspendRepaint(false);
      // These four commands take the priorities just after BrowserPage.closeCommand, in the order
      // address, bookmarks, history, separator.
      this.enterAddressCommand = new Command(Strings.get("Enter address"), 1, BrowserPage.closeCommand.getPriority() + 1);
      this.bookmarksCommand = new Command(Strings.get("Bookmarks"), 1, BrowserPage.closeCommand.getPriority() + 2);
      this.historyCommand = new Command(Strings.get("History"), 1, BrowserPage.closeCommand.getPriority() + 3);
      this.separatorCommand = new Command("-", 1, BrowserPage.closeCommand.getPriority() + 4);
      homepage = this.app.getAppProperty("WebHomepage");
      kioskMode = this.app.getPropertyOrDefault("WebKioskMode", "0").equals("1");
      noSearch = this.app.getPropertyOrDefault("WebNoSearch", "0").equals("1");
      noHotLinks = this.app.getPropertyOrDefault("WebNoHotLinks", "0").equals("1");
      noGoHome = this.app.getPropertyOrDefault("WebNoGoHome", "0").equals("1");
      // Registration under RecordCodec.sessionTypeCode lets parse and handle receive the web
      // service's responses.
      MORANGE.instance.connection.dispatcher.registerProcessor(RecordCodec.sessionTypeCode, this);
      ComponentRegistry.register(this);
      ((Section)this.appendItem(new Section(this, Strings.get("Input address or search"), -1, true, (byte)1))).setOpen(true);
      // The field is always built but only shown outside kiosk mode. fireItemChange matches it by
      // identity, so in kiosk mode it never opens a URL.
      this.addressField = new LinkWidget(this, "", Strings.get("Enter a URL"), "http://", 4000, 4, false, -1);
      if (!kioskMode) {
         this.appendItem(this.addressField);
      }

      this.searchField = (LinkWidget)this.appendItem(new LinkWidget(this, "", Strings.get("Search"), "", 4000, 0, false, -1));
      this.searchField.setStringProperty("textOnEmpty", Strings.get("Search"));
      // A first choice with no options. parseSearchEngines swaps in a filled one, and requestSync
      // sends 0 while this one is still in place.
      this.searchEngineChoice = (ChoiceField)this.appendItem(new ChoiceField(this, "", Strings.get("Search"), null, null, -1));
      this.appendItem(new Section(this, "", -1, true, (byte)2));
      // Both sections start hidden, and refreshOpenTabs shows them once a tab exists.
      this.tabsHeader = (Section)this.appendItem(new Section(this, Strings.get("Opened Tabs"), -1, true, (byte)1));
      this.tabsFooter = (Section)this.appendItem(new Section(this, "", -1, true, (byte)2));
      this.tabsHeader.setVisible(false);
      this.tabsFooter.setVisible(false);
      this.bookmarksHeader = (Section)this.appendItem(new Section(this, Strings.get("Bookmarks"), -1, true, (byte)1));
      this.bookmarksFooter = (Section)this.appendItem(new Section(this, "", -1, true, (byte)2));
      // Empty placeholders mark the hot-link block. They stay hidden and only serve as index
      // anchors.
      this.hotLinksStart = this.addPlaceholder();
      this.hotLinksStart.setVisible(false);
      this.hotLinksEnd = this.addPlaceholder();
      this.hotLinksEnd.setVisible(false);
      // These getInstance calls create the hot-link and push singletons now, and their results are
      // not used.
      HotLinkService.getInstance();
      PushHandler.getInstance();
      // Registers this screen as the handler for both schemes so that accepts receives their
      // links.
      registerProtocol("moemail", this);
      registerProtocol("moweb", this);
      this.suspendRepaint(true);
   }

   /**
    * Synchronized, so concurrent first calls still create only one screen.
    */
   public static synchronized WebScreen getInstance() {
      if (instance == null) {
         instance = new WebScreen();
      }

      return instance;
   }

   /**
    * A pending tab is cleared before goBack is called on it, so it is reopened only once. With no
    * pending tab, the homepage opens in a new shown tab, but only when a homepage is set and no
    * tabs exist.
    */
   public final void showOnDisplay() {
      super.showOnDisplay();
      PageController pending = this.pendingPage;
      this.pendingPage = null;
      if (pending != null) {
         pending.goBack();
      } else {
         if (!TextUtil.isEmpty(homepage) && this.pages.isEmpty()) {
            this.openUrl(homepage, true);
         }

      }
   }

   /**
    * Switches the display from one tab to another. The target's index and the direction are read
    * under the pages lock, and the call returns when the target is not an open tab or fromPage is
    * null.
    */
   public final void moveTab(PageController fromPage, PageController toPage) {
      if (fromPage != toPage) {
         PageController target;
         int direction;
         synchronized (this.pages) {
            int index;
            if ((index = this.pages.indexOf(toPage)) < 0) {
               return;
            }

            // Direction 1 means the target lies after the source, 2 means before. With tabs
            // [A,B,C], moving from A to C gives 1 and from C to A gives 2. A source that is not in
            // the list has index -1, so it gives 1.
            direction = index > this.pages.indexOf(fromPage) ? 1 : 2;
            if (this.pages.size() < 1 || fromPage == null) {
               return;
            }

            if (index < 0) {
               index = this.pages.size() - 1;
            }

            if (index >= this.pages.size()) {
               index = 0;
            }

            target = (PageController)this.pages.elementAt(index);
         }

         // outside the tabs' lock: the page left waits for its layout, which reads the tabs (getExtraHeight)
         BrowserPage current = fromPage.currentPage;
         BrowserPage next;
         // Nothing is done when both tabs already show the same BrowserPage. Otherwise the
         // source's scroll state is saved and the target is refreshed after the transition starts.
         if ((next = target.currentPage) != current) {
            current.navigateTo(next, direction);
            fromPage.saveScrollState();
            target.fireRefreshEvent();
         }
      }
   }

   public final void closePage(PageController page) {
      // A tab that keeps history is closed with close(true) directly. It is not removed from pages
      // here, and the tab section is not refreshed.
      if (page.keepHistory) {
         page.close(true);
      } else {
         PageController next = null;
         synchronized (this.pages) {
            // With no open tabs there is nothing to remove, and the method returns before touching
            // repaint.
            if (this.pages.size() <= 0) {
               return;
            }

            this.suspendRepaint(false);
            if (page != null) {
               int index = this.pages.indexOf(page);
               this.pages.removeElement(page);
               if (this.pendingPage == page) {
                  this.pendingPage = null; // a closed tab is no longer the page to return to
               }
               // The next tab sits at the closed tab's index after removal, or at the last index.
               // Closing B in [A,B,C] leaves [A,C] and picks C. Closing C leaves [A,B] and picks
               // min(1,2)=1, which is B.
               if (index >= 0 && this.pages.size() > 0) {
                  next = (PageController)this.pages.elementAt(Math.min(this.pages.size() - 1, index));
               }

               // Another tab is taken over only when the closed one is on display with its tab
               // bar. Otherwise next is null, so the page closes with close(true) and no tab
               // switch follows.
               if (!page.currentPage.isCurrent() || !page.currentPage.showsTabBar() || next == page) {
                  next = null;
               }
            }
         }

         // closed outside the tabs' lock: the page's reset waits for its layout, which reads the tabs (getExtraHeight)
         if (page != null) {
            page.close(next == null);
            // A tab switch is made only while a BrowserPage is the current screen.
            if (next != null && BaseScreen.display.currentScreen instanceof BrowserPage) {
               this.moveTab(page, next);
            }
         }

         // The snapshot items are rebuilt only when this start screen is on display.
         if (BaseScreen.display.currentScreen == this) {
            this.refreshOpenTabs();
         }

         BrowserPage.updateTabMenu();
         this.suspendRepaint(true);
      }

   }

   /**
    * Creates a new tab and applies the history flag. With show set, the tab's page is navigated to
    * with direction 1. A tab opened in the background without history, while a BrowserPage is
    * visible, sets the splash flag and repaints instead.
    */
   public final PageController openPage(boolean show, boolean keepHistory) {
      PageController page;
      (page = new PageController()).setKeepHistory(keepHistory);
      if (show) {
         BaseScreen.display.navigateTo(page.currentPage, 1);
      } else if (!keepHistory && display.currentScreen instanceof BrowserPage) {
         BrowserPage.showSplash = true;
         display.repaint();
         // hide the splash again after a short delay
         TimerTask hideSplash = new TimerTask() {
            public final void run() {
               BrowserPage.showSplash = false;
               BaseScreen.display.repaint();
            }
         };
         // The splash stays for 1500 ms, then the timer task clears it and repaints.
         this.app.timer.schedule(hideSplash, 1500L);
      }

      return page;
   }

   public final void openUrl(String url, boolean show) {
      // Opens a new tab without history and loads the URL with no title, 0 and no base URL.
      this.openPage(show, false).loadUrl(null, url, 0, null);
   }

   /**
    * Inserts copies of the flagged bookmarks from source at consecutive positions, starting at
    * position. A negative limit means no limit. Each copy is a new WebBookmark filled by copyFrom
    * and bound to this screen, and the source items are not inserted themselves.
    */
   private void addBookmarks(Vector source, int position, int limit) {
      synchronized (this.items) {
         this.waitForIdle();
         int added = 0;

         for(int i = 0; i < source.size() && (limit < 0 || added < limit); ++i) {
            WebBookmark bookmark;
            if ((bookmark = (WebBookmark)source.elementAt(i)).flagged) {
               WebBookmark copy;
               (copy = new WebBookmark(bookmark.id)).copyFrom(bookmark);
               copy.setScreen(this);
               this.insertItem(copy, position++);
               ++added;
            }
         }

      }
   }

   /**
    * Removes everything between the bookmark header and footer and inserts the flagged bookmarks
    * right after the header. Both sections are shown only when the item count grew, so with 0
    * flagged bookmarks the size is unchanged and both stay hidden. The nested lock on items in
    * addBookmarks is the same monitor, which Java allows to re-enter.
    */
   private void refreshBookmarkList() {
      synchronized (this.items) {
         this.waitForIdle();
         int start = this.items.indexOf(this.bookmarksHeader) + 1;
         this.removeRange(start, this.items.indexOf(this.bookmarksFooter));
         int size = this.items.size();
         this.addBookmarks(BookmarkScreen.getInstance().items, start, -1);
         this.bookmarksHeader.setVisible(this.items.size() != size);
         this.bookmarksFooter.setVisible(this.items.size() != size);
      }
   }

   /**
    * Locks pages and then items, and replaces the snapshots between the tab header and footer.
    * There is one SnapshotItem per tab without history, carrying the tab as user data, the
    * "URLController" marker that addCommands checks, and the page title. The sections are visible
    * only when at least one snapshot was added.
    */
   public final void refreshOpenTabs() {
      this.suspendRepaint(false);
      synchronized (this.pages) {
         synchronized (this.items) {
            this.waitForIdle();
            int position = this.items.indexOf(this.tabsHeader) + 1;
            this.removeRange(position, this.items.indexOf(this.tabsFooter));
            boolean hasTabs = false;

            for(int i = 0; i < this.pages.size(); ++i) {
               PageController page;
               if (!(page = (PageController)this.pages.elementAt(i)).keepHistory) {
                  this.insertItem(new SnapshotItem(this, page.currentPage.getTabIcon(), 0), position++).setUserData(page).setUrl("URLController").setMotip(page.currentPage.getTitle());
                  hasTabs = true;
               }
            }

            this.tabsHeader.setVisible(hasTabs);
            this.tabsFooter.setVisible(hasTabs);
         }
      }
      this.suspendRepaint(true);
   }

   /**
    * Rebuilds both the tab and bookmark sections within one repaint batch.
    */
   public final void onLayoutChanged() {
      this.suspendRepaint(false);
      this.refreshOpenTabs();
      this.refreshBookmarkList();
      this.suspendRepaint(true);
   }

   public final void fireItemChange(Widget item) {
      if (item == this.addressField) {
         String url;
         if (!TextUtil.startsWithIgnoreCase(url = this.addressField.getText(), "http")) {
            url = new StringBuffer().append("http://").append(url).toString();
         }

         this.openUrl(url, true);
      } else if (item == this.searchField) {
         String searchUrl;
         // Nothing opens when there is no URL for the selected engine.
         if (!TextUtil.isEmpty(searchUrl = StreamUtil.getStringAt(this.searchUrls, this.searchEngineChoice.selectedIndex))) {
            String encoding = "UTF-8";
            // a leading ":<encoding>:" prefix selects the query encoding
            if (searchUrl.startsWith(":")) {
               // The encoding runs up to the second ':' (char 58). For ":ENC:rest" the encoding is
               // "ENC" and the URL prefix is "rest".
               int end = searchUrl.indexOf(58, 1);
               encoding = searchUrl.substring(1, end);
               searchUrl = searchUrl.substring(end + 1);
            }

            // The typed query is URL-encoded in the chosen encoding and appended to the engine
            // URL, which opens in a new shown tab.
            this.openUrl(new StringBuffer().append(searchUrl).append(TextUtil.urlEncodeWith(this.searchField.getText(), encoding)).toString(), true);
         }
      }

      super.fireItemChange(item);
   }

   /**
    * A bookmark copy is passed to BookmarkScreen, and a tab snapshot reopens its tab through
    * goBack. Every other item goes to the base class.
    */
   public final boolean onItemAction(Widget item) {
      if (item instanceof WebBookmark) {
         BookmarkScreen.getInstance().onItemSelected((WebBookmark)item);
      } else {
         if (!(item.getUserData() instanceof PageController)) {
            return super.onItemAction(item);
         }

         ((PageController)item.getUserData()).goBack();
      }

      return true;
   }

   /**
    * Unless noSearch is set, sends request code 7 with one int argument under a fresh unique id.
    * The argument is defaultSearchEngine once engines are loaded, else 0. No pageData entry is
    * made, because handle's type 7 case needs no tab.
    */
   public final void requestSync() {
      if (!noSearch) {
         Vector args;
         (args = new Vector()).addElement(new Integer(this.searchEngineChoice.getOptionCount() == 0 ? 0 : defaultSearchEngine));
         getInstance();
         sendRequest(null, (byte)7, args, StreamUtil.nextUniqueId(), 0, null, true);
      }
   }

   private void loadSearchEngines() {
      // "WSE" is the record that handle writes when a type 7 response arrives, so the cached
      // engine list is shown before any sync.
      this.parseSearchEngines(RecordStoreWrapper.readFirstRecord("WSE"));
   }

   /**
    * The format is an int for the default engine, one count byte, then for each engine a skipped
    * byte-length field, a short-length UTF-8 URL, a byte-length UTF-8 name and int-length icon
    * bytes. The choice and URLs are swapped only when count is above 0, and they are built in
    * local arrays so a read error changes neither. defaultSearchEngine is already set by then, and
    * errors are logged.
    */
   private void parseSearchEngines(byte[] data) {
      if (data != null && data.length != 0) {
         try {
            ByteArrayInputStream stream;
            defaultSearchEngine = StreamUtil.readIntFromStream(stream = new ByteArrayInputStream(data));
            int count = stream.read();
            String[] urls = new String[count];
            String[] names = new String[count];
            Image[] icons = new Image[count];

            for(int i = 0; i < count; ++i) {
               StreamUtil.readByteLengthBytes(stream);
               urls[i] = TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(stream));
               names[i] = TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(stream));
               icons[i] = ImageLoader.createImage(StreamUtil.readIntLengthBytes(stream));
            }

            if (count > 0) {
               ChoiceField choice = new ChoiceField(this, "", Strings.get("Search"), names, icons, 0);
               super.replaceItem(this.searchEngineChoice, choice);
               this.searchEngineChoice = choice;
               this.searchUrls = urls;
            }
         } catch (Exception e) {
            MORANGE.logMessage(new StringBuffer().append("WBSEFB: ").append(e).toString());
         }
      }
   }

   /**
    * Unless noHotLinks is set, starts a hot-link request. The refresh flag is passed on, and the
    * stored handle is replaced.
    */
   public final void requestHotLinks(boolean refresh) {
      if (!noHotLinks) {
         HotLinkService.getInstance();
         this.hotLinksRefreshRequest = HotLinkService.startRequest(this.hotLinksRefreshRequest, "moweb:GetHotLinks", this, refresh);
      }
   }

   public final void onConnected() {
      this.requestSync();
      // The refresh flag is true when the hot-link block is empty. With the start placeholder at
      // 10 and the end at 11, 10+1 == 11 gives true.
      this.requestHotLinks(this.items.indexOf(this.hotLinksStart) + 1 == this.items.indexOf(this.hotLinksEnd));
   }

   /**
    * Receives the loaded hot-links page and moves its items into the block between the
    * placeholders, binding each to this screen. The data is only null-checked. A page with no
    * items leaves the current hot links in place.
    */
   public final void onPageLoaded(BrowserPage page, byte[] data) {
      if (page != null && data != null) {
         Vector source;
         if ((source = page.items).isEmpty()) {
            return;
         }

         int selected = this.selectedIndex;
         this.suspendRepaint(false);
         synchronized (this.items) {
            // The old hot links are removed first, and the end placeholder is searched again
            // because its index moved.
            this.removeRange(this.items.indexOf(this.hotLinksStart) + 1, this.items.indexOf(this.hotLinksEnd));
            int position = this.items.indexOf(this.hotLinksEnd);
            synchronized (source) {
               for(int i = 0; i < source.size(); ++i) {
                  Widget item;
                  (item = (Widget)source.elementAt(i)).setScreen(this);
                  this.items.insertElementAt(item, position++);
               }
            }
         }

         // The selection index from before the change is kept for reselection once repaint
         // resumes.
         this.pendingReselect = selected;
         this.suspendRepaint(true);
      }
   }

   public final void onDisconnected() {
   }

   /**
    * Runs on an account switch. It drops all tabs and waiting request targets, then points
    * bookmarks, history and the entry cache at stores scoped to the account, which loadFromStore
    * later reads.
    */
   public final void onSelect(String account) {
      this.pages.removeAllElements();
      this.pageData.clear();
      BookmarkScreen.getInstance().reset();
      BookmarkScreen.getInstance().setStore(new DualRecordStore(WebBookmark.storeName(), account));
      HistoryScreen.getInstance().reset();
      HistoryScreen.getInstance().setStore(new DualRecordStore(HistoryItem.storeName(), account));
      EntryCache.getInstance().setScope(account);
   }

   public final void loadFromStore() {
      BookmarkScreen.getInstance().loadFromStore();
      HistoryScreen.getInstance().loadFromStore();
      EntryCache.getInstance().load();
      Vector entries = EntryCache.getInstance().entries;
      synchronized (entries) {
         for(int i = 0; i < entries.size(); ++i) {
            // Each cached entry gets the current time in seconds as its value in
            // PageController.cacheExpiry.
            PageController.cacheExpiry.put(((CacheEntry)entries.elementAt(i)).key, new Integer((int)(System.currentTimeMillis() / 1000L)));
         }
      }

      this.loadSearchEngines();
      HotLinkService.getInstance();
      this.hotLinksRequest = HotLinkService.request(this.hotLinksRequest, "moweb:GetHotLinks", this);
   }

   public final String getTitle2() {
      return Strings.get("Web");
   }

   public final void showSettings() {
   }

   /**
    * The close command is offered only when the selected item is a tab snapshot, which carries the
    * "URLController" marker set in refreshOpenTabs.
    */
   public final void addCommands(Vector commands) {
      super.addCommands(commands);
      this.addCommandSorted(commands, this.enterAddressCommand);
      this.addCommandSorted(commands, this.bookmarksCommand);
      this.addCommandSorted(commands, this.historyCommand);
      this.addCommandSorted(commands, this.separatorCommand);
      this.addCommandSorted(commands, BrowserPage.imagesToggle);
      this.addCommandSorted(commands, BrowserPage.openInTabToggle);
      Widget selected;
      if ((selected = super.getSelectedItem()) != null && "URLController".equals(selected.getUrl())) {
         this.addCommandSorted(commands, BrowserPage.closeCommand);
      }

   }

   public final boolean onCustomCommand(Command command) {
      if (command == this.enterAddressCommand) {
         this.addressField.registerUrl();
      } else if (command == this.bookmarksCommand) {
         BookmarkScreen.getInstance().showOnDisplay();
      } else if (command == this.historyCommand) {
         HistoryScreen.getInstance().showOnDisplay();
      } else if (command == BrowserPage.imagesToggle) {
         BrowserPage.toggleImages();
         BrowserPage.updateImagesLabel();
      } else if (command == BrowserPage.openInTabToggle) {
         BrowserPage.toggleOpenInTab();
         BrowserPage.updateOpenInTabLabel();
      } else {
         // Unknown commands return false so the caller can handle them. Close acts only when the
         // selection holds a tab.
         if (command != BrowserPage.closeCommand) {
            return false;
         }

         Widget selected;
         if ((selected = this.getSelectedItem()) != null && selected.getUserData() instanceof PageController) {
            this.closePage((PageController)selected.getUserData());
         }
      }

      return true;
   }

   public final void goBack() {
      // Leaving the start screen hides it through hideBase instead of going back to an earlier
      // screen.
      this.hideBase();
   }

   /**
    * Encodes the request with RecordCodec and sends it one of two ways. The HTTP path is used when
    * an active host is set and either the app is loaded, logged in with loginState 1 and has a
    * cookie, or the app is not loaded and loginState is 0. Every other case goes through
    * connection.sendRequest.
    */
   public static void sendRequest(String key, byte requestCode, Vector args, String sessionToken, int sessionType, Object attachment, boolean isMain) {
      long startTime = System.currentTimeMillis();
      EnvelopeBase body = new RecordCodec().encode(requestCode, args);
      if (!TextUtil.isEmpty(MORANGE.instance.connection.getActiveHost()) && (MORANGE.instance.loaded && MORANGE.instance.connection.loginState == 1 && !TextUtil.isEmpty(MORANGE.instance.connection.cookie) || !MORANGE.instance.loaded && MORANGE.instance.connection.loginState == 0)) {
         if (requestCode == 3) {
            // On the HTTP path, code 3 sends nothing. It cancels the download whose key is the
            // first argument.
            DownloadThread.cancel((String)args.firstElement());
         } else {
            String token = MORANGE.instance.connection.cookie;
            // The attachment is kept as a connection attribute under the token, and handle later
            // takes such objects out with removeAttribute.
            MORANGE.instance.connection.setAttribute(sessionToken, attachment);

            try {
               Hashtable headers = new Hashtable();
               if (!TextUtil.isEmpty(token)) {
                  headers.put("mrgkie", token);
               }

               headers.put("Content-Type", "application/octet-stream");
               Packet packet;
               (packet = new Packet()).putString((byte)0, sessionToken);
               packet.putInt((byte)0, RecordCodec.sessionTypeCode);
               packet.next = body;
               DownloadThread.enqueue(new HttpRequest(true, null, sessionToken, null, MORANGE.instance.connection.getActiveHost(), "POST", headers, new ByteArrayWritable(packet.toBytes()), null));
            } catch (Exception e) {
               MORANGE.logMessage(new StringBuffer().append("WS: ").append(e).toString());
               // A failed send is logged and returns early, so no performance report is sent.
               return;
            }
         }
      } else {
         if (requestCode == 3) {
            // On the connection path, code 3 ends a request. Any other request with a token begins
            // one, which handle ends again when no active host is set.
            MORANGE.instance.connection.endRequest();
         } else if (!TextUtil.isEmpty(sessionToken)) {
            MORANGE.instance.connection.beginRequest();
         }

         MORANGE.instance.connection.sendRequest(sessionToken, RecordCodec.sessionTypeCode, sessionType, body, attachment);
      }

      // performance report for the request
      if (isMain && !noPerfMon && requestCode != 3 && MORANGE.instance.connection.loginState != 0) {
         Vector report;
         (report = new Vector()).addElement(sessionToken);
         report.addElement(new Byte(requestCode));
         report.addElement(key);
         report.addElement(new Long(startTime));
         MORANGE.instance.connection.sendRequest(null, 42, sessionType, new ChatRecord().encode((byte)1, report), null);
      }

   }

   public final boolean accepts(String url) {
      if (TextUtil.startsWithIgnoreCase(url, "mailto:")) {
         String address;
         // "mailto:" with an address goes to the mail handler as "moapp:moemail:MailTo?" plus the
         // address. An empty address is refused.
         return TextUtil.isEmpty(address = url.substring("mailto:".length()))?false:HotLinkService.getInstance().accepts(new StringBuffer().append("moapp:moemail:MailTo?").append(address).toString());
      } else if (TextUtil.startsWithIgnoreCase(url, "moemail:")) {
         return HotLinkService.getInstance().accepts(new StringBuffer().append("moapp:").append(url).toString());
      } else if (TextUtil.startsWithIgnoreCase(url, "moweb:ShowStart")) {
         this.showOnDisplay();
         return true;
      } else if (TextUtil.startsWithIgnoreCase(url, "moweb:")) {
         // the web service's own pages open in the tab showing, else in a new one
         if (display.currentScreen instanceof BrowserPage && !((BrowserPage)display.currentScreen).tab.keepHistory) {
            ((BrowserPage)display.currentScreen).tab.loadUrl(null, url, 0, ((BrowserPage)display.currentScreen).getBaseUrl());
         } else {
            this.openUrl(url, true);
         }
         return true;
      } else {
         // Other schemes return false, so another handler can take them.
         return false;
      }
   }

   public final String getInterfaceName() {
      return "WebInterface";
   }

   // reuses the tab of the handle while it is open
   public final Object open(Object handle, String url) {
      // The handle counts only while the tab is still open, which is checked under the pages lock.
      // Otherwise a new shown tab is opened, and a known tab that is not on display is shown
      // first. The returned tab is the handle for later calls.
      PageController page = null;
      synchronized (this.pages) {
         if (handle instanceof PageController && this.pages.contains(handle)) {
            page = (PageController)handle;
         }
      }

      if (page == null) {
         page = this.openPage(true, false);
      } else if (!page.currentPage.isCurrent()) {
         page.currentPage.showOnDisplay();
      }

      page.loadUrl(null, url, 0, null);
      return page;
   }

   public final void open(String title, String url, boolean show, boolean keepHistory) {
      this.openPage(show, keepHistory).loadUrl(title, url, 0, null);
   }

   public final void close(Object handle) {
      // Handles that are not open tabs are ignored.
      if (handle instanceof PageController && this.pages.contains(handle)) {
         this.closePage((PageController)handle);
      }
   }

   public final String getImageQualityLabel() {
      return Strings.get(qualityLabels[imageQuality]);
   }

   public final ChoiceField createImageQualityChoice() {
      String[] labels = new String[qualityLabels.length];

      for(int i = 0; i < labels.length; ++i) {
         labels[i] = Strings.get(qualityLabels[i]);
      }

      // The choice lists the localized labels and preselects the current index, and
      // applyImageQuality reads the chosen index back.
      return new ChoiceField(null, Strings.get("Image quality"), null, labels, null, imageQuality);
   }

   public final void applyImageQuality(ChoiceField choice) {
      // Clamps the index to 0..2, so -1 becomes 0 and 5 becomes 2, then saves it under
      // WEB_IMAGE_QUALITY_IDX.
      imageQuality = Math.max(0, Math.min(imageQualities.length - 1, choice.selectedIndex));
      ConfigStore.saveConfig("WEB_IMAGE_QUALITY_IDX", String.valueOf(imageQuality));
   }

   public final void putPageData(String key, Object page) {
      synchronized(this.pageData) {
         this.pageData.put(key, page);
      }
   }

   public final Object removePageData(String key) {
      // An empty key gives null. Otherwise the entry is removed, so each response finds its target
      // only once.
      return TextUtil.isEmpty(key)?null:this.pageData.remove(key);
   }

   /**
    * Drops every pending request target that points at this tab, so later responses for it find no
    * page.
    */
   public final void removePagesFor(PageController page) {
      if (page == null) {
         return;
      }

      synchronized (this.pageData) {
         Enumeration keys = this.pageData.keys();

         while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (this.pageData.get(key) == page) {
               this.pageData.remove(key);
            }
         }

      }
   }

   public final EnvelopeBase parse(int sessionCode, InputStream stream) throws IOException {
      // Only the web session code is decoded here, and other codes give null.
      if (sessionCode == RecordCodec.sessionTypeCode) {
         return new RecordCodec().readFrom(stream);
      } else {
         return null;
      }
   }

   public final void handle(String requestId, EnvelopeBase response) {
      // With no active host, a request with an id went through the connection, so its beginRequest
      // from sendRequest is ended here.
      if (TextUtil.isEmpty(MORANGE.instance.connection.getActiveHost()) && !TextUtil.isEmpty(requestId)) {
         MORANGE.instance.connection.endRequest();
      }

      if (StreamUtil.handleTransmitResult(response, display.currentScreen)) {
         try {
            RecordCodec record = (RecordCodec)response;
            Object target = this.removePageData(requestId);
            // A WebPush target takes only type 9 responses, and any other type is ignored.
            if (target instanceof WebPush) {
               if (record.type == 9) {
                  ((WebPush)target).onImageLoaded(record.values);
               }

            } else {
               PageController page = null;
               if (target instanceof PageController) {
                  page = (PageController)target;
               }

               // performance report for the response
               if (record.type != 50 && (page == null || page.notifyOnLoad)
                     && !noPerfMon && MORANGE.instance.connection.loginState != 0) {
                  Vector report = new Vector();
                  report.addElement(requestId);
                  report.addElement(new Long(System.currentTimeMillis()));
                  MORANGE.instance.connection.sendRequest(null, 42, 1, new ChatRecord().encode((byte)2, report), null);
               }

               Vector args = record.values;
               switch(record.type) {
               case 1:
               case 2:
                  if (page != null) {
                     // Each tab case takes the object stored for this id out of the connection
                     // attributes, and it is skipped when no tab waited for the id.
                     page.onDownloadComplete(requestId, (byte[])args.firstElement(), (BrowserPage)this.app.connection.removeAttribute(requestId));
                  }
                  break;
               case 5:
                  if (page != null) {
                     page.onImageLoaded(args, (ImageViewer)this.app.connection.removeAttribute(requestId));
                  }
                  break;
               case 7:
                  // Type 7 needs no tab. The engine list is saved to "WSE" and shown at once.
                  byte[] data = (byte[])args.firstElement();
                  RecordStoreWrapper.writeSingle("WSE", data);
                  this.parseSearchEngines(data);
                  break;
               case 9:
                  if (page != null) {
                     page.onRequestDone(requestId, args, (BrowserPage)this.app.connection.removeAttribute(requestId));
                  }
                  break;
               case 10:
                  if (page != null) {
                     page.onMediaLoaded(args, (BaseScreen)this.app.connection.removeAttribute(requestId));
                  }
                  break;
               case 11:
                  if (page != null) {
                     PageController.onActionResult(args, (LinkItem)this.app.connection.removeAttribute(requestId));
                  }
                  break;
               case 12:
                  if (page != null) {
                     PageController.onByteResult(args, (PendingRequest)this.app.connection.removeAttribute(requestId));
                  }
                  break;
               case 14:
                  if (page != null) {
                     PageController.onSyncResult(args, (PendingRequest)this.app.connection.removeAttribute(requestId));
                  }
                  break;
               case 50:
                  PushHandler.getInstance().onIncomingPush(record);
                  break;
               // Unknown types are dropped. A wrong payload type throws, and the exception is
               // logged below.
               default:
                  return;
               }
            }
         } catch (Exception e) {
            MORANGE.logMessage("ProcessWeb: " + e);
         }
      }
   }

   static {
      // Settings load once per class. showImages uses the saved value or else the WebImages
      // property, imageQuality starts at index 1, and both menu labels are set to match.
      noPerfMon = MORANGE.instance.getPropertyOrDefault("WebNoPerfMon", "0").equals("1");
      showImages = ConfigStore.loadConfigWithDefault("WEB_SHOW_IMAGES", MORANGE.instance.getPropertyOrDefault("WebImages", "1")).equals("1");
      imageQuality = Byte.parseByte(ConfigStore.loadConfigWithDefault("WEB_IMAGE_QUALITY_IDX", "1"));
      Integer.parseInt(ConfigStore.loadConfigWithDefault("WEB_HISTORY_COUNT", "100"));
      Integer.parseInt(ConfigStore.loadConfigWithDefault("WEB_CACHE_COUNT", "10"));
      alwaysOpenInTab = ConfigStore.loadConfigWithDefault("WEB_ALWAYS_OPEN_IN_TAB", "0").equals("1");
      BrowserPage.updateImagesLabel();
      BrowserPage.updateOpenInTabLabel();
      // Engine 0 is the default until parseSearchEngines reads one.
      defaultSearchEngine = 0;
   }
}
