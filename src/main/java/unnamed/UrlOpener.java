package unnamed;

/**
 * Loads an address in a tab on its own thread, as the next page of the tab
 * (an address typed by the user, or a quick input result).
 */
public final class UrlOpener implements Runnable {
	private PageController controller;
	private String url;
	private String referer;

	public UrlOpener(PageController controller, String url, String referer) {
		this.controller = controller;
		this.url = url;
		this.referer = referer;
	}

	public final void run() {
		if (controller != null && !TextUtil.isEmpty(url)) {
			controller.loadUrl(null, url, 1, referer);
		}
	}
}
