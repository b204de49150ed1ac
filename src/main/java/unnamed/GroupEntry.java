/*
 * Manages a list entry whose linked page is loaded by its own PageController and either shown as a
 * tab or spliced into the parent page's item list. open builds the controller once, and load
 * fetches the URL unless a page is registered for it in the static registry. onPageLoaded replaces
 * the items this entry inserted last time with the response's items, then runs an optional script
 * callback. setUrl keeps the controller's pending page in step with the registry when the URL
 * changes.
 */
package unnamed;

import java.util.Vector;

public final class GroupEntry extends Widget implements Actionable, ContentListener, HiddenWidget, Renamable {

	public String title;
	public String subtitle;
	
	public javax.microedition.lcdui.Image icon;

	/**
	 * Items this entry placed after itself in the parent list; the next response removes them
	 * first.
	 */
	private java.util.Vector insertedItems = new java.util.Vector();
	/**
	 * Shared by all instances: maps a URL to a page that open and load use instead of fetching.
	 */
	private static java.util.Hashtable registry = new java.util.Hashtable();

	private ScriptRunner callback;
	private int index;
	public PageController panel;

	public static void register(String url, BrowserPage page) {
		if (unnamed.TextUtil.isEmpty(url)) return;
		registry.put(url, page);
	}

	private static BrowserPage find(String url) {
		if (url == null) return null;
		return (BrowserPage) registry.get(url);
	}

	public GroupEntry(ListScreen parent) {
		super(parent, 0);
	}

	public final boolean hasUrl() {
		return false;
	}

	public final void setCallback(ScriptRunner callback, int index) {
		this.callback = callback;
		this.index = index;
	}

	public final void ensureAttributes() {
		panel.currentPage.reset();
	}

	public final void onStateChange(byte command) {
		this.icon = null;
		panel.sendCommand(command);
	}

	// with a tab strip (strip) the frame is a tab; without one its items are spliced into the page
	public final void open(TabStrip strip) {
		// Built once; on later loads, load cancels the in-flight request instead.
		if (panel != null) return;
		panel = new PageController();
		panel.setPendingPage(panel.currentPage);
		panel.setContentListener(this);
		panel.setKeepHistory(true);
		
		panel.persistEnabled = false;
		
		panel.notifyOnLoad = false;

		// Only a strip hosted by a BrowserPage makes the frame a tab: persistence is enabled, a
		// NoOpListener replaces this entry as content listener, and pause state and commands come
		// from the host tab.
		if (strip != null && strip.source instanceof BrowserPage) {
			if (!strip.widgets.contains(this)) {
				strip.widgets.addElement(this);
			}
			panel.persistEnabled = true;
			panel.setContentListener(new NoOpListener());
			PageController tab = ((BrowserPage) strip.source).tab;
			panel.setPaused(tab.paused);
			BrowserPage page;
			if ((page = find(getUrl())) != null) {
				panel.setPendingPage(page);
				if (page instanceof Refreshable) {
					((Refreshable) page).setNotification(this);
				}
			} else {
				panel.setPendingPage(panel.currentPage);
			}
			panel.setCommands(tab.commands, tab.commandListener, tab.commandsEnabled);
			panel.overlay = strip;
			panel.currentPage.setTitleText(subtitle);
			panel.setLastRequest(this.getUrl());
		}
	}

	public final void load(boolean refresh) {
		ListScreen parent;
		if ((parent = (ListScreen) screen) != null && parent instanceof BrowserPage) {
			if (panel == null) {
				open(((BrowserPage) parent).getTabStrip());
			} else {
				panel.cancelLoading();
			}
			// A registered page is shown as is, so no request is made.
			if (find(getUrl()) != null) return;
			String url = parent.resolveUrl(getUrl());
			if (refresh) {
				this.panel.requestPage(url, null, this.panel.currentPage, null, true);
			} else {
				this.panel.loadUrl(null, url, 0, null);
			}
		}
	}

