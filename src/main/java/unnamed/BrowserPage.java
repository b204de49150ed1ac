/*
 * Shows one web page of a browser tab as a list screen, building its items from a binary, possibly
 * gzipped document and later filling in images that arrive by URL. loadDocument unzips the data,
 * and parseDocument reads the header entries into this page, then reads widgets, grouping the
 * items that follow a highlighted list row under that row. Images travel in the other direction:
 * collectVisibleRects and collectMissingImages list unresolved image URLs, and applyImages or
 * reflowPage walk the items and nested row children to attach results. A form submit is a two-step
 * sequence: onItemAction records the target in the submit fields and asks the tab to fetch, then
 * submitForm writes the request and clears that state. The commands and menus are static and
 * shared by every page, so addCommands rebuilds the submenus on each call; the tab list
 * WebScreen.pages is locked by synchronizing on the Vector itself.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BrowserPage extends ListScreen implements ValueSink {
	public static final Command openInTabCommand = new Command(Strings.get("Open in tab"), Command.SCREEN, 0);
	public static final Command refreshCommand = new Command(Strings.get("Refresh"), Command.SCREEN, 1);
	public static final Command stopCommand = new Command(Strings.get("Stop"), Command.SCREEN, 1);
	public static final Command closeCommand = new Command(Strings.get("Close"), Command.SCREEN, 2);
	/**
	 * Priority is one below separatorCommand's, so this command sits next to the separator in
	 * priority order rather than among the page commands.
	 */
	public static final Command homeScreenCommand = new Command(Strings.get("Home screen"), Command.SCREEN, backCommand.getPriority() - 101);
	public static final Command homepageCommand = new Command(Strings.get("Homepage"), Command.SCREEN, 3);
	public static final Command separatorCommand = new Command("-", Command.SCREEN, backCommand.getPriority() - 100);
	/**
	 * The three submenus take separator priority plus 1, 2 and 3, which keeps Share, Tabs and More
	 * in a fixed order after the separator.
	 */
	public static final MenuItem shareMenu = new MenuItem(0, Strings.get("Share"), 1, separatorCommand.getPriority() + 1, null);
	public static final Command copyUrlCommand = new Command(Strings.get("Copy page URL"), Command.SCREEN, 20);
	public static final MenuItem tabsMenu = new MenuItem(0, Strings.get("Tabs"), Command.SCREEN, separatorCommand.getPriority() + 2, null);
	public static final MenuItem moreMenu = new MenuItem(0, Strings.get("More"), Command.SCREEN, separatorCommand.getPriority() + 3, null);
	public static final Command addBookmarkCommand = new Command(Strings.get("Add bookmark"), Command.SCREEN, 0);
	public static final Command goForwardCommand = new Command(Strings.get("Go forward"), Command.SCREEN, 10);
	public static final Command enterAddressCommand = new Command(Strings.get("Enter address"), Command.SCREEN, 20);
	public static final Command fetchImagesCommand = new Command(Strings.get("Fetch images"), "", Command.SCREEN, 30);
	/**
	 * Label starts empty; updateImagesLabel writes it from WebScreen.showImages, and
	 * updateOpenInTabLabel does the same for the next toggle.
	 */
	public static final MenuItem imagesToggle = new MenuItem(0, "", Command.SCREEN, 40, null);
	public static final MenuItem openInTabToggle = new MenuItem(0, "", Command.SCREEN, 41, null);
	/**
	 * Controller that owns this page; when its keepHistory flag is set the page is treated as a
	 * non-tab page (home screen command, no tab bar, no tab menu), otherwise as a browser tab.
	 */
	public PageController tab;
	/**
	 * Created lazily by openNewTab and reused across calls; closeNewTab drops it.
	 */
	public PageController newTab;
	public static boolean showSplash = false;
	/**
	 * Serializes goBack so two back requests cannot move history and reset the page at the same
	 * time.
	 */
	private Object updateLock2 = new Object();
	/**
	 * Set by markReloadPending and cleared only after a root document load; while set, a layout
	 * that ends with no items and no load in progress triggers a refresh.
	 */
	private boolean reloadPending = false;
	// URLs whose images have already been applied to this page
	private Hashtable loadedImages = new Hashtable();
	/**
	 * Shared zero-length result for items that carry no images, so collectRects allocates nothing
	 * for them.
	 */
	private static final ImageRequest[] EMPTY_RECTS = new ImageRequest[0];
	/**
	 * Submit state: onItemAction fills these fields and submitForm consumes and clears them, so
	 * they hold a value only between a submit action and its request.
	 */
	public String submitMethod;
	/**
	 * When set, submitForm writes this item as the request body instead of the form fields, then
	 * drops it.
	 */
	public SnapshotItem requestBody;
	public String requestBodyName;
	/**
	 * Used with requestBodyName when requestBody is null; sent as a "mobinary:" named body and
	 * cleared after one submit.
	 */
	public byte[] requestBodyBytes;
	/**
	 * Substring a widget's title must contain for the widget to count as a form field (see
	 * matchesFormField).
	 */
	public String formFilter;
	public String submitUrl;
	public String submitVerb;
	/**
	 * The Named widget that started the pending submit; other Named widgets are excluded from its
	 * fields.
	 */
	public Widget activeItem;
	/**
	 * Static, so toggling the bar with key '0' affects every page.
	 */
	private static boolean tabBarOn = true;
	private static final String LOADING_TEXT = Strings.get("Loading");
	
	public BrowserPage(PageController tabItem) {
		super("", null, false);
		tab = tabItem;
	}

	/**
	 * True only when a tab is present and its keepHistory flag is off; it reads no load progress,
	 * unlike tab.isLoading().
	 */
	public final boolean isLoading() {
		return tab != null && !tab.keepHistory;
	}

	/**
	 * Rebuilds the Tabs submenu from the open tabs: each entry's priority is the tab's index and
	 * its payload is the controller, which onCustomCommand uses to switch tabs. The pages lock is
	 * taken before the menu lock.
	 */
	public static void updateTabMenu() {
		Vector v = WebScreen.getInstance().pages;
		synchronized (v) {
			synchronized (tabsMenu) {
				tabsMenu.clearSubItems();
				for (int i = 0; i < v.size(); ++i) {
					PageController tab = (PageController) v.elementAt(i);
					String title = tab.currentPage.getTitle();
					tabsMenu.addSubItem(new MenuItem(0, title, 1, i, tab));
				}
			}
		}
	}

	public static void updateImagesLabel() {
		imagesToggle.label = Strings.get("Images") + ": " + Strings.get(WebScreen.showImages ? "On" : "Off");
	}

	/**
	 * Flips the setting and persists it as "1" or "0"; the caller refreshes the label separately.
	 */
	public static void toggleImages() {
		WebScreen.showImages = !WebScreen.showImages;
		ConfigStore.saveConfig("WEB_SHOW_IMAGES", WebScreen.showImages ? "1" : "0");
	}

	public static void updateOpenInTabLabel() {
		openInTabToggle.label = Strings.get("Open in tab") + ": " + Strings.get(WebScreen.alwaysOpenInTab ? "Always" : "Normal");
	}

	public static void toggleOpenInTab() {
		WebScreen.alwaysOpenInTab = !WebScreen.alwaysOpenInTab;
		ConfigStore.saveConfig("WEB_ALWAYS_OPEN_IN_TAB", WebScreen.alwaysOpenInTab ? "1" : "0");
	}

	/**
	 * Falls back through TextUtil.orDefault to the base URL for a tab page, or to a single space
	 * for a non-tab page.
	 */
	public final String getTitle() {
		return TextUtil.orDefault(super.getTitle(), tab != null && !tab.keepHistory ? this.getBaseUrl() : " ");
	}

	/**
	 * Gives the selected item's URL only when it behaves as a link; it returns null when nothing
	 * is selected, for a button, for a snapshot that has a title, or when the URL is empty.
	 */
	private String getLinkUrl() {
		Widget dest;
		if ((dest = this.getSelectedItem()) == null || dest instanceof ButtonWidget || (dest instanceof SnapshotItem && !TextUtil.isEmpty(dest.getTitle())) || TextUtil.isEmpty(dest.getUrl())) {
			return null;
		}
		return dest.getUrl();
	}

	/**
	 * Called to build the menu, so the shared submenus are cleared first, or their entries would
	 * pile up across calls. Tab pages get open-in-tab (when a link is selected), homepage, share,
	 * more, tabs and close; every page gets stop or refresh, chosen by the tab's load state. A
	 * non-tab page gets the home screen command unless WebScreen.noGoHome is set.
	 */
	public void addCommands(Vector cmds) {
		shareMenu.clearSubItems();
		moreMenu.clearSubItems();
		if (tab.hasForward()) {
			moreMenu.addSubItem(goForwardCommand);
		}
		if (!tab.keepHistory) {
			if (!TextUtil.isEmpty(this.getLinkUrl())) {
				addCommandSorted(cmds, openInTabCommand);
			}
			addCommandSorted(cmds, homepageCommand);
			shareMenu.addSubItem(copyUrlCommand);
			if (!TextUtil.isEmpty(this.getBaseUrl())) {
				moreMenu.addSubItem(addBookmarkCommand);
			}
			if (!WebScreen.kioskMode) {
				moreMenu.addSubItem(enterAddressCommand);
			}
			if (!WebScreen.showImages) {
				moreMenu.addSubItem(fetchImagesCommand);
			}
			moreMenu.addSubItem(imagesToggle);
			moreMenu.addSubItem(openInTabToggle);
			addCommandSorted(cmds, shareMenu);
			addCommandSorted(cmds, moreMenu);
		}
		Command cmd;
		if (tab.isLoading()) {
			cmd = stopCommand;
		} else {
			cmd = refreshCommand;
		}
		addCommandSorted(cmds, cmd);
		addCommandSorted(cmds, separatorCommand);
		if (!tab.keepHistory) {
			addCommandSorted(cmds, tabsMenu);
		}
		Command cmd2;
		if (tab.keepHistory) {
			// Returns without a closing command; refresh then serves as the left command (see
			// getLeftCommandLabel).
			if (WebScreen.noGoHome) {
				return;
			}
			cmd2 = homeScreenCommand;
		} else {
			cmd2 = closeCommand;
		}
		addCommandSorted(cmds, cmd2);
	}

	/**
	 * Returns a single space when shown over a parent, "Actions" when inactive with commands
	 * present, the refresh label for a non-tab page with noGoHome, and null otherwise.
	 */
	public final String getLeftCommandLabel() {
		if (this.parent != null) {
			return " ";
		}
		if (!this.isActive && super.commands != null && !super.commands.isEmpty()) {
			return Strings.get("Actions");
		}
		if (tab.keepHistory && WebScreen.noGoHome) {
			return refreshCommand.getLabel();
		}
		return null;
	}

	/**
	 * This check also acts: in the noGoHome case it reloads the page, matching the refresh label
	 * that getLeftCommandLabel shows.
	 */
	public final boolean isPrimaryEnabled() {
		if (this.parent != null) {
			return true;
		}
		if (tab.keepHistory && WebScreen.noGoHome) {
			this.reload(true);
			return true;
		}
		return false;
	}

	/**
	 * The page is reset only when history actually moved and the page belongs to a tab.
	 */
	public void goBack() {
		synchronized (updateLock2) {
			if (tab.goBackInHistory(false) && !tab.keepHistory) {
				reset();
			}
		}
	}

	private void goForward() {
		tab.goForward();
		if (!tab.keepHistory) {
			reset();
		}
	}

	/**
	 * Only the page on screen saves its scroll position and becomes WebScreen's pending page.
	 */
	public final void onEnter() {
		if (!tab.keepHistory && this.isCurrent()) {
			tab.saveScrollPosition();
			WebScreen.getInstance().pendingPage = tab;
		}
	}

	/**
	 * Push port when one is set, otherwise the base URL; reflowPage opens the image record store
	 * under this key.
	 */
	public final String getImageStoreKey() {
		return TextUtil.orDefault(super.pushPort, this.getBaseUrl());
	}

	// page flag 1: the page only redirects, its base URL holds the link lines to follow
	public final boolean isRedirect() {
		return (this.flags & 1) != 0;
	}

	public final void markReloadPending() {
		reloadPending = true;
	}

	/**
	 * An empty, finished layout with reloadPending set fires the tab's refresh event. The tab
	 * strip is returned to state 0, and any push for this page's port is cancelled.
	 */
	public void onLayoutChanged() {
		super.onLayoutChanged();
		if (this.items.isEmpty() && !tab.isLoading() && reloadPending) {
			tab.fireRefreshEvent();
		}
		if (getTabStrip() != null) {
			getTabStrip().setState((byte) 0);
		}
		PushHandler.getInstance().cancelPush(super.pushPort);
	}

	/**
	 * A tab strip is recognized only as the first item; any other position returns null.
	 */
	public final TabStrip getTabStrip() {
		synchronized (this.items) {
			if (this.items.isEmpty()) {
				return null;
			}
			Widget item;
			if (!((item = (Widget) this.items.firstElement()) instanceof TabStrip)) {
				return null;
			}
			return (TabStrip) item;
		}
	}

	/**
	 * Reads the header entries through this page as ValueSink, then re-applies the push port so
	 * the tab re-registers it with the referrer read from the header.
	 */
	private void parseStream(InputStream istm) throws IOException {
		StreamUtil.readEntries(istm, this);
		this.setPushPort(super.pushPort);
	}

	/**
	 * Resets the page, reads the header, and stops there unless forRoot is set. Widgets are then
	 * read until the stream is exhausted or pendingLayout turns false. Uncoloured text (textColor
	 * below 0) takes itemStyle when it has a URL, else itemType; e.g. textColor -1, itemStyle 3
	 * and URL set gives colour 3. A highlighted ListRow opens a group that collects the following
	 * widgets as its extraChildren until a non-highlighted row closes it, and that closing row is
	 * not added. When several scripts appear, only the last one runs.
	 */
	public final synchronized void parseDocument(InputStream istm, boolean forRoot) throws IOException {
		this.pendingLayout = true;
		PageScript script = null;
		this.reset();
		this.parseStream(istm);
		if (!forRoot) {
			return;
		}
		this.pendingLayout = true;
		boolean isMultiline = this.isMultiline();
		boolean textBlock = false;
		// while non-null, items are collected as children of the current list row
		Vector textAcc = null;
		while (istm.available() > 0 && this.pendingLayout) {
			Widget widget;
			if ((widget = Widget.readWidget(this, istm)) == null) {
				// A null widget is skipped, and the loop re-checks the remaining bytes.
				continue;
			}
			if (widget instanceof TabStrip) {
				appendItem(widget);
				continue;
			}
			if (widget instanceof TextItem) {
				TextItem textItem;
				if ((textItem = (TextItem) widget).textColor < 0) {
					TextItem textItem2;
					int textColor2;
					if (this.itemStyle >= 0 && !TextUtil.isEmpty(widget.getUrl())) {
						textItem2 = textItem;
						textColor2 = this.itemStyle;
						textItem2.textColor = textColor2;
					} else if (this.itemType >= 0) {
						textItem2 = textItem;
						textColor2 = this.itemType;
						textItem2.textColor = textColor2;
					}
				}
				// Text on a multiline page, highlighted text, or text inside a wrapping group is
				// split by Smiley.appendSmileyItems, which writes into the open group or the page
				// items.
				if ((isMultiline || textItem.highlighted || (textAcc != null && textBlock)) && !TextUtil.isEmpty(textItem.text)) {
					Smiley.appendSmileyItems(this, (textAcc == null) ? this.items : textAcc, textItem.text, -1, -1, textItem.style, textItem.textColor, textItem.backgroundColor,
							textItem.getUrl(), false, textItem);
				} else if (textAcc == null) {
					appendItem(textItem);
				} else {
					textAcc.addElement(textItem);
				}
			} else if (widget instanceof ListRow) {
				ListRow row;
				if ((row = (ListRow) widget).isHighlighted()) {
					textBlock = row.isWrapping();
					textAcc = new Vector();
					row.extraChildren = textAcc;
					appendItem(row);
				} else if (textAcc != null) {
					textAcc = null;
					textBlock = false;
				} else {
					appendItem(row);
				}
			} else if (textAcc != null) {
				textAcc.addElement(widget);
			} else if (widget instanceof SnapshotItem) {
				appendItem(widget);
				Vector ch;
				if ((ch = ((SnapshotItem) widget).drainChildren()) != null) {
					for (int j = 0; j < ch.size(); ++j) {
						appendItem((SnapshotItem) ch.elementAt(j));
					}
				}
			} else {
				appendItem(widget);
			}
			// Group entries are loaded and also kept in widgets, which reset() empties.
			if (widget instanceof GroupEntry) {
				((GroupEntry) widget).load(false);
				widgets.addElement(widget);
			} else {
				if (widget instanceof PageScript) {
					script = (PageScript) widget;
				}
			}
		}
		if (script != null) {
			// The script runs from its own byte copy; startScript later launches the runner on a
			// thread.
			InputStream bis = new ByteArrayInputStream(script.data);
			keyHandler = new ScriptRunner(this, bis);
			bis.close();
		}
	}

	/**
	 * Null or empty data is ignored. Parsing runs with gzip detection and garbage collection
	 * beforehand; the data reference is passed on to tab.onContentLoaded only when the tab has a
	 * contentListener, otherwise null is passed.
	 */
	public final synchronized void loadDocument(byte[] data, boolean forRoot) throws IOException {
		if (data == null || data.length == 0) {
			return;
		}
		long startTime = System.currentTimeMillis();
		System.gc();
		InputStream bis = StreamUtil.maybeGunzipStream(new ByteArrayInputStream(data));
		this.suspendRepaint(false);
		System.gc();
		this.parseDocument(bis, forRoot);
		bis.close();
		if (tab.contentListener == null) {
			data = null;
		}
		synchronized (this.items) {
			// Style bit 32 goes only on top-level text items; text grouped under rows keeps its
			// style.
			for (int i = 0; i < this.items.size(); ++i) {
				Widget item;
				if ((item = (Widget) this.items.elementAt(i)) instanceof TextItem) {
					((TextItem) item).style |= 32;
				}
			}
		}
		// '#' in the URL: jump to the anchor
		if (TextUtil.nullToEmpty(this.getBaseUrl()).indexOf(35) >= 0) {
			handleHashLink(getBaseUrl());
		}
		MORANGE.logMessage(new StringBuffer().append(System.currentTimeMillis() - startTime).append("ms. ").append(this.items.size()).append(" items: ").append(this.getBaseUrl()).toString());
		tab.onContentLoaded(this, data);
		adjustLock(true, false);
		// requestLayout comes after the items are complete and styled, so the layout sees the
		// final content.
		super.requestLayout();
		// a tabbed page that arrives while shown opens its selected tab, as showing it does
		if (isCurrent() && getTabStrip() != null) {
			getTabStrip().setState((byte) 0);
		}
		// Only a root load ends a pending reload; a header-only load leaves it set.
		if (forRoot) {
			reloadPending = false;
		}
		this.startScript();
	}

	/**
	 * Starts the runner built by the latest parseDocument on a new thread, if that parse found a
	 * script.
	 */
	private void startScript() {
		ScriptRunner h;
		if ((h = keyHandler) != null) {
			new Thread(h).start();
		}
	}

	/**
	 * Requests the same base URL again with the stored payload and footer text.
	 */
	public final void reload(boolean ctxMenu) {
		tab.requestPage(this.getBaseUrl(), super.payload, this, footerText, ctxMenu);
	}

	/**
	 * Returns false only for an unknown command that is not a MenuItem; everything else is handled
	 * and returns true. Refresh reloads only for direct-load or premium pages, and is otherwise
	 * consumed without effect. A menu entry with a PageController payload switches tabs, and one
	 * with a Widget payload is passed to onItemAction.
	 */
	public boolean onCustomCommand(Command command) {
		if (command == refreshCommand) {
			if (tab.useDirectLoad || this.isPremium()) {
				reload(true);
			}
		} else if (command == stopCommand) {
			tab.cancelLoading();
		} else if (command == openInTabCommand) {
			WebScreen.getInstance().openUrl(this.resolveUrl(this.getLinkUrl()), false);
		} else if (command == enterAddressCommand) {
			// The box calls back into setValue, which opens the entered address.
			new EditorTextBox(Strings.get("Please input a URL:"), this.getBaseUrl(), 5000, 0x80004).setCallback(this);
		} else if (command == copyUrlCommand) {
			EditorTextBox.setClipboard(this.getBaseUrl());
		} else if (command == imagesToggle) {
			BrowserPage.toggleImages();
			BrowserPage.updateImagesLabel();
		} else if (command == openInTabToggle) {
			BrowserPage.toggleOpenInTab();
			BrowserPage.updateOpenInTabLabel();
		} else if (command == goForwardCommand) {
			goForward();
		} else if (command == homepageCommand) {
			// The scroll position is saved before leaving, and the page is reset after WebScreen
			// is shown.
			tab.saveScrollPosition();
			BaseScreen.display.navigateTo(WebScreen.getInstance(), 2);
			reset();
		} else if (command == addBookmarkCommand) {
			new BookmarkEditor().edit(new WebBookmark(this.getBaseUrl(), this.getTitle(), super.rawBody, this.icon, System.currentTimeMillis(), false));
		} else if (command == closeCommand || command == homeScreenCommand) {
			WebScreen.getInstance().closePage(tab);
		} else if (command == fetchImagesCommand) {
			tab.requestRefresh(this);
		} else {
			if (!(command instanceof MenuItem)) {
				return false;
			}
			MenuItem menuCmd;
			if ((menuCmd = (MenuItem) command).payload instanceof PageController) {
				WebScreen.getInstance().moveTab(this.tab, (PageController) menuCmd.payload);
			} else if (menuCmd.type == 2 && menuCmd.payload instanceof ButtonWidget) {
				this.onItemAction((ButtonWidget) menuCmd.payload);
			} else if (menuCmd.type == 2 && menuCmd.payload instanceof ListRow) {
				this.onItemAction((ListRow) menuCmd.payload);
			} else if (menuCmd.type == 2 && menuCmd.payload instanceof TextItem) {
				this.onItemAction((TextItem) menuCmd.payload);
			} else {
				if (menuCmd.payload instanceof Widget) {
					this.onItemAction((Widget) menuCmd.payload);
				}
			}
		}
		return true;
	}

	/**
	 * A registered handler takes the item first. A ready Named item records the submit target: its
	 * URL or the base URL, its verb or "GET", its title as the field filter, and itself as
	 * activeItem. The fetch condition reads only the stored fields, so it holds for any item until
	 * submitForm clears activeItem.
	 */
	public boolean onItemAction(Widget item) {
		if (hasHandler(item)) {
			return true;
		}
		if (item instanceof Named && ((Named) item).isReady()) {
			this.submitUrl = TextUtil.orDefault(item.getUrl(), this.getBaseUrl());
			this.submitMethod = item.getHint();
			this.submitVerb = TextUtil.orDefault(((Named) item).getSubmitVerb(), "GET");
			this.formFilter = TextUtil.nullToEmpty(item.getTitle());
			this.activeItem = item;
		}
		if (this.activeItem != null && !TextUtil.isEmpty(this.submitUrl) && !TextUtil.isEmpty(this.submitVerb)) {
			MORANGE.logMessage(new StringBuffer().append(this.submitUrl).append(" ").append(this.submitVerb).toString());
			tab.fetchPage(this);
			return true;
		}
		return super.activateItem(item);
	}

	/**
	 * Any load in progress is cancelled before the link's commands run.
	 */
	public final boolean handleLink(WidgetAttributes evt) {
		tab.cancelLoading();
		return tab.processCommands(this, evt, true);
	}

	/**
	 * Callback from the address box: starts a UrlOpener for the tab with uiKey on its own thread;
	 * value is not read.
	 */
	public void setValue(String uiKey, Object value) {
		new Thread(new UrlOpener(tab, uiKey, null)).start();
	}

	/**
	 * Clears loadedImages, so images are applied again after the next load; a closable page also
	 * drops its base URL from ResourceCache.
	 */
	public void reset() {
		super.reset();
		// the frames of the old content are released by super.reset()
		widgets.removeAllElements();
		loadedImages.clear();
		if (super.isClosable()) {
			ResourceCache.remove(this.getBaseUrl());
		}
	}

	/**
	 * Tries WebImageCache first, then the given bytes, then ResourceCache. It decodes past a
	 * 4-byte header, so a 104-byte buffer decodes bytes 4 to 103. The result is cached only when
	 * image is true. Running out of memory is logged and yields null.
	 */
	public static Image loadImage(String cacheKey, byte[] data, boolean image) {
		try {
			Image result;
			if ((result = WebImageCache.get(cacheKey)) != null) {
				return result;
			}
			byte[] buf = data;
			if (data == null) {
				buf = ResourceCache.load(cacheKey);
			}
			if (buf == null) {
				return null;
			}
			// the first 4 bytes are a header, the image data follows
			Image ic = ImageLoader.createImage(buf, 4, buf.length - 4);
			if (image) {
				WebImageCache.put(cacheKey, ic);
			}
			return ic;
		} catch (OutOfMemoryError e) {
			MORANGE.logMessage(new StringBuffer().append("DI: ").append(e).toString());
			return null;
		}
	}

	/**
	 * Walks (key, value) pairs; an odd trailing element is skipped because the loop stops at size
	 * - 1, so 5 elements handle 2 pairs. A packed Integer 0x00640032 gives width 100 and height
	 * 50. Repaint is suspended for the whole batch, and the tab is told when the batch is applied.
	 */
	public final void applyImages(Vector args) {
		if (args.isEmpty()) {
			return;
		}
		this.suspendRepaint(false);
		// pairs of (url, image | image bytes | packed size)
		for (int i = 0; i < args.size() - 1; i += 2) {
			String key = (String) args.elementAt(i);
			Object value;
			if ((value = args.elementAt(i + 1)) instanceof Image) {
				BrowserPage.applyImage(this, this.items, key, (Image) value);
			} else if (value instanceof byte[]) {
				BrowserPage.applyImage(this, this.items, key, BrowserPage.loadImage(key, (byte[]) value, true));
			} else if (value instanceof Integer) {
				// width in the high 16 bits, height in the low 16 bits
				BrowserPage.applyImageSize(this, this.items, key, ((Integer) value).intValue() >> 16, ((Integer) value).intValue() & 0xFFFF);
			}
		}
		this.suspendRepaint(true);
		tab.notifyLoadDone();
	}

	/**
	 * Matches items by resolved URL: snapshots get bounds of the given size, and rows get a
	 * minimum image size. Groups are walked recursively and their rows then re-measured.
	 * waitForIdle runs inside the items lock before the walk.
	 */
	private static void applyImageSize(BrowserPage page, Vector vecItems, String key, int size, int size2) {
		if (vecItems == null || TextUtil.isEmpty(key)) {
			return;
		}
		synchronized (vecItems) {
			page.waitForIdle();
			for (int i = 0; i < vecItems.size(); ++i) {
				Object item;
				if ((item = vecItems.elementAt(i)) instanceof SnapshotItem) {
					if (key.equals(page.resolveUrl(((SnapshotItem) item).source))) {
						((SnapshotItem) item).setBounds(0, 0, size, size2);
					}
				} else if (item instanceof ListRow) {
					ListRow row = (ListRow) item;
					if (key.equals(page.resolveUrl(row.imageUrl))) {
						row.setMinImageWidth((short) size);
						row.minImageHeight = (short) size2;
					}
					Vector ch;
					if ((ch = row.extraChildren) != null) {
						BrowserPage.applyImageSize(page, ch, key, size, size2);
						row.onSizeChanged();
					}
				}
			}
		}
	}

	/**
	 * Records the key in loadedImages before walking, so later collectRects calls skip the URL.
	 * Rows match both image URLs and snapshots match source and altText; grouped rows are
	 * re-measured, then their children are searched.
	 */
	private static void applyImage(BrowserPage page, Vector vecItems, String key, Image image) {
		if (vecItems == null) {
			return;
		}
		page.loadedImages.put(key, key);
		synchronized (vecItems) {
			page.waitForIdle();
			for (int i = 0; i < vecItems.size(); ++i) {
				Object item;
				if ((item = vecItems.elementAt(i)) instanceof ListRow) {
					ListRow row = (ListRow) item;
					if (TextUtil.equalsNonEmpty(key, page.resolveUrl(row.imageUrl))) {
						row.setImage(image);
					}
					if (TextUtil.equalsNonEmpty(key, page.resolveUrl(row.secondaryImageUrl))) {
						row.secondaryImage = image;
					}
					Vector ch;
					if ((ch = row.extraChildren) != null) {
						row.onSizeChanged();
						BrowserPage.applyImage(page, ch, key, image);
					}
				} else if (item instanceof SnapshotItem) {
					SnapshotItem snapshot = (SnapshotItem) item;
					if (key.equals(page.resolveUrl(snapshot.source))) {
						snapshot.setImage(image);
					}
					if (key.equals(page.resolveUrl(snapshot.altText))) {
						snapshot.overlayImage = image;
					}
				}
			}
		}
	}

	/**
	 * Returns null for a URL already applied, which makes collectRects drop the request.
	 */
	private String urlRoot(String url) {
		if (url == null || loadedImages.containsKey(url)) {
			return null;
		}
		return url;
	}

	/**
	 * Builds two requests for each row or snapshot whose image has not loaded: the main image with
	 * its size, and the secondary image or altText with size 0. A request is kept only with a
	 * non-empty URL that is not already in out and not in exclude. Row groups are searched even
	 * when the row itself is loaded.
	 */
	private static void collectRects(BrowserPage page, Vector vecItems, Vector out, Vector exclude) {
		if (vecItems == null) {
			return;
		}
		synchronized (vecItems) {
			for (int i = 0; i < vecItems.size(); ++i) {
				Widget item = (Widget) vecItems.elementAt(i);
				ImageRequest[] rects = EMPTY_RECTS;
				if (item instanceof ListRow && !((ListRow) item).imageLoaded) {
					ListRow row = (ListRow) item;
					rects = new ImageRequest[]{
							new ImageRequest(page.urlRoot(page.resolveUrl(row.imageUrl)), row.minImageWidth, row.minImageHeight), new ImageRequest(page.urlRoot(page.resolveUrl(row.secondaryImageUrl)), 0, 0),};
				} else if (item instanceof SnapshotItem && !((SnapshotItem) item).dataLoaded) {
					SnapshotItem snapshot = (SnapshotItem) item;
					rects = new ImageRequest[]{
							new ImageRequest(page.urlRoot(page.resolveUrl(snapshot.source)), snapshot.width2, snapshot.height2), new ImageRequest(page.urlRoot(page.resolveUrl(snapshot.altText)), 0, 0),};
				}
				for (int j = 0; j < rects.length; ++j) {
					if (rects[j] != null && !TextUtil.isEmpty(rects[j].url) && !ImageRequest.contains(out, rects[j].url) && !exclude.contains(rects[j].url)) {
						out.addElement(rects[j]);
					}
				}
				if (item instanceof ListRow) {
					BrowserPage.collectRects(page, ((ListRow) item).extraChildren, out, exclude);
				}
			}
		}
	}

	/**
	 * Walks every page item and its row groups, with no check on what is on screen.
	 */
	public final void collectVisibleRects(Vector r, Vector v2) {
		BrowserPage.collectRects(this, this.items, r, v2);
	}

	/**
	 * Fills images with (url, image) pairs from the caches and lists unresolved URLs in sources,
	 * then lets the record store add what it holds. A source counts as found when its URL appears
	 * in images; with 3 sources and 2 found, missing is 1 and the result is false. True only when
	 * something was missing and all of it was found.
	 */
	public final boolean reflowPage() {
		Vector images = new Vector();
		Vector sources = new Vector();
		this.collectMissingImages(this.items, images, sources);
		IndexedRecordStore.open(this.getImageStoreKey()).readRecords(sources, images);
		int missing = sources.size();
		for (int i = 0; i < sources.size(); ++i) {
			if (images.contains(sources.elementAt(i))) {
				--missing;
			}
		}
		this.applyImages(images);
		this.repaintDisplay();
		return sources.size() > 0 && missing == 0;
	}

	/**
	 * A slot needs loading when its image is null or the placeholder. A cache hit appends the URL
	 * and the image to target as a pair; a miss records the URL once in sources. URLs already in
	 * target are not tried again.
	 */
	private void collectMissingImages(Vector vecItems, Vector target, Vector sources) {
		if (vecItems == null) {
			return;
		}
		synchronized (vecItems) {
			for (int i = 0; i < vecItems.size(); ++i) {
				Widget item = (Widget) vecItems.elementAt(i);
				String[] urls = new String[0];
				Image[] images = new Image[0];
				if (item instanceof ListRow) {
					ListRow row = (ListRow) item;
					urls = new String[]{
							this.resolveUrl(row.imageUrl), this.resolveUrl(row.secondaryImageUrl),};
					images = new Image[]{
							row.getImage(), row.getSecondaryImage()};
				} else if (item instanceof SnapshotItem) {
					SnapshotItem snapshot = (SnapshotItem) item;
					urls = new String[]{
							this.resolveUrl(snapshot.source), this.resolveUrl(snapshot.altText),};
					images = new Image[]{
							snapshot.image, snapshot.overlayImage};
				}
				for (int j = 0; j < urls.length; ++j) {
					if ((images[j] == null || images[j] == ImageCache.placeholder) && !TextUtil.isEmpty(urls[j]) && !target.contains(urls[j])) {
						Image img;
						if ((img = BrowserPage.loadImage(urls[j], null, true)) == null) {
							if (!sources.contains(urls[j])) {
								sources.addElement(urls[j]);
							}
							continue;
						}
						target.addElement(urls[j]);
						target.addElement(img);
					}
				}
				if (item instanceof ListRow) {
					this.collectMissingImages(((ListRow) item).extraChildren, target, sources);
				}
			}
		}
	}

	/**
	 * The title must contain formFilter, and an empty filter matches every title. The widget must
	 * also be the active item or not Named, so only the pressed button among several is sent.
	 */
	private boolean matchesFormField(Widget item) {
		return TextUtil.nullToEmpty(item.getTitle()).indexOf(formFilter) >= 0 && (item == activeItem || !(item instanceof Named));
	}

	public final void appendFormData(StringBuffer out) {
		this.appendFields(this.items, out);
	}

	/**
	 * Encodes matching top-level items as label=value joined by '&'. Only this call's trailing '&'
	 * is removed, because start marks the buffer length on entry; e.g. "a=1&b=2&" becomes
	 * "a=1&b=2".
	 */
	private void appendFields(Vector vecItems, StringBuffer out) {
		int start = out.length();
		synchronized (vecItems) {
			for (int i = 0; i < vecItems.size(); ++i) {
				Widget hi;
				if (matchesFormField(hi = (Widget) vecItems.elementAt(i))) {
					TextUtil.urlEncodeTo(hi.getLabel(), "UTF-8", out);
					out.append("=");
					TextUtil.urlEncodeTo(hi.getValue(), "UTF-8", out);
					out.append("&");
				}
			}
			// drop the trailing separator, if a field was appended
			if (out.length() > start) {
				out.deleteCharAt(out.length() - 1);
			}
		}
	}

	/**
	 * Each matching top-level widget writes its own binary form; row groups are not searched.
	 */
	private void writeFields(Vector vecItems, OutputStream ostm) throws IOException {
		synchronized (vecItems) {
			for (int i = 0; i < vecItems.size(); ++i) {
				if (matchesFormField((Widget) vecItems.elementAt(i))) {
					((Widget) vecItems.elementAt(i)).write(ostm);
				}
			}
		}
	}

	/**
	 * Writes the resolved URL with a short length prefix and the verb with a byte length prefix,
	 * then clears the submit fields. Next comes a count byte and that many tagged fields, each a
	 * one-byte tag and a short-length value: the optional subtitle, base URL, 4/5 of content width
	 * (240 gives 192), image quality byte, overlay or content width, system info and view height.
	 */
	public final void submitForm(OutputStream postfix) throws IOException {
		String submission = this.resolveUrl(submitUrl);
		MORANGE.logMessage(new StringBuffer().append("Submit: ").append(submission).toString());
		StreamUtil.writeShortLengthBytes(postfix, TextUtil.toUtf8Bytes(submission));
		StreamUtil.writeByteLengthBytes(postfix, TextUtil.toUtf8Bytes(this.submitVerb));
		submitVerb = submitUrl = submitMethod = null;
		// number of tagged fields that follow
		postfix.write((TextUtil.isEmpty(this.subtitle) ? 0 : 1) + 6);
		if (!TextUtil.isEmpty(this.subtitle)) {
			postfix.write(9);
			StreamUtil.writeShortLengthBytes(postfix, TextUtil.toUtf8Bytes(this.subtitle));
		}
		postfix.write(4);
		StreamUtil.writeShortLengthBytes(postfix, TextUtil.toUtf8Bytes(this.getBaseUrl()));
		postfix.write(80);
		StreamUtil.writeShortLengthBytes(postfix, StreamUtil.toShortBytes((short) (4 * ListScreen.getContentWidth() / 5)));
		postfix.write(81);
		StreamUtil.writeShortLengthBytes(postfix, new byte[]{
				WebScreen.imageQualities[WebScreen.imageQuality]});
		postfix.write(85);
		StreamUtil.writeShortLengthBytes(postfix, StreamUtil.toShortBytes((short) (this.parent != null ? BrowserPage.getOverlayWidth() : ListScreen.getContentWidth())));
		postfix.write(86);
		StreamUtil.writeShortLengthBytes(postfix, TextUtil.toUtf8Bytes(MORANGE.instance.systemInfo));
		postfix.write(87);
		StreamUtil.writeShortLengthBytes(postfix, StreamUtil.toShortBytes((short) ListScreen.getViewHeight()));
		// The body is the request item, else the named bytes, else the form fields; each body
		// source is cleared after one use.
		if (requestBody != null) {
			requestBody.write(postfix);
			requestBody = null;
		} else if (requestBodyBytes != null && !TextUtil.isEmpty(requestBodyName)) {
			StreamUtil.writeShortLengthBytes(postfix, TextUtil.toUtf8Bytes("mobinary:" + requestBodyName));
			StreamUtil.writeBytes(postfix, requestBodyBytes);
			requestBodyBytes = null;
			requestBodyName = null;
		} else {
			this.writeFields(this.items, postfix);
		}
		// Clearing activeItem ends the pending submit, so onItemAction stops fetching until
		// another ready Named item is pressed.
		activeItem = null;
	}

	// the icon of the page in the tab bar
	public final Image getTabIcon() {
		// A missing or placeholder icon falls back to the PAGE image.
		if (icon != null && icon != ImageCache.placeholder) {
			return icon;
		}
		return ImageCache.get(ImageCache.PAGE);
	}

	// the width of a page shown as a dialog over its parent (openOverlay)
	public static int getOverlayWidth() {
		return ListScreen.getDefaultWidth();
	}

	/**
	 * Only tab pages show the bar, and only while the shared tabBarOn flag is set.
	 */
	public final boolean showsTabBar() {
		return !tab.keepHistory && tabBarOn;
	}

	/**
	 * Switches only when the bar is shown and the hit tab differs from this page's tab.
	 */
	private void handlePress(int x, int y) {
		PageController selectedTab = this.findTabAt(null, x, y);
		if (!showsTabBar() || selectedTab == tab || selectedTab == null) {
			return;
		}
		WebScreen.getInstance().moveTab(tab, selectedTab);
	}

	/**
	 * A tab hit is handled first; then the overlay gets the pointer, and the list receives the tap
	 * only when the overlay is absent or declines it.
	 */
	public final void onTap(int x, int y) {
		this.handlePress(x, y);
		TabStrip ov;
		if ((ov = tab.overlay) == null || !ov.handlePointer(x, y)) {
			super.onTap(x, y);
		}
	}

	/**
	 * Dragging over the tab bar also switches tabs.
	 */
	public final void onPointerMovedNoScroll(int x, int y) {
		this.handlePress(x, y);
		super.onPointerMovedNoScroll(x, y);
	}

	public final void onPointerHeld(int x, int y) {
		TabStrip ov;
		if ((ov = tab.overlay) == null || !ov.handlePointer(x, y)) {
			super.onPointerHeld(x, y);
		}
	}

	/**
	 * dir is relative to this tab; e.g. with 3 tabs and this one at index 0, dir -1 gives -1 and
	 * wraps to 2. With one tab or none it returns false.
	 */
	private boolean switchTab(int dir) {
		Vector v = WebScreen.getInstance().pages;
		PageController target;
		synchronized (v) {
			// wrap around at both ends
			if ((dir += v.indexOf(tab)) < 0) {
				dir = v.size() - 1;
			}
			if (dir >= v.size()) {
				dir = 0;
			}
			if (v == null || v.size() <= 1) {
				return false;
			}
			target = (PageController) v.elementAt(dir);
		}
		// moved outside the tabs' lock: the page left waits for its layout, which reads the tabs (getExtraHeight)
		WebScreen.getInstance().moveTab(tab, target);
		return true;
	}

	public final boolean handleKeyCode(int code) {
		// key '0' toggles the tab bar
		if (code == 48 && !tab.keepHistory) {
			tabBarOn = !tabBarOn;
			this.repaintDisplay();
			return true;
		}
		// With the bar shown, action 2 moves to the previous tab and 5 to the next; when the bar
		// is hidden, an overlay gets the action first. Unhandled keys reach the list.
		int act = this.getKeyAction(code);
		if (showsTabBar()) {
			if (act == 2) {
				if (this.switchTab(-1)) {
					return true;
				}
			} else {
				if (act == 5) {
					if (this.switchTab(1)) {
						return true;
					}
				}
			}
		} else {
			if (tab.overlay != null && tab.overlay.handleKey(act)) {
				return true;
			}
		}
		return super.handleKeyCode(code);
	}

	/**
	 * Progress scales tab.timeoutCounter against 90 over half the clip width; counter 45 with clip
	 * 240 gives 45 * 120 / 90 = 60. At 90, the partial bar is tried first, and the progress bar is
	 * drawn only if that returns false.
	 */
	private void paintLoadingBar(Graphics g) {
		int top = this.getItemHeight();
		g.setColor(0xCCCCCC);
		g.drawLine(0, top - 1, this.screenWidth, top - 1);
		boolean draw = tab.timeoutCounter != 90;
		if (!draw) {
			draw = !super.paintPartialBar(g);
		}
		if (draw) {
			int itemWidth = g.getClipWidth() / 2;
			super.paintProgressBar(g, 0, this.screenWidth, tab.timeoutCounter * itemWidth / 90);
		}
		g.setColor(0xFFFFFF);
		String txt = LOADING_TEXT;
		g.setFont(this.font);
		g.drawString(txt, (g.getClipWidth() - this.font.stringWidth(txt)) / 2, top, 0);
	}

	/**
	 * Paint order puts later layers on top: content, loading bar for tabs, splash, the loading
	 * text for an empty non-tab page, the tab bar, then the overlay.
	 */
	public void paintContent(Graphics g) {
		super.paintContent(g);
		if (tab != null && !tab.keepHistory && tab.isLoading()) {
			paintLoadingBar(g);
		}
		if (BrowserPage.showSplash) {
			Image loadImage = ImageCache.get(ImageCache.SPLASH);
			g.drawImage(loadImage, (g.getClipWidth() - loadImage.getWidth()) / 2, (g.getClipHeight() - loadImage.getHeight()) / 2, 0);
		}
		if (tab.keepHistory && this.items.isEmpty() && tab.isLoading()) {
			if (tab.showsThrobber()) {
				g.setFont(ImageCache.smallFont);
				g.setColor(13421772);
				// The text is empty until the tab loads directly or the connection's loginState is
				// non-zero; it sits below the throbber frame when one is shown.
				String text = tab.useDirectLoad || MORANGE.instance.connection.loginState != 0 ? LOADING_TEXT : "";
				g.drawString(text, (this.screenWidth - g.getFont().stringWidth(text)) / 2, (this.screenHeight - this.getItemHeight()) / 2 + (tab.showsThrobber() ? Throbber.getFrameHeight() : 0) + 2, 0);
			}
		}
		if (this.showsTabBar() && this.isCurrent()) {
			this.findTabAt(g, -1, -1);
		}
		TabStrip ov;
		if ((ov = tab.overlay) != null && this.isCurrent()) {
			ov.paint(g);
		}
	}

	public final int getBackgroundColor() {
		// Non-tab pages keep the inherited colour; tab pages use a fixed one.
		if (tab.keepHistory) {
			return super.getBackgroundColor();
		}
		return 16777215;
	}

	/**
	 * True when there are several tabs to switch between on a tab bar, or when an overlay is open.
	 */
	public final boolean canSkip() {
		if (this.showsTabBar() && WebScreen.getInstance().pages.size() > 1 || tab.overlay != null) {
			return true;
		}
		return false;
	}

	/**
	 * Height of the first tab's page image when more than one tab is open, otherwise 0; it takes
	 * the pages lock, which switchTab releases before moving tabs.
	 */
	public final int getExtraHeight() {
		Vector v = WebScreen.getInstance().pages;
		synchronized (v) {
			return v.size() <= 1 ? 0 : ((PageController) v.firstElement()).getPageImage().getHeight();
		}
	}

	// paints the tab bar when g is non-null and returns the tab at (x, y), if any
	private PageController findTabAt(Graphics g, int x, int y) {
		Vector v = WebScreen.getInstance().pages;
		synchronized (v) {
			int i;
			// An index outside the tab list counts as no hit.
			if ((i = ListScreen.paintTabs(v, v.indexOf(tab), g, x, y)) >= 0 && i < v.size()) {
				return (PageController) v.elementAt(i);
			}
			return null;
		}
	}

	/**
	 * Labels match isSelectable's actions: when active, "Apps" for a logged-in user with apps,
	 * else "Hide" or a space. Otherwise the focused command's value, or "Close" over a parent, or
	 * null.
	 */
	public final String getFooterText() {
		if (this.isActive) {
			if (!MORANGE.instance.noApps && MORANGE.instance.connection.loginState == 1) {
				return "Apps";
			}
			if (MORANGE.instance.hideEnabled) {
				return "Hide";
			}
			return " ";
		}
		if (this.focusedCommand != null) {
			return this.focusedCommand.getValue();
		}
		if (this.parent != null) {
			return "Close";
		}
		return null;
	}

	/**
	 * Performs the action that getFooterText labels and returns true when one applies.
	 */
	public final boolean isSelectable() {
		if (this.isActive) {
			if (!MORANGE.instance.noApps && MORANGE.instance.connection.loginState == 1) {
				super.followLink("moapp:mohomepage:ShowApps");
			} else if (MORANGE.instance.hideEnabled) {
				MORANGE.instance.pauseApp();
			}
			return true;
		}
		if (this.focusedCommand != null) {
			this.focusedCommand.registerUrl();
			return true;
		}
		return false;
	}

	/**
	 * Null arguments keep the current commands and listener.
	 */
	public final void setup(Vector cmds, CommandListener l, boolean isActive) {
		this.isActive = isActive;
		if (cmds != null) {
			super.commands = cmds;
		}
		if (l != null) {
			this.setCommandListener(l);
		}
	}

	/**
	 * The old port is captured before the base class replaces it, so the tab can unregister it
	 * (when non-empty) and register the new port with the resolved referrer.
	 */
	public final void setPushPort(String pushPort) {
		PageController tab;
		String pushPort2 = super.pushPort;
		super.setPushPort(pushPort);
		if ((tab = this.tab) != null) {
			if (!TextUtil.isEmpty(pushPort2)) {
				tab.removePushPort(pushPort2);
			}
			tab.addPushPort(pushPort, this.resolveUrl(this.referrer));
		}
	}

	/**
	 * The controller is reused when present; keepHistory makes its page a non-tab page, and the
	 * parent link makes it render as an overlay, which submitForm also reads when choosing the
	 * width.
	 */
	public final void openNewTab(String url) {
		if (newTab == null) {
			newTab = new PageController();
		}
		newTab.setKeepHistory(true);
		newTab.setPendingPage(newTab.currentPage);
		newTab.currentPage.setBaseUrl(url);
		newTab.currentPage.setParent(this);
		newTab.sendCommand((byte) 0);
		this.repaintDisplay();
	}

	public final void closeNewTab() {
		newTab = null;
		this.repaintDisplay();
	}

	/**
	 * Height of the overlay tab's page image while an overlay is open, else 0.
	 */
	public final int getSpacing() {
		TabStrip ov;
		if ((ov = tab.overlay) != null) {
			return ov.getTab().getPageImage().getHeight();
		}
		return 0;
	}

	public boolean canHandleBack() {
		return false;
	}
}
