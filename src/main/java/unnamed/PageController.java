/*
 * Handles navigation for one browser tab. A URL becomes one of three things: an immediate action
 * (platform request or mail link), a page read from ResourceCache, or a network request keyed by a
 * fresh id. That request goes out as an HttpRequest on DownloadThread when useDirectLoad is set,
 * otherwise through WebScreen.sendRequest. onDownloadComplete accepts only the reply whose id
 * equals activeRequest; it caches the body, records redirects and expiry in static tables, and
 * pushes the old page on backStack or forwardStack. Which transition it shows depends on whether
 * the id sits in pendingUrl, overlayUrl or loadingKey. Widget URLs are run as line-by-line command
 * lists by processCommands. Refresh and empty-page events come back through onResult to reflow
 * pages, fetch images or reload.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class PageController implements Stateful, ResultListener, Renamable
{
    /**
     * LinkEntry records pushed by pushHistory and popped by goBackInHistory; trimBackStack cuts it
     * back when a URL already in it is loaded again.
     */
    public Stack backStack;

    /**
     * LinkEntry records for pages left with mode 2; goForward pops them, and clearForward empties
     * the stack when a mode-1 reply is shown.
     */
    public Stack forwardStack;

    /**
     * Screen to return to when the overlay closes. The constructor captures it, substituting the
     * WebScreen instance when the current screen is a BrowserPage whose tab keeps no history.
     */
    public BaseScreen currentDisplay;

    /**
     * Holds a request key, not a URL; when that reply arrives, the current page is pushed on
     * backStack and the new page is shown with transition 1.
     */
    public String pendingUrl;

    /**
     * Request key whose reply pushes the current page on forwardStack and is shown with transition
     * 2.
     */
    public String overlayUrl;

    /**
     * Request key of an in-place load, shown with transition 0; onDownloadComplete also uses it to
     * decide whether a page loaded in the background inherits the current selection.
     */
    public String loadingKey;

    /**
     * Page treated as shown by this controller; load paths replace it after they finish, and
     * createPage output is assigned here.
     */
    public BrowserPage currentPage;

    /**
     * Scroll offset saved by saveScrollState and saveScrollPosition; reset to 0 after a cache load
     * has consumed it.
     */
    public int savedPosition;

    /**
     * Selected index saved alongside savedPosition; -1 is the value it is reset to after a cache
     * load.
     */
    public int savedOffset;

    /**
     * Key of the one request in flight. Non-null means isLoading, and only a reply carrying this
     * key is processed by onDownloadComplete.
     */
    public String activeRequest;

    /**
     * Seconds since startLoading, counted by the static timer and capped at 90; finishLoading sets
     * it straight to 90.
     */
    public int timeoutCounter;

    /**
     * When true, loads persist state through Throbber, trim backStack, set cache expiry and may be
     * deferred inside a command batch. When false, the controller is listed in WebScreen pages and
     * finished loads go to HistoryScreen.
     */
    public boolean keepHistory;

    /**
     * Gates only persistState; discardState still removes tasks when this is false.
     */
    public boolean persistEnabled = true;

    /**
     * Selects the DownloadThread path for page loads and form posts; showImage, fetchFile and
     * requestRefresh send nothing while it is set.
     */
    public boolean useDirectLoad;

    /**
     * While true, every request method returns without sending; setPaused also pushes the flag to
     * the panels of the tab strip.
     */
    public boolean paused = false;

    /**
     * Monitor for cancelLoading.
     */
    private Object historyLock;

    /**
     * Monitor that serialises loadPageSync, so two cache loads cannot interleave.
     */
    private Object requestLock;

    /**
     * Monitor for finishLoading, so activeRequest is cleared and the controller deregistered as
     * one step.
     */
    private Object timeoutLock;

    /**
     * Image URLs sent by requestRefresh whose replies have not arrived; it is handed to
     * collectVisibleRects with each new refresh.
     */
    private Vector pendingKeys;

    /**
     * Maps a refresh request key to the URLs it asked for, so onRequestDone can drop exactly those
     * from pendingKeys.
     */
    private Hashtable pendingRequests;

    /**
     * Monitor for contentListener; setContentListener, onContentLoaded and notifyLoadDone all take
     * it.
     */
    private final Object listenerLock = new Object();

    /**
     * When non-null, loaded documents are built with the visible flag set and the listener
     * receives onPageLoaded and onReset.
     */
    public ContentListener contentListener;

    /**
     * When set, createPage returns this same instance instead of building a new BrowserPage.
     */
    public BrowserPage pendingPage;

    /**
     * Passed to WebScreen.sendRequest by page, image, file and refresh requests; sendAction,
     * sendRequest and sendSync always pass false.
     */
    public boolean notifyOnLoad;

    /**
     * Posted by postRefresh and handled in onResult, which reflows the page and may fetch its
     * images.
     */
    private static final EventDispatcher pageRefreshEvent = new EventDispatcher();
    /**
     * Posted by fireRefreshEvent for empty pages; onResult reloads the page unless a load is
     * running.
     */
    private static final EventDispatcher pageEmptyEvent = new EventDispatcher();

    /**
     * Controllers with a request in flight; startLoading adds each once, finishLoading removes it,
     * and the static timer walks this list.
     */
    public static Vector activeControllers = new Vector();

    /**
     * Tab strip dismissed by closeOverlay; while it is non-null, showPage navigates with
     * transition 0.
     */
    public TabStrip overlay;

    /**
     * Written only by setLastRequest.
     */
    private String lastRequest;

    /**
     * True while processCommands runs its lines; requestPage then records the load in the deferred
     * fields instead of sending it.
     */
    private boolean inBatch;
    private String deferredUrl;
    private String deferredReferer;
    private boolean deferredCacheFlag;
    private BrowserPage deferredPage;
    /**
     * Push keys registered by addPushPort; the same vector object is the monitor for cancelPushes
     * and close.
     */
    public Vector pushPorts;
    /**
     * Maps a cached URL to an expiry in epoch seconds, computed as current seconds plus
     * page.priority; loadFromCache treats a smaller value than now as expired.
     */
    public static Hashtable cacheExpiry = new Hashtable();
    /**
     * Maps a request key to the URL requested, so onDownloadComplete can compare it with the base
     * URL the page ended on.
     */
    private static Hashtable pendingUrls = new Hashtable();
    /**
     * Maps a page's final base URL to the URL it was requested and cached under, letting
     * loadFromCache find the body when the final URL is requested.
     */
    private static Hashtable redirects = new Hashtable();
    /**
     * Millisecond time before which showsThrobber returns false. 0 means unset, requestPage arms
     * it 1000 ms ahead only from 0, cache hits push it 5000 ms ahead, and discardState clears it.
     */
    private long blockUntil;
    /**
     * Commands applied to every page createPage builds, set through setCommands.
     */
    public Vector commands;

    public CommandListener commandListener;

    public boolean commandsEnabled;

    public PageController()
    {
        // History keeping defaults to WebScreen.kioskMode.
        this(WebScreen.kioskMode);
    }

    public PageController(boolean keepHistory)
    {
        this.backStack = new Stack();
        this.forwardStack = new Stack();
        this.notifyOnLoad = true;
        this.pushPorts = new Vector();
        this.blockUntil = 0L;
        this.commandsEnabled = false;
        this.historyLock = new Object();
        this.requestLock = new Object();
        this.timeoutLock = new Object();
        this.pendingKeys = new Vector();
        this.pendingRequests = new Hashtable();
        this.inBatch = false;
        this.deferredUrl = null;
        this.deferredReferer = null;
        this.deferredCacheFlag = false;
        this.deferredPage = null;
        // Screen captured before the first page is built; closeOverlay returns here.
        this.currentDisplay = BaseScreen.display.currentScreen;

        if (((currentDisplay instanceof BrowserPage)) && (!((BrowserPage)currentDisplay).tab.keepHistory))
        {
            this.currentDisplay = WebScreen.getInstance();
        }

        // pendingPage and commands are still null here, so createPage builds a fresh page with no
        // commands attached.
        this.currentPage = createPage();
        this.savedPosition = 0;
        // Both saved values start at the same state loadFromCache restores after each load.
        this.savedOffset = -1;
        this.keepHistory = keepHistory;
        this.useDirectLoad = false;
    }

    private void persistState(Stateful stateful)
    {
        // Registers with Throbber only while persistEnabled; callers pair it with discardState.
        if (persistEnabled)
        {
            Throbber.addTask(stateful);
        }
    }

    private void discardState(Stateful stateful)
    {
        // Clearing blockUntil lets the next requestPage arm a fresh 1000 ms delay.
        Throbber.removeTask(stateful);
        blockUntil = 0L;
    }

    public final boolean showsThrobber()
    {
        // True only when the block time has passed, a BrowserPage is on screen, and a transfer
        // path is busy. Example: requestPage at 10000 ms with blockUntil 0 sets 11000, so this
        // stays false until 11001.
        if ((System.currentTimeMillis() > blockUntil) && ((BaseScreen.display.currentScreen instanceof BrowserPage)) && ((useDirectLoad) || (DownloadThread.isBusy()) || (MORANGE.instance.isConnected())))
        {
            return true;
        }

        return false;
    }

    public final void setLastRequest(String url)
    {
        this.lastRequest = url;

        // The base URL is filled only when the page has none, so an existing base is never
        // overwritten.
        if (TextUtil.isEmpty(currentPage.getBaseUrl()))
        {
            currentPage.setBaseUrl(url);
        }
    }

    public final void setPaused(boolean paused)
    {
        this.paused = paused;

        TabStrip tabStrip = currentPage.getTabStrip();

        if (tabStrip != null)
        {
            // Each strip widget is cast to GroupEntry; entries without a panel are skipped.
            for (int i = 0; i < tabStrip.widgets.size(); i++)
            {
                GroupEntry menuEntry = (GroupEntry)tabStrip.widgets.elementAt(i);

                if (menuEntry.panel != null)
                {
                    menuEntry.panel.setPaused(paused);
                }
            }
        }
    }

    public final void setCommands(Vector commands, CommandListener commandListener, boolean commandsEnabled)
    {
        this.commands = commands;
        this.commandListener = commandListener;
        this.commandsEnabled = commandsEnabled;
        // The stored values also reach pages created later, since createPage calls setup with
        // them.
        currentPage.setup(commands, commandListener, commandsEnabled);
    }

    public final void setPendingPage(BrowserPage pendingPage)
    {
        this.pendingPage = pendingPage;

        // Passing null clears the override but leaves currentPage unchanged.
        if (pendingPage != null)
        {
            this.currentPage = pendingPage;
        }
    }

    public final void fireRefreshEvent()
    {
        // Only a page without items posts the empty event; onResult then reloads its base URL
        // unless a request is in flight.
        if (!currentPage.items.isEmpty())
        {
            return;
        }

        pageEmptyEvent.post(this, currentPage);
    }

    public final boolean isLoading()
    {
        if (activeRequest != null)
        {
            return true;
        }

        return false;
    }

    public final BrowserPage createPage()
    {
        // With pendingPage set, each call returns that same page and sets it up again.
        BrowserPage page = (pendingPage == null) ? new BrowserPage(this) : pendingPage;

        page.setup(commands, commandListener, commandsEnabled);

        return page;
    }

    private void cancelPushes()
    {
        // Cancels every registered push but keeps the keys in pushPorts; close removes them
        // afterwards.
        synchronized (pushPorts)
        {
            for (int i = 0; i < pushPorts.size(); i++)
            {
                String key = (String)pushPorts.elementAt(i);

                PushHandler.getInstance().cancelPush(key);
            }
        }
    }

    public final void sendCommand(byte command)
    {
        // After the page handles the command, an emptied page triggers a reload and every push of
        // this tab is cancelled.
        currentPage.navigateWithMode(command);
        fireRefreshEvent();
        cancelPushes();
    }

    public final void goBack()
    {
        // Command byte 1 is handled by navigateWithMode on the current page.
        sendCommand((byte)1);
    }

    public final Image getPageImage()
    {
        // Icon of the current page, so the image changes as pages load.
        return currentPage.getTabIcon();
    }

    // the tab's image in the tab bar
    public final Image getDefaultImage()
    {
        return getPageImage();
    }

    // tabs of the browser carry no badge
    public final Image getImage()
    {
        return null;
    }

    public final void setKeepHistory(boolean keepHistory)
    {
        this.keepHistory = keepHistory;

        // WebScreen pages lists the controllers without history; containment is checked first so a
        // controller is never listed twice.
        Vector vector = WebScreen.getInstance().pages;

        synchronized (vector)
        {
            if ((!keepHistory) && (!vector.contains(this)))
            {
                vector.addElement(this);
            }

            if (keepHistory)
            {
                vector.removeElement(this);
            }
        }
    }

    public final void setContentListener(ContentListener listener)
    {
        // Holding listenerLock keeps the listener from changing while a callback is running.
        synchronized (listenerLock)
        {
            this.contentListener = listener;

            if (listener != null)
            {
                // Pins the current page, so createPage keeps reusing it while the listener is
                // attached; clearing the listener does not unpin it.
                setPendingPage(currentPage);
            }
        }
    }

    private static LinkEntry pushHistory(Stack stack, BrowserPage page, int selectedIndex, int scrollOffset)
    {
        // A page without a base URL is not recorded and null is returned, so the stack may keep
        // its previous size.
        if ((page != null) && (!TextUtil.isEmpty(page.getBaseUrl())))
        {
            // The page's footerText goes into the entry; goBackInHistory and goForward later pass
            // it as the referer.
            LinkEntry entry = new LinkEntry(page.getBaseUrl(), selectedIndex, page.footerText, scrollOffset);

            stack.push(entry);

            return entry;
        }

        return null;
    }

    private static Object popHistory(Stack stack)
    {
        // Stack.pop throws EmptyStackException on an empty stack; goBackInHistory and goForward
        // test for emptiness first.
        return stack.pop();
    }

    public final void saveScrollState()
    {
        BrowserPage currentPage = this.currentPage;

        // Empty pages are left untouched, so the saved values keep what was stored before.
        if ((currentPage != null) && (!currentPage.items.isEmpty()))
        {
            savedPosition = currentPage.scrollOffset;
            savedOffset = currentPage.selectedIndex;
            // The page is reset after its position is taken.
            currentPage.reset();
        }
    }

    public final void cancelLoading()
    {
        // Shares nothing with finishLoading's lock; finishLoading takes timeoutLock inside this
        // one.
        synchronized (historyLock)
        {
            String key;

            if ((key = activeRequest) != null)
            {
                if (useDirectLoad)
                {
                    // Direct loads are cancelled on DownloadThread by their key.
                    DownloadThread.cancel(key);
                }
                else
                {
                    // Relay loads are unregistered here and in WebScreen's reply table so a late
                    // reply has no controller to reach.
                    MORANGE.instance.connection.removeAttribute(key);

                    WebScreen.getInstance().removePageData(key);

                    Vector parameters = new Vector();

                    parameters.addElement(key);

                    loadingKey = null;
                    overlayUrl = null;
                    pendingUrl = null;

                    if (!paused)
                    {
                        WebScreen.getInstance();
                        // Request type 3 carries the cancelled key; it is not sent while paused.
                        WebScreen.sendRequest(null, (byte)3, parameters, null, 0, null, notifyOnLoad);
                    }
                }

                // activeRequest equals key here, so finishLoading clears it, deregisters from the
                // timer and releases the persisted state.
                finishLoading(key);
                pendingUrl = null;
                loadingKey = null;
                overlayUrl = null;
            }
        }
    }

    public final void loadUrl(String target, String url, int mode, String referer)
    {
        // The true flag is inverted by dispatchLoad, so cache handling may start revalidation
        // requests.
        loadInternal(target, url, mode, -1, referer, -1);
    }

    private void showPage(BrowserPage page, int mode)
    {
        if (BaseScreen.display.currentScreen != page)
        {
            // With an overlay open the page is shown without a transition.
            BaseScreen.display.navigateTo(page, (overlay == null) ? mode : 0);
        }
    }

    private void saveHistory(int mode)
    {
        // Mode 2 records the page on forwardStack and mode 1 on backStack; any other mode records
        // nothing.
        if (mode == 2)
        {
            pushHistory(forwardStack, currentPage, currentPage.scrollOffset, currentPage.selectedIndex);
            return;
        }

        if (mode == 1)
        {
            pushHistory(backStack, currentPage, currentPage.scrollOffset, currentPage.selectedIndex);
        }
    }

    public final boolean loadPageSync(BrowserPage page, String target, String url, int mode, int selectedIndex, int scrollOffset, String referer, boolean isBackGoto)
    {
        synchronized (requestLock)
        {
            // requestLock makes a cache read and the currentPage switch it performs atomic against
            // other loadPageSync calls.
            return loadFromCache(page, target, url, mode, selectedIndex, scrollOffset, referer, isBackGoto);
        }
    }

    /**
     * Returns false only when the URL is not cached and target does not name the current page; the
     * caller must then request it. Every other path is handled here, by showing the cached body,
     * by re-requesting, or both.
     */
    private boolean loadFromCache(BrowserPage page, String target, String requestUrl, int mode, int selectedIndex, int scrollOffset, String referer, boolean isBackGoto)
    {
        String url = requestUrl;

        // Example: a page requested as A that ended on base URL B was cached under A with B mapped
        // to A, so a request for B reads A's body.
        if ((!TextUtil.isEmpty(requestUrl)) && (!TextUtil.isEmpty((String)redirects.get(requestUrl))))
        {
            url = (String)redirects.get(requestUrl);
        }

        if ((TextUtil.equalsNonEmpty(requestUrl, page.getBaseUrl())) || (TextUtil.equalsNonEmpty(url, page.getBaseUrl())))
        {
            // The page already shows this URL with content: it is only reflowed, the throbber is
            // held off 5 s, and unless isBackGoto it is re-requested without reload, sending
            // page.payload as cached data.
            if (!page.items.isEmpty())
            {
                MORANGE.logMessage("Already has content. Skipped: " + requestUrl);

                blockUntil = (System.currentTimeMillis() + 5000L);
                postRefresh(page);

                if (!isBackGoto)
                {
                    requestPage(requestUrl, page.payload, page, referer, false);
                }

                return true;
            }
        }

        MORANGE.logMessage("TryToGetFromCache: " + url);

        if ((page == currentPage) || (TextUtil.equalsNonEmpty(currentPage.getTitle2(), target)))
        {
            // Loading into the current page, or into the page the target names, needs no
            // transition.
            mode = 0;
        }

        if (!ResourceCache.isCached(url))
        {
            MORANGE.logMessage("nocache: " + url + " " + target + " " + currentPage.getTitle2());

            // Uncached but aimed at the current page: the page takes target as its name and is
            // requested with reload, so true is still returned.
            if (TextUtil.equalsNonEmpty(currentPage.getTitle2(), target))
            {
                page.name = target;

                if (!isBackGoto)
                {
                    requestPage(requestUrl, null, page, referer, true);
                }

                return true;
            }

            return false;
        }

        if (mode != 0)
        {
            // The new page is shown before its body is parsed; mode 0 pages are shown later if
            // needed.
            showPage(page, mode);
        }

        boolean graceful = true;
        boolean forwardsHistory = true;
        boolean autoReset = false;

        if ((!keepHistory) && (page.isCurrent()))
        {
            // State is persisted while the cache is read only for no-history controllers whose
            // page is on screen; it is discarded right after.
            persistState(this);
        }

        byte[] data = ResourceCache.load(url);

        if (!keepHistory)
        {
            discardState(this);
        }

        if (data == null)
        {
            // The cache said the URL exists but returned nothing, so the page is requested with
            // reload instead.
            if (!isBackGoto)
            {
                requestPage(requestUrl, null, page, referer, true);
            }

            return true;
        }

        Integer expiryTime = (Integer)cacheExpiry.get(url);

        if (expiryTime != null)
        {
            // Expired when the stored seconds are below now in seconds. Example: stored 1060 and
            // now 1061 s means expired. Auto revalidation happens only when the connection's
            // loginState is 1.
            if (expiryTime.intValue() < System.currentTimeMillis() / 1000L)
            {
                autoReset = MORANGE.instance.connection.loginState == 1;
                graceful = false;
            }
        }

        // History is recorded from currentPage before it may be replaced below.
        saveHistory(mode);

        if ((!keepHistory) && (currentPage != page))
        {
            // No-history controllers switch pages now; history controllers switch after onReset
            // further down.
            saveScrollState();
            currentPage = page;
        }

        // loadDocument runs between suspendRepaint(false) and suspendRepaint(true), the same
        // bracket onDownloadComplete uses.
        page.suspendRepaint(false);

        if (data != null)
        {
            try
            {
                // The flag is true when a listener is attached or either page is on screen. Parse
                // exceptions are dropped, leaving the page with whatever loadDocument built.
                page.loadDocument(data, (contentListener != null) || (page.isCurrent()) || (currentPage.isCurrent()));
            }
            catch (Exception e) {}
        }

        if (autoReset)
        {
            postRefresh(page);

            // A fresh page from createPage receives the revalidation; this local shadows the
            // field, which does not change here.
            BrowserPage currentPage = createPage();

            blockUntil = (System.currentTimeMillis() + 5000L);

            if (!isBackGoto)
            {
                // graceful is always false when autoReset is set, so this request keeps the cached
                // copy instead of removing it.
                requestPage(requestUrl, page.payload, currentPage, referer, graceful);
            }

            // Skipping discardState below keeps the state persisted while the revalidation runs.
            forwardsHistory = false;
        }
        else
        {
            postRefresh(page);
        }

        // Both values are handed to the page for it to apply after the reset.
        page.pendingReselect = selectedIndex;
        page.pendingSelect = scrollOffset;
        page.suspendRepaint(true);

        if (keepHistory)
        {
            if ((scrollOffset < 0) && (TextUtil.equalsNonEmpty(currentPage.getTitle2(), target)))
            {
                // No selection was given and the target is the current page, so its current
                // selection carries over.
                page.pendingSelect = currentPage.selectedIndex;
            }

            page.onReset();

            if (currentPage != page)
            {
                saveScrollState();

                if (mode == 0)
                {
                    showPage(page, mode);
                }

                currentPage = page;
            }

            if (forwardsHistory)
            {
                discardState(this);
            }
        }

        BrowserPage.updateTabMenu();

        // The saved position has been used, so it returns to its starting values.
        savedPosition = 0;
        savedOffset = -1;

        if (keepHistory)
        {
            // Loading a URL already in backStack removes that entry and every newer one.
            trimBackStack(requestUrl);
        }

        return true;
    }

    private void loadInternal(String target, String url, int mode, int selectedIndex, String referer, int scrollOffset)
    {
        // The true passed here reaches loadFromCache as false; goBackInHistory passes its own flag
        // instead.
        dispatchLoad(target, url, mode, selectedIndex, referer, scrollOffset, true);
    }

    private synchronized void dispatchLoad(String target, String requestUrl, int mode, int selectedIndex, String referer, int scrollOffset, boolean isBackGoto)
    {
        // Pages with a parent are always loaded without a transition.
        if (currentPage.parent != null)
        {
            mode = 0;
        }

        if (TextUtil.isEmpty(requestUrl))
        {
            return;
        }

        if (TextUtil.startsWithIgnoreCase(requestUrl, "platformRequest://"))
        {
            String url = requestUrl.substring("platformRequest://".length());

            BaseScreen.display.currentScreen.openUrl(url);

            return;
        }

        if (TextUtil.startsWithIgnoreCase(requestUrl, "mailto:"))
        {
            String url = requestUrl.substring("mailto:".length());

            if (!TextUtil.isEmpty(url))
            {
                // Nothing happens when no EmailInterface is registered or the address is empty.
                ContactCallback emailInterface = (ContactCallback)ComponentRegistry.lookup("EmailInterface");

                if (emailInterface != null)
                {
                    emailInterface.onItemReady(url, null, null, null, null, null, true);
                }
            }

            return;
        }

        // Only one request may be in flight, so any running load is cancelled first.
        cancelLoading();

        // Mode 0 reuses the current page and its saved position; other modes load into a new page
        // with the caller's selection.
        BrowserPage targetPage = (mode != 0) ? createPage() : currentPage;

        if (!loadPageSync(targetPage, target, requestUrl, mode, targetPage == currentPage ? savedPosition : selectedIndex, targetPage == currentPage ? savedOffset : scrollOffset, referer, !isBackGoto))
        {
            blockUntil = 0L;

            // Reached only when the URL is not cached; activeRequest is null unless loadFromCache
            // had already sent a request.
            if (activeRequest == null)
            {
                if (keepHistory)
                {
                    // History controllers record history and switch pages before the reply, so the
                    // new page shows while loading.
                    saveHistory(mode);

                    if (currentPage != targetPage)
                    {
                        saveScrollState();

                        currentPage = targetPage;
                    }

                    if (mode != 0)
                    {
                        showPage(targetPage, mode);
                    }
                }

                String requestKey = requestPage(requestUrl, null, targetPage, referer, true);

                // requestPage put the key in loadingKey; no-history controllers move it by mode.
                // Example: mode 1 clears loadingKey and stores the key in pendingUrl, so the reply
                // pushes back history. A null key, from pausing or batching, is stored as null.
                if (!keepHistory)
                {
                    loadingKey = null;

                    if (mode == 1)
                    {
                        pendingUrl = requestKey;
                    }
                    else if (mode == 2)
                    {
                        overlayUrl = requestKey;
                    }
                    else
                    {
                        loadingKey = requestKey;
                    }
                }
            }
        }

        BrowserPage.updateTabMenu();
    }

    public final boolean hasForward()
    {
        if (!forwardStack.isEmpty())
        {
            return true;
        }

        return false;
    }

    private boolean recordsHistory()
    {
        if (!keepHistory)
        {
            // Returns the inverse of keepHistory; onDownloadComplete adds HistoryScreen items only
            // for controllers without history.
            return true;
        }

        return false;
    }

    private void startLoading(String requestKey)
    {
        // Setting activeRequest first makes isLoading true before the repaint shows the throbber
        // state.
        activeRequest = requestKey;

        BaseScreen.repaintDisplay();

        timeoutCounter = 0;

        synchronized (activeControllers)
        {
            // Registration is checked first so the timer ticks each controller once per second.
            if (!activeControllers.contains(this))
            {
                activeControllers.addElement(this);
            }
        }

        if (keepHistory)
        {
            persistState(this);
        }
        else
        {
            // No-history controllers switch to transient banners while loading; finishLoading
            // restores the configured value.
            MORANGE.instance.transientBannerOnly = true;
        }
    }

    private void finishLoading(String requestKey)
    {
        synchronized (timeoutLock)
        {
            boolean shouldNotify = false;

            // A stale or empty key leaves everything unchanged, so a late finish cannot end a
            // newer request.
            if (TextUtil.equalsNonEmpty(requestKey, activeRequest))
            {
                activeRequest = null;
                shouldNotify = true;
            }

            if (shouldNotify)
            {
                // Setting the counter to 90 marks the timeout as reached once the request is over.
                timeoutCounter = 90;

                synchronized (activeControllers)
                {
                    activeControllers.removeElement(this);
                }

                if (keepHistory)
                {
                    discardState(this);
                }
                else
                {
                    // Restored from the TransientBannerOnly property, "1" meaning true and "0" the
                    // default.
                    MORANGE.instance.transientBannerOnly = "1".equals(MORANGE.instance.getPropertyOrDefault("TransientBannerOnly", "0"));
                }
            }
        }
    }

    public final String fetchPage(BrowserPage page)
    {
        if (paused)
        {
            return null;
        }

        // submitMethod is read before the direct path clears it; it decides below which field
        // keeps the key.
        String s = page.submitMethod;
        String requestKey = StreamUtil.nextUniqueId();
        // The reply is parsed into this page, which createPage may make the pinned pendingPage.
        BrowserPage targetPage = createPage();

        startLoading(requestKey);

        if (useDirectLoad)
        {
            String url = page.resolveUrl(page.submitUrl);
            byte[] bytes = null;
            StringBuffer formData = new StringBuffer();

            page.appendFormData(formData);

            // POST sends the form as a UTF-8 body; anything else appends it as a query. Example:
            // submitUrl "/s" with form "q=x" becomes the resolved URL plus "?q=x".
            if ("POST".equals(page.submitVerb))
            {
                bytes = TextUtil.toUtf8Bytes(formData.toString());
            }
            else
            {
                url = url + "?" + formData.toString();
            }

            Hashtable requestProperties = new Hashtable();

            requestProperties.put("Referer", page.getBaseUrl());
            // Images are limited to four fifths of the content width. Example: width 240 gives
            // 192.
            requestProperties.put("MoMaxImageWidth", String.valueOf(4 * ListScreen.getContentWidth() / 5));
            requestProperties.put("MoImageQuality", String.valueOf(WebScreen.imageQualities[WebScreen.imageQuality]));
            requestProperties.put("User-Agent", MORANGE.instance.systemInfo);

            // The submission fields are cleared only on the direct path; the relay path sends the
            // page itself.
            page.submitMethod = null;
            page.submitVerb = null;
            page.submitUrl = null;
            page.activeItem = null;

            HttpRequest task = new HttpRequest(false, this, requestKey, targetPage, url, bytes != null ? "POST" : "GET", requestProperties, bytes, null);

            DownloadThread.enqueue(task);
        }
        else if (!paused)
        {
            Vector parameters = new Vector();

            parameters.addElement(page);
            WebScreen.getInstance().putPageData(requestKey, this);
            WebScreen.getInstance();
            // Request type 2 carries the whole page, and its reply is parsed into targetPage.
            WebScreen.sendRequest(page.getBaseUrl(), (byte)2, parameters, requestKey, 2, targetPage, notifyOnLoad);
        }

        // A history controller whose current page is named by the form's submitMethod loads in
        // place; every other submission pushes back history when it arrives.
        if ((keepHistory) && (TextUtil.equalsNonEmpty(currentPage.getTitle2(), s)))
        {
            loadingKey = requestKey;
        }
        else
        {
            pendingUrl = requestKey;
        }

        return requestKey;
    }

    public final String requestPage(String cacheKey, byte[] cachedData, BrowserPage destinationPage, String referer, boolean forceReload)
    {
        if (paused)
        {
            return null;
        }

        // The base URL is set before any early return, so a deferred page already carries its URL.
        destinationPage.setBaseUrl(cacheKey);

        // While a command batch runs, only the last load is kept and started afterwards
        if ((keepHistory) && (inBatch))
        {
            deferredUrl = cacheKey;
            deferredPage = destinationPage;
            deferredReferer = referer;
            deferredCacheFlag = forceReload;

            return null;
        }

        String requestKey = StreamUtil.nextUniqueId();

        // A forced reload drops the cached copy so a reply stores a fresh body.
        if (forceReload)
        {
            ResourceCache.remove(cacheKey);
        }

        // Only an unset block is armed; a longer block set by a cache hit is kept.
        if (blockUntil == 0L)
        {
            blockUntil = System.currentTimeMillis() + 1000L;
        }

        startLoading(requestKey);

        if (useDirectLoad)
        {
            Hashtable requestProperties = new Hashtable();

            if (!TextUtil.isEmpty(referer))
            {
                requestProperties.put("Referer", referer);
            }

            requestProperties.put("MoMaxImageWidth", String.valueOf(4 * ListScreen.getContentWidth() / 5));
            requestProperties.put("MoImageQuality", String.valueOf(WebScreen.imageQualities[WebScreen.imageQuality]));
            requestProperties.put("User-Agent", MORANGE.instance.systemInfo);

            HttpRequest task = new HttpRequest(false, this, requestKey, destinationPage, cacheKey, "GET", requestProperties, null, null);

            DownloadThread.enqueue(task);
        }
        else if (!paused)
        {
            Vector parameters = new Vector();

            parameters.addElement(cacheKey);
            parameters.addElement(referer);
            // Parameters are URL, referer, reload flag as a byte, layout width as a short, and the
            // cached body, which may be null.
            parameters.addElement(new Byte(forceReload ? (byte)1 : (byte)0));
            // Pages with a parent are laid out for the overlay width.
            parameters.addElement(new Short((short)((destinationPage.parent != null) ? BrowserPage.getOverlayWidth() : ListScreen.getContentWidth())));
            parameters.addElement(cachedData);

            WebScreen.getInstance().putPageData(requestKey, this);
            WebScreen.getInstance();
            WebScreen.sendRequest(cacheKey, (byte)1, parameters, requestKey, forceReload ? 2 : 0, destinationPage, notifyOnLoad);
        }

        // Every request starts as in place; dispatchLoad may move the key to pendingUrl or
        // overlayUrl.
        loadingKey = requestKey;

        // Lets onDownloadComplete learn the requested URL even when the page ends on another base
        // URL.
        pendingUrls.put(requestKey, cacheKey);

        return requestKey;
    }

    private void showImage(String baseUrl, String imageUrl, ImageViewer imageViewer)
    {
        if (paused)
        {
            return;
        }

        if (useDirectLoad)
        {
            return;
        }

        if (TextUtil.isEmpty(imageUrl))
        {
            return;
        }

        String requestKey = StreamUtil.nextUniqueId();

        if (keepHistory)
        {
            // The viewer itself is persisted for history controllers; onImageLoaded discards it.
            persistState(imageViewer);
        }

        Vector parameters = new Vector();

        parameters.addElement(baseUrl);
        parameters.addElement(imageUrl);

        MORANGE.logMessage("FOI: " + imageUrl);

        if (!paused)
        {
            WebScreen.getInstance().putPageData(requestKey, this);
            WebScreen.getInstance();
            // Request type 5 carries the page URL and image URL; the viewer is the reply target
            // handed to onImageLoaded.
            WebScreen.sendRequest(baseUrl, (byte)5, parameters, requestKey, 2, imageViewer, notifyOnLoad);
        }
    }

    private void fetchFile(String baseUrl, String fileUrl, BaseScreen display)
    {
        if (paused)
        {
            return;
        }

        if (useDirectLoad)
        {
            return;
        }

        if (TextUtil.isEmpty(fileUrl))
        {
            return;
        }

        String requestKey = StreamUtil.nextUniqueId();

        if (keepHistory)
        {
            // The controller is persisted for history controllers; onMediaLoaded discards it.
            persistState(this);
        }

        Vector parameters = new Vector();

        parameters.addElement(baseUrl);
        parameters.addElement(fileUrl);

        MORANGE.logMessage("FB: " + fileUrl);

        if (!paused)
        {
            WebScreen.getInstance().putPageData(requestKey, this);
            WebScreen.getInstance();
            // Request type 10 names the file; the reply reaches onMediaLoaded with the given
            // screen.
            WebScreen.sendRequest(fileUrl, (byte)10, parameters, requestKey, 2, display, notifyOnLoad);
        }
    }

    public final void requestRefresh(BrowserPage refreshPage)
    {
        if (paused)
        {
            return;
        }

        if (useDirectLoad)
        {
            return;
        }

        String requestKey = StreamUtil.nextUniqueId();
        Vector parameters = new Vector();

        parameters.addElement(refreshPage.getBaseUrl());
        // Second parameter is 10 for history controllers and 11 otherwise; the image requests
        // follow.
        parameters.addElement(new Byte((keepHistory) ? (byte)10 : (byte)11));

        Vector cacheKeys = new Vector();

        // Fills cacheKeys with ImageRequest objects, taking pendingKeys into account.
        refreshPage.collectVisibleRects(cacheKeys, pendingKeys);

        for (int i = 0; i < cacheKeys.size(); i++)
        {
            parameters.addElement(cacheKeys.elementAt(i));
        }

        // The same vector is stored and then rewritten in place, so the table ends up holding URLs
        // while parameters keeps the ImageRequest objects.
        pendingRequests.put(requestKey, cacheKeys);

        synchronized (pendingKeys)
        {
            for (int i = 0; i < cacheKeys.size(); i++)
            {
                String requestUrl = ((ImageRequest)cacheKeys.elementAt(i)).url;

                pendingKeys.addElement(requestUrl);
                cacheKeys.setElementAt(requestUrl, i);
            }
        }

        // Only the URL and flag are present, so there is nothing to fetch and no request is sent.
        if (parameters.size() == 2)
        {
            return;
        }

        discardState(this);

        MORANGE.logMessage("FIWSF: " + refreshPage.getBaseUrl() + " " + requestKey);

        if (!paused)
        {
            if (refreshPage.needsRepaint())
            {
                // Base URL and image store key are appended as a pair to RecordCodec's shared list
                // under its lock.
                synchronized (RecordCodec.pendingEntries)
                {
                    RecordCodec.pendingEntries.addElement(refreshPage.getBaseUrl());
                    RecordCodec.pendingEntries.addElement(refreshPage.getImageStoreKey());
                }
            }

            WebScreen.getInstance().putPageData(requestKey, this);
            WebScreen.getInstance();
            // Request type 9; its reply is handled by onRequestDone.
            WebScreen.sendRequest(refreshPage.getBaseUrl(), (byte)9, parameters, requestKey, 0, refreshPage, notifyOnLoad);
        }
    }

    private void clearForward()
    {
        forwardStack.removeAllElements();
    }

    public final void postRefresh(BrowserPage refreshPage)
    {
        pageRefreshEvent.post(this, refreshPage);
    }

    private void trimBackStack(String baseUrl)
    {
        if (keepHistory)
        {
            // The probe carries only the URL, so indexOf relies on LinkEntry equality to match
            // entries.
            LinkEntry historyEntry = new LinkEntry(baseUrl, 0, "", -1);

            int historyIndex;

            if ((historyIndex = backStack.indexOf(historyEntry)) >= 0)
            {
                // Removes the match and everything pushed after it. Example: stack A, B, C, D from
                // bottom to top; loading B leaves only A.
                while (historyIndex < backStack.size())
                {
                    backStack.removeElementAt(historyIndex);
                }
            }
        }
    }

    public final void onContentLoaded(BrowserPage page, byte[] data)
    {
        synchronized (listenerLock)
        {
            if (contentListener != null)
            {
                contentListener.onPageLoaded(page, data);
            }
        }
    }

    public final void notifyLoadDone()
    {
        synchronized (listenerLock)
        {
            if (contentListener != null)
            {
                contentListener.onReset();
            }
        }
    }

    public final synchronized void onDownloadComplete(String s, byte[] data, BrowserPage loadingPage)
        throws IOException
    {
        // Replies without a page, or with a key other than activeRequest, are dropped; cancelled
        // and superseded loads end here.
        if ((loadingPage == null) || (!TextUtil.equalsNonEmpty(s, activeRequest)))
        {
            return;
        }

        if ((data == null) || (data.length == 0))
        {
            // An empty body still sets expiry. Example: now 1000 s with priority 60 stores 1060.
            // The load ends with a reflow and a listener call with nulls.
            cacheExpiry.put(loadingPage.getBaseUrl(), new Integer((int)(System.currentTimeMillis() / 1000L + loadingPage.priority)));
            finishLoading(s);
            postRefresh(loadingPage);
            onContentLoaded(null, null);

            return;
        }

        String otherUrl = null;

        if (!TextUtil.isEmpty(s))
        {
            otherUrl = (String)pendingUrls.remove(s);
        }

        boolean updatedHistory = false;

        // A load into another page that was started in place inherits the current selection.
        // Scroll is inherited only when both pages show the same base URL.
        if ((loadingPage != currentPage) && (TextUtil.equalsNonEmpty(loadingKey, s)))
        {
            updatedHistory = true;

            if (TextUtil.equalsNonEmpty(loadingPage.getBaseUrl(), currentPage.getBaseUrl()))
            {
                loadingPage.pendingReselect = currentPage.scrollOffset;
            }

            loadingPage.pendingSelect = currentPage.selectedIndex;
        }
        else
        {
            // Otherwise the current page's position is saved and the page reset before the new
            // body arrives.
            saveScrollState();
        }

        loadingPage.suspendRepaint(false);

        try
        {
            loadingPage.loadDocument(data, (currentPage.isCurrent()) || (loadingPage.isCurrent()) || (contentListener != null));
        }
        catch (OutOfMemoryError e)
        {
            // Out of memory is logged after a collection, and the page is kept with whatever was
            // parsed.
            System.gc();
            MORANGE.logMessage("OnOpenUrl: " + e + " Mem:" + StreamUtil.runtime.freeMemory());
        }

        loadingPage.suspendRepaint(true);

        if (updatedHistory)
        {
            loadingPage.onReset();
        }

        // A redirect page ends the load and runs its base URL as an extended command list, so the
        // body is neither cached nor recorded.
        if ((loadingPage.isRedirect()) && (!TextUtil.isEmpty(loadingPage.getBaseUrl())))
        {
            finishLoading(s);

            WidgetAttributes attributes = new WidgetAttributes();

            attributes.url = loadingPage.getBaseUrl();
            processCommands(loadingPage, attributes, true);

            return;
        }

        if (!loadingPage.isClosable())
        {
            String cacheGroup = "0";
            // The body is cached under the requested URL when it is known, otherwise under the
            // page's base URL.
            String cachedUrl = TextUtil.orDefault(otherUrl, loadingPage.getBaseUrl());

            if ((!TextUtil.isEmpty(otherUrl)) && (!TextUtil.isEmpty(loadingPage.getBaseUrl())))
            {
                // When the request ended on a different base URL, that URL is mapped to the cache
                // key; a matching URL clears any stale mapping.
                if (otherUrl.equals(loadingPage.getBaseUrl()))
                {
                    redirects.remove(loadingPage.getBaseUrl());
                }
                else
                {
                    redirects.put(loadingPage.getBaseUrl(), otherUrl);
                }
            }

            String cacheFile = ResourceCache.store(cacheGroup, cachedUrl, data);

            // Sticky pages are registered with their cache group and recorded in EntryCache as
            // well.
            if (loadingPage.isSticky())
            {
                ResourceCache.registerGroup(cacheGroup, cachedUrl, cacheFile);
                EntryCache.getInstance().putEntry(new CacheEntry(cacheGroup, cachedUrl, cacheFile));
            }

            if (keepHistory)
            {
                cacheExpiry.put(cachedUrl, new Integer((int)(System.currentTimeMillis() / 1000L + loadingPage.priority)));
            }

            // Eviction runs after the store, on group "0" only.
            ResourceCache.evictGroup(cacheGroup);

            MORANGE.logMessage("cached: " + cachedUrl);
        }

        if (recordsHistory())
        {
            HistoryScreen.getInstance().addItem(new HistoryItem(loadingPage.getBaseUrl(), loadingPage.getTitle(), loadingPage.rawBody, loadingPage.icon, System.currentTimeMillis(), true));
        }

        if (currentPage.isCurrent())
        {
            // A back-style load pushes the old page with the position saved at the start of this
            // method, shows the new one and clears forward history.
            if (TextUtil.equalsNonEmpty(pendingUrl, s))
            {
                pushHistory(backStack, currentPage, savedPosition, savedOffset);

                if (currentPage.isCurrent())
                {
                    BaseScreen.display.navigateTo(loadingPage, 1);
                }

                clearForward();
            }
            else if (TextUtil.equalsNonEmpty(overlayUrl, s))
            {
                pushHistory(forwardStack, currentPage, savedPosition, savedOffset);

                if (currentPage.isCurrent())
                {
                    BaseScreen.display.navigateTo(loadingPage, 2);
                }
            }
            else if (TextUtil.equalsNonEmpty(loadingKey, s))
            {
                // An in-place reply is shown without a transition and touches no history.
                BaseScreen.display.navigateTo(loadingPage, 0);
            }
        }

        if (updatedHistory)
        {
            // The previous current page is saved and reset now that the loaded page replaces it.
            saveScrollState();
        }

        if (keepHistory)
        {
            trimBackStack(loadingPage.getBaseUrl());
        }

        // Called before currentPage changes, so the reload that fireRefreshEvent may trigger below
        // is not blocked by isLoading.
        finishLoading(s);

        currentPage = loadingPage;

        if (!keepHistory)
        {
            BrowserPage.updateTabMenu();

            WebScreen.getInstance().refreshOpenTabs();
        }

        if ((currentPage.isCurrent()) && (currentPage.items.isEmpty()))
        {
            MORANGE.logMessage("PL: " + currentPage.getBaseUrl());

            // A page that parsed to nothing while on screen asks for an empty-page reload.
            fireRefreshEvent();
        }

        postRefresh(loadingPage);
    }

    public final void onImageLoaded(Vector downloadResult, ImageViewer imageViewer)
    {
        if (keepHistory)
        {
            // The viewer is released before the checks, so a closed viewer also stops being
            // persisted.
            discardState(imageViewer);
        }

        if ((imageViewer == null) || (!imageViewer.isCurrent()))
        {
            return;
        }

        String imageUrl = (String)downloadResult.elementAt(1);
        String fileName = imageUrl;

        if (!TextUtil.isEmpty(imageUrl))
        {
            // Keeps the text after the last '/'. Example: ".../p/cat.png" gives "cat.png"; a
            // trailing slash keeps the whole URL.
            int slashIndex = imageUrl.lastIndexOf(47);

            if ((slashIndex > 0) && (slashIndex < imageUrl.length() - 1))
            {
                fileName = imageUrl.substring(slashIndex + 1);
            }
        }

        byte[] imageBytes = (byte[])downloadResult.elementAt(2);
        // Element 2 holds the image bytes; the viewer keeps both the name and the bytes.
        Image image = ImageLoader.createImageDefault(imageBytes, 0, imageBytes.length);

        imageViewer.fileName = fileName;
        imageViewer.data = imageBytes;
        imageViewer.setImage(image);
    }

    public final void onMediaLoaded(Vector downloadResult, BaseScreen screen)
    {
        if (keepHistory)
        {
            discardState(this);
        }

        // Screens that are not shown or are marked dirty ignore the reply.
        if ((screen == null) || (!screen.isCurrent()) || (screen.dirty))
        {
            return;
        }

        StatusDisplay component;
        // Screen data holds the attributes stored by downloadContacts, used at the end to load its
        // follow-up URL.
        WidgetAttributes attributes = (WidgetAttributes)(((component = screen.component) == null) ? null : component.data);
        screen.clearTitle();

        String mimeType = (String)downloadResult.elementAt(2);
        byte[] mediaData = (byte[])downloadResult.elementAt(3);

        if (TextUtil.startsWithIgnoreCase(mimeType, "audio"))
        {
            if ((mediaData == null) || (TextUtil.isEmpty(mimeType)))
            {
                screen.showWithType(Strings.get("Invalid audio clip."), 1);
            }
            else
            {
                // Audio bytes are played at the volume level the application has selected.
                MediaSupport.getPlayerFactory().importData(new ByteArrayInputStream(mediaData), mimeType, MORANGE.volumeLevels[MORANGE.instance.volumeIndex]);
            }
        }
        else if (TextUtil.startsWithIgnoreCase(mimeType, "application/mocontacts"))
        {
            if (PimProvider.isPimAvailable())
            {
                screen.showWithoutData(Strings.get("Looking for duplicates") + "...");

                ScreenListener eventListener = (ScreenListener)ComponentRegistry.lookup("ContactInterface");

                ContactResult contactEvent = new ContactResult();

                // Blocks until the existing contacts have been read
                synchronized (contactEvent)
                {
                    eventListener.handleInfo(contactEvent);

                    try
                    {
                        contactEvent.wait();
                    }
                    catch (Exception e) {}
                }

                Hashtable contacts = new Hashtable();

                if (contactEvent.contacts != null)
                {
                    for (int i = 0; i < contactEvent.contacts.size(); i++)
                    {
                        ContactEntry contact = (ContactEntry)contactEvent.contacts.elementAt(i);

                        // Existing contacts are keyed by buildKey, so incoming entries with the
                        // same key count as duplicates.
                        contacts.put(contact.buildKey(), contact);
                    }
                }

                Vector incoming = new Vector();
                ByteArrayInputStream stream = new ByteArrayInputStream(mediaData);

                try
                {
                    // The body starts with a short count followed by that many entries; a parse
                    // error keeps the entries read so far.
                    int count = StreamUtil.readShortFromStream(stream);

                    for (int i = 0; i < count; i++)
                    {
                        incoming.addElement(new ContactEntry(stream));
                    }
                }
                catch (Exception e) {}

                int newCount = incoming.size();

                for (int i = 0; i < incoming.size(); i++)
                {
                    ContactEntry candidate = (ContactEntry)incoming.elementAt(i);

                    if (contacts.containsKey(candidate.buildKey()))
                    {
                        // Duplicates are nulled rather than removed, so indices stay put and
                        // newCount holds the number left.
                        incoming.setElementAt(null, i);

                        newCount--;
                    }
                }

                screen.showWithoutData(Strings.get("Writing to phone") + "...");

                PhoneBookWriter pim = PimProvider.getPimProvider();
                byte result = pim.execute(incoming);

                screen.clearTitle();

                String statusText = PhoneBookWriter.messages[result];

                if (result == 0)
                {
                    // Only result 0 appends the saved count. Example: 5 incoming with 2 duplicates
                    // reports 3.
                    statusText = statusText + "\n" + TextUtil.replaceAll(Strings.get("%COUNT% new contacts saved to the phone."), "%COUNT%", String.valueOf(newCount));
                }

                screen.showWithType(statusText, 1);

                // Polls every 500 ms until the message is dismissed, blocking this thread, then
                // loads the follow-up URL.
                while (screen.component != null)
                {
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch (Exception e)
                    {
                    }
                }

                loadUrl(attributes.title, attributes.url, attributes.attrFlag, currentPage.getBaseUrl());
            }
            else
            {
                // Without PIM support only a message is shown; other MIME types get nothing after
                // the title is cleared.
                BaseScreen.display.currentScreen.showWithType(Strings.get("Writing to contact list is not supported by the phone."), 1);
            }
        }
    }

    public final void onRequestDone(String requestKey, Vector downloadResult, BrowserPage loadingPage)
    {
        if (loadingPage == null)
        {
            return;
        }

        // The first element is removed; applyImages receives the rest.
        downloadResult.removeElementAt(0);

        synchronized (pendingKeys)
        {
            // The URLs of this refresh leave pendingKeys, so a later refresh can ask for them
            // again.
            Vector removedKeys = (Vector)pendingRequests.remove(requestKey);

            if (removedKeys != null)
            {
                for (int i = 0; i < removedKeys.size(); i++)
                {
                    pendingKeys.removeElement(removedKeys.elementAt(i));
                }
            }
        }

        loadingPage.applyImages(downloadResult);
        // After the images are applied, the page script's image handler runs.
        fireImagesLoaded(loadingPage);
    }

    // runs the page script's view.onImagesLoaded handler
    private static void fireImagesLoaded(BrowserPage page)
    {
        ScriptRunner handler;

        if ((handler = page.footerHandler) != null)
        {
            handler.fireImagesLoaded();
        }
    }

    public final void sendAction(LinkItem item)
    {
        String requestKey = StreamUtil.nextUniqueId();
        Vector parameters = new Vector();

        parameters.addElement(item.url);
        parameters.addElement(item.label);

        // Index -2 fires the request with no key or target, so no reply is routed back.
        if (item.index == -2)
        {
            WebScreen.getInstance();
            WebScreen.sendRequest(item.url, (byte)11, parameters, null, 2, null, false);
        }
        else
        {
            WebScreen.getInstance().putPageData(requestKey, this);
            WebScreen.getInstance();
            WebScreen.sendRequest(item.url, (byte)11, parameters, requestKey, 2, item, false);
        }
    }

    public static void onActionResult(Vector downloadResult, LinkItem item)
    {
        if (item.target != null)
        {
            // Element 1 of the reply is passed to the item's target.
            item.target.replyRequest(item, (String)downloadResult.elementAt(1));
        }
    }

    public final void sendRequest(PendingRequest request)
    {
        String requestKey = StreamUtil.nextUniqueId();

        WebScreen.getInstance().putPageData(requestKey, this);
        WebScreen.getInstance();
        // Request type 12; onByteResult stores the status and wakes threads waiting on the
        // request's lock.
        WebScreen.sendRequest(request.url, (byte)12, request.params, requestKey, 2, request, false);
    }

    public static void onByteResult(Vector downloadResult, PendingRequest request)
    {
        synchronized (request.lock)
        {
            // status is written under the lock before notifyAll, so a woken waiter sees it.
            request.status = ((Byte)downloadResult.firstElement()).byteValue();
            request.lock.notifyAll();
        }
    }

    public final void sendSync(PendingRequest request)
    {
        String requestKey = StreamUtil.nextUniqueId();

        WebScreen.getInstance().putPageData(requestKey, this);
        WebScreen.getInstance();
        // Request type 14; onSyncResult fills four fields of the request.
        WebScreen.sendRequest(request.url, (byte)14, request.params, requestKey, 2, request, false);
    }

    public static void onSyncResult(Vector downloadResult, PendingRequest request)
    {
        synchronized (request.lock)
        {
            // Elements are status byte, code, total and data bytes, in that order.
            request.status = ((Byte)downloadResult.elementAt(0)).byteValue();
            request.code = ((Integer)downloadResult.elementAt(1)).intValue();
            request.total = ((Integer)downloadResult.elementAt(2)).intValue();
            request.data = (byte[])downloadResult.elementAt(3);
            request.lock.notifyAll();
        }
    }

    private void closeOverlay()
    {
        // Returns to the screen captured at construction with transition 2.
        BaseScreen.display.navigateTo(currentDisplay, 2);

        BaseScreen screen;
        // When that screen is another tab's page not currently active, its tab gets an empty-page
        // check.
        if (((screen = currentDisplay) instanceof BrowserPage) && (screen != BaseScreen.display.getActiveScreen()) && (((BrowserPage)screen).tab != null))
        {
            ((BrowserPage)screen).tab.fireRefreshEvent();
        }

        if (overlay != null)
        {
            overlay.dismiss();
            overlay = null;
        }
    }

    public final boolean goBackInHistory(boolean fromUser)
    {
        // With no back history the tab is closed and true is returned; the position is saved
        // before the page is reset.
        if (backStack.isEmpty())
        {
            WebScreen.getInstance().suspendRepaint(false);

            savedPosition = currentPage.scrollOffset;
            savedOffset = currentPage.selectedIndex;

            saveScrollState();
            WebScreen.getInstance().closePage(this);
            WebScreen.getInstance().suspendRepaint(true);

            return true;
        }

        LinkEntry entry = (LinkEntry)popHistory(backStack);

        // The entry is for the page already shown, so only its position is restored and false is
        // returned.
        if (TextUtil.equalsNonEmpty(entry.url, currentPage.getBaseUrl()))
        {
            // history entries hold the scroll offset in selectedIndex and the selection in scrollOffset (see pushHistory callers)
            currentPage.setScrollOffset(entry.selectedIndex);
            currentPage.selectIndex(entry.scrollOffset);

            return false;
        }

        // Going back uses mode 2, so the current page is pushed on forwardStack; the entry's
        // footerText is the referer.
        dispatchLoad(null, entry.url, 2, entry.scrollOffset, entry.footerText, entry.selectedIndex, fromUser);

        return true;
    }

    public final void goForward()
    {
        if (forwardStack.isEmpty())
        {
            // With no forward history the display returns to the WebScreen.
            BaseScreen.display.navigateTo(WebScreen.getInstance(), 2);

            savedPosition = currentPage.scrollOffset;
            savedOffset = currentPage.selectedIndex;

            saveScrollState();

            return;
        }

        LinkEntry entry = (LinkEntry)popHistory(forwardStack);

        // Going forward uses mode 1, so the current page is pushed back on backStack.
        loadInternal(null, entry.url, 1, entry.scrollOffset, entry.footerText, entry.selectedIndex);
    }

    public final void saveScrollPosition()
    {
        savedPosition = currentPage.scrollOffset;
        savedOffset = currentPage.selectedIndex;
    }

    public final void removePushPort(String pushPort)
    {
        if (TextUtil.isEmpty(pushPort))
        {
            return;
        }

        // The push is not cancelled here; only its registration goes.
        pushPorts.removeElement(pushPort);
        PushHandler.getInstance().pendingPushes.remove(pushPort);
    }

    public final WebPush addPushPort(String pushPort, String imageUrl)
    {
        if (TextUtil.isEmpty(pushPort))
        {
            return null;
        }

        synchronized (pushPorts)
        {
            // A port is listed once, but each call creates a new WebPush that replaces any earlier
            // one in pendingPushes.
            if (!pushPorts.contains(pushPort))
            {
                pushPorts.addElement(pushPort);
            }
        }

        WebPush push = new WebPush(pushPort, this, imageUrl);

        PushHandler.getInstance().pendingPushes.put(pushPort, push);

        return push;
    }

    public final void close(boolean showPrevious)
    {
        synchronized (pushPorts)
        {
            Hashtable pendingPushes = PushHandler.getInstance().pendingPushes;

            for (int i = 0; i < pushPorts.size(); i++)
            {
                pendingPushes.remove(pushPorts.elementAt(i));
            }

            cancelPushes();
            pushPorts.removeAllElements();
        }

        // The controller stops being persisted before its pages and load are torn down.
        Throbber.removeTask(this);

        saveScrollState();

        WebScreen.getInstance().removePagesFor(this);

        // Any running load is cancelled after the pages are removed from WebScreen.
        cancelLoading();

        backStack.removeAllElements();
        forwardStack.removeAllElements();

        if (showPrevious)
        {
            BaseScreen returnScreen;

            // A page opened from a parent closes that tab and returns to the parent; otherwise an
            // on-screen page closes the overlay.
            if ((returnScreen = currentPage.parent) != null)
            {
                if ((returnScreen instanceof BrowserPage))
                {
                    ((BrowserPage)returnScreen).closeNewTab();
                }

                currentPage.setParent(null);
                BaseScreen.display.navigateTo(returnScreen, 0);
            }
            else if (currentPage.isCurrent())
            {
                closeOverlay();
            }
        }
    }

    private void clearDeferred()
    {
        deferredReferer = null;
        deferredUrl = null;
        deferredCacheFlag = false;
        deferredPage = null;
    }

    public final boolean processCommands(BrowserPage contextPage, WidgetAttributes attributes, boolean extended)
    {
        if (attributes == null)
        {
            return false;
        }

        if (TextUtil.isEmpty(attributes.url))
        {
            return false;
        }

        boolean executed = false;
        // Each line of the URL is one command. Example: "a\r\nb" runs a and then b.
        Tokenizer tokenizer = new Tokenizer(attributes.url, "\r\n");

        // For history controllers requestPage only records loads while inBatch is set; of two URL
        // lines, only the second is sent, after the loop.
        clearDeferred();
        inBatch = true;

        while (tokenizer.hasMoreTokens())
        {
            String command = tokenizer.nextToken();

            if (extended ? handleExtendedAction(contextPage, attributes, command) : handleAction(contextPage, attributes, command))
            {
                executed = true;
            }
        }

        inBatch = false;

        if (!TextUtil.isEmpty(deferredUrl))
        {
            // The deferred page's payload goes along as cached data.
            requestPage(deferredUrl, deferredPage.payload, deferredPage, deferredReferer, deferredCacheFlag);
        }

        return executed;
    }

    private boolean handleUrlLine(WidgetAttributes attributes, String s)
    {
        StringAcceptor handler;

        // Non-HTTP schemes with a registered handler go to that handler, and its result is
        // returned.
        if (((handler = ListScreen.getProtocolHandler(s)) != null) && (!TextUtil.startsWithIgnoreCase(s, "http:")) && (!TextUtil.startsWithIgnoreCase(s, "https:")))
        {
            return ListScreen.dispatchProtocol(s);
        }

        String resolvedUrl = currentPage.resolveUrl(s);

        // No-history controllers configured to open links in tabs open a new tab; otherwise the
        // title is the target, attrFlag the mode and the current URL the referer.
        if ((!keepHistory) && (WebScreen.alwaysOpenInTab))
        {
            WebScreen.getInstance().openUrl(resolvedUrl, false);
        }
        else
        {
            loadUrl(attributes.title, resolvedUrl, attributes.attrFlag, currentPage.getBaseUrl());
        }

        MORANGE.instance.addVisitedUrl(resolvedUrl);
        // Recorded as visited before the current page is marked dirty.
        currentPage.markDirty();

        return true;
    }

    private boolean handleAction(BrowserPage contextPage, WidgetAttributes attributes, String s)
    {
        if (TextUtil.isEmpty(s))
        {
            return false;
        }

        // Commands are matched by suffix, so any prefix before ".back()", ".close()" or
        // ".reload()" is ignored.
        if (TextUtil.endsWithIgnoreCase(s, ".back()"))
        {
            goBackInHistory(true);
        }
        else if (TextUtil.endsWithIgnoreCase(s, ".close()"))
        {
            WebScreen.getInstance().closePage(this);
        }
        else if (TextUtil.endsWithIgnoreCase(s, ".reload()"))
        {
            currentPage.reload(true);
        }
        else if (TextUtil.startsWithIgnoreCase(s, "sleep"))
        {
            // Parameters follow "?" and are separated by tabs. Example: "sleep?ms=500" blocks the
            // calling thread 500 ms; a missing or bad value gives 0.
            if (s.length() > "sleep?".length())
            {
                String cmdParams = s.substring("sleep?".length());

                Hashtable params = new Hashtable();

                TextUtil.parseParams(cmdParams, params, "\t");

                final int delay = TextUtil.parseIntOr((String)params.get("ms"), 10, 0);

                try
                {
                    Thread.sleep(delay);
                }
                catch (Exception e) {}
            }
        }
        else if (TextUtil.startsWithIgnoreCase(s, "showMsgBox"))
        {
            String cmdParams = s.substring("showMsgBox?".length());

            Hashtable params = new Hashtable();

            TextUtil.parseParams(cmdParams, params, "\t");

            final String msgbox_msg = (String)params.get("msg");
            // autoDismiss=1 shows message type 0; any other value shows type 1.
            boolean msgbox_auto = "1".equals((String)params.get("autoDismiss"));

            if (!TextUtil.isEmpty(msgbox_msg))
            {
                BaseScreen.display.currentScreen.showWithType(msgbox_msg, msgbox_auto ? 0 : 1);
            }
        }
        else
        {
            // Any other line is treated as a URL.
            return handleUrlLine(attributes, s);
        }

        return true;
    }

    private boolean handleExtendedAction(BrowserPage contextPage, WidgetAttributes attributes, String s)
    {
        // A hash link is tried in the context page with the position recorded first; on failure
        // the recorded entry is popped again.
        if ((s.indexOf("#") >= 0) && (s.length() > 1))
        {
            pushHistory(backStack, currentPage, currentPage.scrollOffset, currentPage.selectedIndex);

            if (contextPage.handleHashLink(s))
            {
                return true;
            }

            popHistory(backStack);
        }

        if (TextUtil.startsWithIgnoreCase(s, "quickinput"))
        {
            String cmdParams = s.substring("quickinput?".length());

            Hashtable params = new Hashtable();

            TextUtil.parseParams(cmdParams, params, "\t");

            String qi_init = (String)params.get("initialText");
            // maxSize defaults to 4096; unparsable or non-positive values fall back to it.
            int qi_size = 4096;

            try
            {
                String value;
                if (!TextUtil.isEmpty(value = (String)params.get("maxSize")))
                {
                    qi_size = Integer.parseInt(value);
                }
            }
            catch (Exception e) {}

            if (qi_size <= 0)
            {
                qi_size = 4096;
            }

            // Example: maxSize=10 with a 15-character initialText keeps its first 10 characters.
            if (!TextUtil.isEmpty(qi_init) && (qi_init.length() > qi_size))
            {
                qi_init = qi_init.substring(0, qi_size);
            }

            boolean qi_smileys = "1".equals((String)params.get("smileys"));

            TextItem inputField = new TextItem(contextPage, "temp", 0);

            inputField.setUrl(s);
            inputField.setTitle(attributes.title);

            // The editor's callback receives the whole command line and the page, and smileys=1
            // shows the extra commands.
            new EditorTextBox(Strings.get("Please input text"), qi_init, qi_size, 0, inputField).showExtraCommands(qi_smileys).setCallback(new QuickInputHandler(this, s, contextPage));

            return true;
        }
        if (TextUtil.startsWithIgnoreCase(s, "snapshot"))
        {
            String cmdParams = s.substring("snapshot?".length());

            Hashtable params = new Hashtable();

            TextUtil.parseParams(cmdParams, params, "\t");

            final String snapshotUrl = contextPage.resolveUrl((String)params.get("url"));

            if (!TextUtil.isEmpty(snapshotUrl))
            {
                // Capture starts only for a non-empty URL; unsupported phones get a message.
                if (VideoSnapshot.isSupported())
                {
                    VideoSnapshot.getCaptureInstance().startVideoCapture(new QuickInputHandler(this, snapshotUrl));
                }
                else
                {
                    BaseScreen.display.currentScreen.showWithType(Strings.get("Snapshot not permitted by phone"), 1);
                }
            }
        }
        else if (TextUtil.startsWithIgnoreCase(s, "recordAudio"))
        {
            String cmdParams = s.substring("recordAudio?".length());

            Hashtable params = new Hashtable();

            TextUtil.parseParams(cmdParams, params, "\t");

            final String audioUrl = contextPage.resolveUrl((String)params.get("url"));

            if (!TextUtil.isEmpty(audioUrl))
            {
                // The observer receives the recording for the given URL when media support is
                // available.
                if (MediaSupport.isAvailable())
                {
                    MediaSupport.getPlayerFactory().setObserver(new QuickInputHandler(this, audioUrl));
                }
                else
                {
                    BaseScreen.display.currentScreen.showWithType(Strings.get("Audio recording not supported by phone."), 1);
                }
            }
        }
        else if (TextUtil.startsWithIgnoreCase(s, "viewImage"))
        {
            String cmdParams = s.substring("viewImage?".length());

            Hashtable params = new Hashtable();

            TextUtil.parseParams(cmdParams, params, "\t");

            final String imgUrl = (String)params.get("url");
            final ImageViewer imageViewer = new ImageViewer();

            // The viewer shows a placeholder until onImageLoaded sets the image.
            imageViewer.show(Strings.get("View Image"), ImageCache.placeholder);
            showImage(currentPage.getBaseUrl(), contextPage.resolveUrl(imgUrl), imageViewer);
        }
        else if (TextUtil.startsWithIgnoreCase(s, "playAudio"))
        {
            String cmdParams = s.substring("playAudio?".length());

            Hashtable params = new Hashtable();

            TextUtil.parseParams(cmdParams, params, "\t");

            final BaseScreen screen = BaseScreen.display.currentScreen;
            // The file is requested first, then a loading message bound to the connection is
            // shown; onMediaLoaded plays audio MIME types.
            fetchFile(currentPage.getBaseUrl(), contextPage.resolveUrl((String)params.get("url")), screen);
            screen.showWithCallbackOnly(Strings.get("Loading") + "...", MORANGE.instance.connection);
        }
        else if (TextUtil.startsWithIgnoreCase(s, "openUrl"))
        {
            // Prefix matching ignores case, and "OpenUrl?" has the same length as "openUrl?".
            String cmdParams = s.substring("OpenUrl?".length());

            Hashtable params = new Hashtable();

            TextUtil.parseParams(cmdParams, params, "\t");

            String val_url = contextPage.resolveUrl((String)params.get("url"));

            // The page is marked for reload before the URL opens in a new tab.
            contextPage.markReloadPending();
            WebScreen.getInstance().openUrl(val_url, true);
        }
        else if (TextUtil.startsWithIgnoreCase(s, "uploadContacts"))
        {
            String cmdParams = s.substring("uploadContacts?".length());

            Hashtable params = new Hashtable();

            TextUtil.parseParams(cmdParams, params, "\t");

            String val_url = contextPage.resolveUrl((String)params.get("url"));
            // import=1 is passed to the contact interface with the upload callback.
            boolean importContacts = TextUtil.equalsNonEmpty("1", (String)params.get("import"));

            if (!TextUtil.isEmpty(val_url))
            {
                ScreenListener eventListener = (ScreenListener)ComponentRegistry.lookup("ContactInterface");

                QuickInputHandler callback = new QuickInputHandler(this, val_url);

                eventListener.handleEntry(callback, importContacts);
            }
        }
        else if (TextUtil.startsWithIgnoreCase(s, "downloadContacts"))
        {
            String cmdParams = s.substring("downloadContacts?".length());

            Hashtable params = new Hashtable();

            TextUtil.parseParams(cmdParams, params, "\t");

            String val_url = contextPage.resolveUrl((String)params.get("url"));

            // The follow-up URL, mode and title ride on the loading screen as its data;
            // onMediaLoaded loads them after writing contacts.
            WidgetAttributes afterAttributes = new WidgetAttributes();

            afterAttributes.url = contextPage.resolveUrl((String)params.get("urlAfter"));
            afterAttributes.attrFlag = attributes.attrFlag;
            afterAttributes.title = attributes.title;

            if (!TextUtil.isEmpty(val_url))
            {
                final BaseScreen screen = BaseScreen.display.currentScreen;
                screen.showWithCallbackAndData(Strings.get("Loading") + "...", MORANGE.instance.connection, afterAttributes);
                fetchFile(currentPage.getBaseUrl(), val_url, screen);
            }
        }
        else if (TextUtil.startsWithIgnoreCase(s, "sendSMS"))
        {
            SmsAction sender = new SmsAction(this);

            // The whole command line is handed to SmsAction.
            sender.send(s);
        }
        else if (TextUtil.startsWithIgnoreCase(s, "openOverlay"))
        {
            String cmdParams = s.substring("openOverlay?".length());

            Hashtable params = new Hashtable();

            TextUtil.parseParams(cmdParams, params, "\t");

            String val_url = contextPage.resolveUrl((String)params.get("url"));

            // The URL opens in a new tab attached to the context page.
            contextPage.openNewTab(val_url);
        }
        else
        {
            // Any other line falls through to handleAction, so basic commands and URLs work in
            // extended lists too.
            return handleAction(contextPage, attributes, s);
        }

        return true;
    }

    public final void onResult(EventDispatcher event, Object target)
    {
        if (event == pageRefreshEvent)
        {
            BrowserPage refreshPage = (BrowserPage)target;

            // With images shown, or for history controllers, a page that reflowFlow reports false
            // fetches its images, and one reporting true runs its image handler directly.
            if ((WebScreen.showImages) || (keepHistory))
            {
                if (!refreshPage.reflowPage())
                {
                    requestRefresh(refreshPage);
                }
                else
                {
                    fireImagesLoaded(refreshPage);
                }
            }
            else
            {
                // Otherwise the page is only reflowed.
                refreshPage.reflowPage();
            }
        }
        else if (event == pageEmptyEvent)
        {
            BrowserPage emptyPage = (BrowserPage)target;

            // checked under the lock of dispatchLoad: a load started meanwhile (e.g. a push opening its page) wins
            synchronized (this)
            {
                if (!isLoading())
                {
                    // Reloads the emptied page's URL in place with the saved position.
                    loadInternal(null, emptyPage.getBaseUrl(), 0, savedPosition, null, savedOffset);
                }
            }
        }
    }

    static
    {
        // Advances the loading timeout of every active controller once per second, capped at 90
        TimerTask task = new TimerTask()
        {
            public final void run()
            {
                synchronized (PageController.activeControllers)
                {
                    for (int i = 0; i < PageController.activeControllers.size(); i++)
                    {
                        PageController activeController = (PageController)PageController.activeControllers.elementAt(i);

                        activeController.timeoutCounter = Math.min(90, activeController.timeoutCounter + 1);
                    }
                }
            }
        };

        // Scheduled at class initialisation with no delay and a 1000 ms period, so
        // MORANGE.instance and its timer must exist before this class is first used.
        MORANGE.instance.timer.schedule(task, 0L, 1000L);
    }
}
