/*
 * Singleton home screen that drives a PageController loading HomeScreen.HOME_URL and receives
 * notifier envelopes from the connection dispatcher. Envelope types 101, 102 and 103 add alert
 * items, remove events by row index and add or replace event rows on the page picked by
 * findAlertPage. Added events are also mirrored in a static notifications list. The selected tab
 * is saved under the "HLFI" config key by flush and read back once after the first page load.
 * showHome and onPageLoaded share the refreshPending flag.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class HomePortal extends ListScreen implements UiCallback, ContentListener, PacketProcessor, CacheListener
{
	/**
	 * Created lazily by the synchronized getInstance, since the constructor is private.
	 */
	private static HomePortal instance;
	
	private Command refreshCommand;
	private Command separatorCommand;
	private Command settingsCommand;
	private Command logoutCommand;
	private Command exitCommand;
	
	public PageController browser;
	
	/**
	 * Set by showHome when the current page has no items; the next onPageLoaded clears it, goes
	 * back and reactivates the login manager.
	 */
	private boolean refreshPending = false;
	/**
	 * Makes restoreSelectedTab apply the saved tab position only on its first call.
	 */
	private boolean stateRestored = false;
	/**
	 * Tab strip of the previously loaded page; its state and position are copied onto the next
	 * page's strip so a reload keeps the selected tab.
	 */
	private TabStrip lastState = null;
	
	/**
	 * Static, so it is shared by every instance; addEvent keeps at most one entry per rowIndex by
	 * removing the old one first.
	 */
	private static Vector notifications = new Vector();
	
	private HomePortal() {
		super(Strings.appName, null, false);
		Image i;
		// The icon is set only when the cache returned a real image rather than the placeholder.
		if (((i = ImageCache.get(ImageCache.HOME)) != null) && (i != ImageCache.placeholder))
			setIcon(i);

		refreshCommand = new Command(Strings.get("Refresh"), Command.SCREEN, 0);
		settingsCommand = new Command(Strings.get("Settings"), Command.SCREEN, 1);
		separatorCommand = new Command("-", Command.SCREEN, 900);
		new Command(Strings.get("Go offline"), Command.SCREEN, 909);
		new Command(Strings.get("Go online"), Command.SCREEN, 909);
		logoutCommand = new Command(Strings.get("Logout"), Command.SCREEN, 910);
		exitCommand = new Command(Strings.get("Exit"), Command.SCREEN, 1000);
		
		HomePageHandler.ensureCreated();
		
		PageController pageController = new PageController();
		browser = pageController;
		pageController.setKeepHistory(true);
		pageController.setContentListener(this);

		// The controller's initial page becomes both the active page and its pending page.
		BrowserPage currentPage = pageController.currentPage;
		Navigator.setActivePage(currentPage);
		pageController.setPendingPage(currentPage);
		
		Vector cmds = new Vector();
		addCommandSorted(cmds, refreshCommand);
		addCommandSorted(cmds, settingsCommand);
		addCommandSorted(cmds, separatorCommand);
		addCommandSorted(cmds, logoutCommand);
		addCommandSorted(cmds, exitCommand);
		browser.setCommands(cmds, this, true);

		// Registering for NotifierEnvelope.TYPE makes the dispatcher call parse and then handle
		// for notifier messages.
		MORANGE.instance.connection.dispatcher.registerProcessor(NotifierEnvelope.TYPE, this);
		MORANGE.instance.addListener((CacheListener) this);
	}

	public static synchronized HomePortal getInstance()
	{
		if (instance == null)
			instance = new HomePortal();
		
		return instance;
	}
	
	public final void commandAction(Command cmd, Displayable d) 
	{		
		// Refresh reuses onConnected, which requests HOME_URL with the busy indicator shown.
		if (cmd == refreshCommand)
			onConnected();
		else if (cmd == settingsCommand)
		{
			// The online settings page is used only when enabled and loginState is 1; otherwise
			// the local SettingsScreen opens.
			if (MORANGE.instance.showOnlineSettings && (MORANGE.instance.connection.loginState == 1))
				super.followLink("moapp:mohomepage:ShowSettings");			
			else
				SettingsScreen.ensureInstance().showOnDisplay();
		}
		else if (cmd == logoutCommand)
			display.currentScreen.showWithListener
			(Strings.get("Confirm to logout?"), 12, logoutCommand, this);
		else if (cmd == exitCommand)
			display.currentScreen.showWithListener
			(Strings.get("Confirm to exit?"), 12, exitCommand, this);
		else if ((cmd instanceof MenuItem) && (((MenuItem) cmd).type == 1 
			|| ((MenuItem) cmd).type == 2))
		{
			// The confirmation dialogs carry the logout or exit command as payload, so the answer
			// is matched by payload here.
			if (((MenuItem) cmd).payload == logoutCommand)
				MORANGE.instance.reloadAll();
			else if (((MenuItem) cmd).payload == exitCommand)
				MORANGE.instance.destroyApp(true);
		}
		else
			// message box buttons of the pages (Upgrade, Cancel of a busy box...)
			super.commandAction(cmd, d);
	}
		
	public final String getTitle2()
	{ return "Home"; }

	public final void showOnDisplay()
	{ showHome(); }
	
	public final void showHome()
	{
		boolean handled;
		// Before the app has loaded and while loginState is 0, the welcome screen is shown instead
		// of the home page.
		if ((handled = !MORANGE.instance.loaded && (MORANGE.instance.connection.loginState == 0)))
			WelcomeScreen.getInstance().showOnDisplay();
		else
			if (((ListScreen) browser.currentPage).items.isEmpty())
					{ LoginManager.getInstance().setActive(false); LoginManager.getInstance().setResult(null); refreshPending = true; }
			else browser.goBack();
	}
	
	// restores the saved tab of the tab strip once
	private void restoreSelectedTab()
	{
		if (!stateRestored)
		{
				TabStrip tabs;
				if ((tabs = browser.currentPage.getTabStrip()) != null)
				{
					// The stored position defaults to "0"; a non-numeric stored value makes
					// Integer.parseInt throw NumberFormatException.
					tabs.setPosition(Integer.parseInt(ConfigStore.loadConfigWithDefault("HLFI", "0")));
					// The entry's state change fires only when the page is showing and the display
					// is ready.
					if (browser.currentPage.isCurrent() && BaseScreen.display.isReady()) 
						tabs.getCurrentEntry().onStateChange((byte) 0);
				}				
				// Set even when the page has no tab strip, so such a page still uses up the
				// one-time restore.
				stateRestored = true;
		}
	}
	
	public final void onPageLoaded(BrowserPage sender, byte[] data) 
	{
		// This is the first load after showHome found an empty page.
		if (refreshPending)
			{ refreshPending = false; browser.goBack(); LoginManager.getInstance().setActive(true); }
		
		TabStrip tabs = sender.getTabStrip();
		// Skipped on the first load, since lastState is still null.
		if ((lastState != null) && (tabs != null))
		{ tabs.copyStateFrom(lastState); tabs.setPosition(lastState.position); }
		lastState = tabs;

		restoreSelectedTab();
	}
	
	public final void onSelect(String href) {}
	
	public final void navigateHome(boolean showBusy)
	{
		browser.setLastRequest(HomeScreen.HOME_URL);
		browser.setPaused(false);
		browser.currentPage.setBaseUrl(HomeScreen.HOME_URL);
		browser.requestPage(HomeScreen.HOME_URL, null, browser.currentPage, null, showBusy);
	} 
	
	public final void onConnected() { navigateHome(true); }
	
	public final void loadFromStore() 
	{ 
		browser.setPaused(true);
		browser.loadUrl(null, HomeScreen.HOME_URL, 0, null); 
		browser.setPaused(false);
	} 
	
	public final void onDisconnected() {}
	public final void showSettings() {}

	public final BrowserPage getHomePage()
	{
		TabStrip e = browser.currentPage.getTabStrip();
		// With tabs, the home page is the page of the currently selected tab's panel.
		return(e != null ? e.getCurrentEntry().panel.currentPage : browser.currentPage);
	}
	
	// first group whose page holds an item with a non-zero count
	private GroupEntry findAlertPage()
	{
		// Returns the first tab whose page holds a Countable with a non-zero count, or null when
		// there is no tab strip or no such item. With tab A at count 0 and tab B at count 3, tab B
		// is returned. Each page's item list is locked while it is scanned.
		TabStrip e;
		if ((e = browser.currentPage.getTabStrip()) == null)
			return null;
		
		Vector rows;
		Widget item;
		for (int i = 0; i < e.widgets.size(); ++i)
		{
			GroupEntry ge; BrowserPage page;
			synchronized((rows = ((ListScreen) (page = (ge = ((GroupEntry) e.widgets.elementAt(i))).panel.currentPage)).items)) 
			{
				for (int j = 0; j < rows.size(); ++j)
					if (((item = (Widget) rows.elementAt(j)) instanceof Countable)
							&& (((Countable) item).getCount() != 0))
						return ge;
			}
		}
		
		return null;
	}
	
	private void handleAlerts(Vector messageAndEvents)
	{
		GroupEntry ge = findAlertPage();
		// Falls back to the browser's own page when no tab has pending counts.
		BrowserPage page = ((ge == null) ? browser : ge.panel).currentPage;
		if (page == null)
			return;
		
		Widget lastItem = null;
		boolean containsCountable = false;
		synchronized(((ListScreen) page).items)
		{
			page.waitForIdle();
			for (int i = 0; i < messageAndEvents.size(); ++i)
			{
				Object o;
				if ((o = messageAndEvents.elementAt(i)) instanceof Countable)
				{
					// The call sits on the left of the OR, so addItemIfNew runs for every
					// Countable even after an earlier one was added.
					containsCountable = page.addItemIfNew((Countable) o) || containsCountable;
				}
				// lastItem ends as the last Widget in the message, whether or not it is Countable.
				if (o instanceof Widget)
					lastItem = (Widget) o;
			}
		}		
		// When nothing new was added, there is no alert icon, no alert and no popup.
		if (!containsCountable)
			return;

		// The alert icon marks the tab only while its page is not showing.
		if ((ge != null) && !page.isCurrent())
			ge.icon = ImageCache.get(ImageCache.ALERT);
		
		MORANGE.instance.alert(1000, MORANGE.bringToForeground, MORANGE.vibrationEnabled,
				MORANGE.flashBacklightEnabled, (MORANGE.audioAlertEnabled ? "/home/alert.amr" : null));
		// The popup appears only when the last widget is a ListRow and the home page is not
		// current; its title falls back to "You have a new event".
		if (lastItem instanceof ListRow && !getHomePage().isCurrent())
			NotificationCenter.getInstance().show(TextUtil.orDefault(((ListRow) lastItem).getTitleText(), Strings.get("You have a new event")), ((ListRow) lastItem).getFullText(), (ListRow) lastItem);
	}
	
	/**
	 * Linear search, under the list's lock, for the first ListRow whose rowIndex matches; returns
	 * null when none does.
	 */
	private static ListRow findEvent(Vector items, int index)
	{
		synchronized(items)
		{
			Widget item;
			for (int i = 0; i < items.size(); ++i)
				if (((item = (Widget) items.elementAt(i)) instanceof ListRow)
						&& ((ListRow) item).rowIndex == index)
					return (ListRow) item;
			
			return null;
		}
	}
	
	public final void removeEvent(int index)
	{
		GroupEntry ge = findAlertPage();
		BrowserPage page = ((ge == null) ? browser : ge.panel).currentPage;
		if (page == null)
			return;

		// The event is removed from both the page and the static notifications list.
		page.removeItem(findEvent(((ListScreen) page).items, index));
		notifications.removeElement(findEvent(notifications, index));
	}
	
	private void removeEvents(Vector incidents)
	{
		GroupEntry ge = findAlertPage();
		BrowserPage page = ((ge == null) ? browser : ge.panel).currentPage;
		if (page == null)
			return;
		
		// The monitor is reentrant, so removeEvent can lock the same item list again inside this
		// block.
		synchronized(((ListScreen) page).items)
		{
			page.waitForIdle();
			page.suspendRepaint(false);
			for (int i = 0; i < incidents.size(); ++i)
				removeEvent(((Integer) incidents.elementAt(i)).intValue());
			page.suspendRepaint(true);			
		}
	}
	
	public final void addEvent(ListRow incident)
	{
		// Rows that are not Countable are ignored.
		if (!(incident instanceof Countable))
			return;
		
		GroupEntry ge = findAlertPage();
		BrowserPage page = ((ge == null) ? browser : ge.panel).currentPage;
		if (page == null)
			return;

		incident.setScreen(page);
		
		ListRow existing;
		synchronized(((ListScreen) page).items)
		{
			// A row with the same rowIndex is replaced in place; otherwise the incident is added.
			if ((existing = findEvent(((ListScreen) page).items, incident.rowIndex)) == null)
				page.addItemIfNew((Countable) incident);
			else
				page.replaceItem(existing, incident);
		}
		
		synchronized(notifications)
		{				
			// The newest incident is appended at the end, after any older entry with its index is
			// removed.
			if ((existing = findEvent(notifications, incident.rowIndex)) != null)
				notifications.removeElement(existing);
			
			notifications.addElement(incident);
		}			
	}
	
	private void addEvents(Vector incidents)
	{
		BrowserPage page = browser.currentPage;
		synchronized(((ListScreen) page).items)		
		{
			page.waitForIdle();
			page.suspendRepaint(false);
			for (int i = 0; i < incidents.size(); ++i)
				addEvent((ListRow) incidents.elementAt(i));
			page.suspendRepaint(true);				
		}
	}
	
	public final EnvelopeBase parse(int type, InputStream input)
	throws IOException
	{
		// Only notifier envelopes are parsed; any other type returns null.
		if (type == NotifierEnvelope.TYPE)
			return new NotifierEnvelope().readFrom(input);
		
		return null;
	}

	public final void handle(String p, EnvelopeBase m) 
	{
		// Stops when handleTransmitResult returns false.
		if (!StreamUtil.handleTransmitResult(m, this))
			return;

		if (m instanceof NotifierEnvelope)
		{
			try
			{
				// Other type values are ignored, and exceptions such as a cast failure on
				// unexpected values are logged.
				switch (((NotifierEnvelope) m).type)
				{
				case 101: handleAlerts(((NotifierEnvelope) m).values);
				break;
				case 102: removeEvents(((NotifierEnvelope) m).values);
				break;
				case 103: addEvents(((NotifierEnvelope) m).values);
				break;
				default: break;
				}
			} catch (Exception e) { MORANGE.logMessage("ProcessNotifier: " + e); }
		}
	}
	
	/**
	 * Saves the tab position under "HLFI", which restoreSelectedTab reads back.
	 */
	public final void flush() 
	{
		TabStrip tabs;
		if ((tabs = browser.currentPage.getTabStrip()) != null)
			ConfigStore.saveConfig("HLFI", String.valueOf(tabs.position));
	}
	
}
