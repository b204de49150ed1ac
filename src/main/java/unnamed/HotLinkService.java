package unnamed;

/**
 * Loads server pages in the background for screens that show their items
 * (the hot links of the Web screen), and opens server application pages
 * ("moapp:<module>:<command>") as browser pages.
 */
public final class HotLinkService implements StringAcceptor {
	private static HotLinkService instance;

	private HotLinkService() {
		ListScreen.registerProtocol("moapp", this);
	}

	public static synchronized HotLinkService getInstance() {
		if (instance == null) {
			instance = new HotLinkService();
		}
		return instance;
	}

	// a hidden controller that hands each loaded page to the listener
	private static PageController controllerFor(Object handle, ContentListener listener) {
		if (handle instanceof PageController) {
			return (PageController) handle;
		}
		PageController controller = new PageController(true);
		controller.persistEnabled = false;
		controller.notifyOnLoad = false;
		controller.setContentListener(listener);
		return controller;
	}

	/** Loads url from the cache, or from the server when not cached; returns the handle to pass next time. */
	public static Object request(Object handle, String url, ContentListener listener) {
		PageController controller = controllerFor(handle, listener);
		controller.loadUrl(null, url, 0, null);
		return controller;
	}

	/** Asks the server for url (bypassing the cache when refresh); returns the handle to pass next time. */
	public static Object startRequest(Object handle, String url, ContentListener listener, boolean refresh) {
		PageController controller = controllerFor(handle, listener);
		controller.requestPage(url, controller.currentPage.payload, controller.currentPage, null, refresh);
		return controller;
	}

	public final boolean accepts(String url) {
		if (!TextUtil.startsWithIgnoreCase(url, "moapp:") || url.length() <= "moapp:".length()) {
			return false;
		}
		WebScreen.getInstance().open(null, url, true, true);
		return true;
	}
}