	public final void onPageLoaded(BrowserPage response, byte[] unused) {
		if (response == null) return;
		
		ListScreen parent;
		if ((parent = (ListScreen) screen) == null || !(parent instanceof BrowserPage)) return;
		
		BrowserPage page = (BrowserPage) parent;
		Vector items = parent.items;
		Vector returnedItems = response.items;
		int newCount;
		
		synchronized (items) {
			page.waitForIdle();
			page.suspendRepaint(false);
			
			// remove the items inserted after this entry by the previous response
			int offset = items.indexOf(this) + 1;
			// Removes only the run of earlier inserted items directly after this entry, stopping
			// at the first other item; i steps back because the next item shifts into slot i.
			for (int i = (newCount = offset); i < items.size(); i++) {
				if (insertedItems.contains(items.elementAt(i))) {
					Widget item = (Widget) items.elementAt(i);
					page.itemsByKey.remove(unnamed.TextUtil.nullToEmpty(item.name));
					items.removeElementAt(i);
					--i;
				} else {
					break;
				}
			}
			
			if (!returnedItems.isEmpty() && returnedItems.lastElement() instanceof DividerItem) {
				returnedItems.removeElementAt(returnedItems.size() - 1);
			}
			
			// Inserting backwards at one index keeps response order: for a, b, c, inserting c, b,
			// then a at n leaves a, b, c from n.
			for (int i = returnedItems.size() - 1; i >= 0; --i) {
				Widget item = (Widget) returnedItems.elementAt(i);
				item.setScreen(parent);
				items.insertElementAt(item, newCount);
			}
		}
		
		// insertedItems must hold these items for the removal loop on the next load; the response
		// list is then emptied, as the parent now owns the items.
		unnamed.StreamUtil.copyVector(returnedItems, insertedItems);
		
		returnedItems.removeAllElements();
		page.tab.requestRefresh(page);
		page.suspendRepaint(true);
		if (response.keyHandler != null) {
			response.keyHandler.host = page;
		}

		if (callback != null) {
			StateSnapshot frame = callback.frame;
			frame.pc = (index);
			frame.strings[0] = name;
			frame.ints[0] = screen.items.indexOf(this);
			callback.run();
		}
	}

	public final void onReset() {
		if (screen != null) {
			screen.onReset();
		}
	}

	public final Widget newInstance(String url) {
		// The copy takes title and subtitle only, not the URL or controller.
		GroupEntry copy = new GroupEntry(screen);
		copy.title = title;
		copy.subtitle = subtitle;
		return copy;
	}

	public final Widget setUrl(String url) {
		BrowserPage oldPage = find(getUrl());
		BrowserPage newPage = find(url);
		super.setUrl(url);
		if (panel == null) return this;

		// Acts only when the registered page changes: a newly registered page becomes pending with
		// this controller as its tab; moving to an unregistered URL creates a fresh page and loads
		// it against the old page's base URL.
		if (oldPage != newPage) {
			if (oldPage == null) {
				panel.setPendingPage(newPage);
				newPage.tab = panel;
			} else {
				if (newPage == null) {
					panel.setPendingPage(panel.createPage());
					panel.loadUrl(null, url, 1, oldPage.getBaseUrl());
				}
			}
		}
		return this;
	}

	public GroupEntry(ListScreen parent, java.io.InputStream is) throws java.io.IOException {
		this(parent);
		unnamed.StreamUtil.readEntries(is, this);
	}

	public final void applyField(byte key, byte[] value) throws java.io.IOException {
		switch (key) {
		case 1:
			title = unnamed.TextUtil.decodeUtf8(value);
			break;
		case 2:
			subtitle = unnamed.TextUtil.decodeUtf8(value);
			break;
		default: super.applyField(key, value);
		}
	}

	public final javax.microedition.lcdui.Image getDefaultImage() {
		return unnamed.ImageCache.get(unnamed.ImageCache.defaultIconId);
	}

	public final javax.microedition.lcdui.Image getImage() {
		return icon;
	}

}
