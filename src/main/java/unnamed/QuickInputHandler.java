/*
 * Takes results from capture and input sources (audio, contact backups, camera pictures, picked
 * files, quick input values) and turns each into a request for the controller. The binary results
 * are each sent as a POST to the stored url on a new page, after the controller's current page is
 * put back on display. A quick input value is instead opened as a url on a separate thread. The
 * progress, event and data callbacks do nothing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class QuickInputHandler
implements DataReceiver, CaptureCallback, AudioListener, DataSink, ValueSink {
	private PageController controller;
	private String url;
	private BrowserPage page;

	public QuickInputHandler(PageController pagecontroller2, String s, BrowserPage browserpage) {
		controller = pagecontroller2;
		url = s;
		page = browserpage;
	}

	public QuickInputHandler(PageController pagecontroller2, String s) {
		this(pagecontroller2, s, null);
	}

	/**
	 * If the controller's current page is not on display, it is shown again before the new request
	 * starts.
	 */
	private void ensureShown() {
		if (!controller.currentPage.isCurrent()) {
			controller.currentPage.showOnDisplay();
		}
	}

	// a recorded audio clip
	public final void putBytes(byte[] data, String bodyName) {
		ensureShown();
		BrowserPage page2 = controller.createPage();
		page2.submitUrl = url;
		page2.submitVerb = "POST";
		page2.formFilter = "";
		// The caller's body name is sent as the body's name, where onData uses a fixed one.
		page2.requestBodyName = bodyName;
		page2.requestBodyBytes = data;
		controller.fetchPage(page2);
	}

	// the contact list of a backup
	public final void onData(byte[] data) {
		ensureShown();
		BrowserPage page2 = controller.createPage();
		page2.submitUrl = url;
		page2.submitVerb = "POST";
		page2.formFilter = "";
		page2.requestBodyName = "application/mocontacts";
		page2.requestBodyBytes = data;
		controller.fetchPage(page2);
	}

	// a camera picture
	public final void onPhotoCaptured(byte[] data, Image image) {
		ensureShown();
		BrowserPage page2 = controller.createPage();
		page2.submitUrl = url;
		page2.submitVerb = "POST";
		page2.formFilter = "";
		page2.requestBody = new SnapshotItem(page2, image);
		page2.requestBody.setLabel("mosnapshot:");
		page2.requestBody.snapshotData = data;
		controller.fetchPage(page2);
	}

	// a file picked on the phone
	public final void logFile(String s, byte[] data) {
		ensureShown();
		BrowserPage page2 = controller.createPage();
		page2.submitUrl = url;
		page2.submitVerb = "POST";
		page2.formFilter = "";
		page2.requestBody = new SnapshotItem(page2, ImageCache.placeholder);
		// The picked file's name follows the "mosnapshot:" prefix, and the placeholder image
		// stands in for a preview.
		page2.requestBody.setLabel(new StringBuffer().append("mosnapshot:").append(s).toString());
		page2.requestBody.snapshotData = data;
		controller.fetchPage(page2);
	}

	public final void onProgress(String s, String s2, int n, long l) {
	}

	public final byte[] fetchData(int n, int n2, Object obj, int[] cArr) {
		return null;
	}

	public final byte storeData(String s, String s2, String s3, int n, int n2, byte[] bs, Object obj) { return (byte) 0;
	}

	public final void onEvent(String s, String s2, byte b) {
	}

	/**
	 * By default the value itself is opened as the url, with no hint. For a widget whose url has a
	 * non-empty url parameter, that parameter is resolved against the page and the url-encoded
	 * value is appended to it.
	 */
	public final void setValue(String s, Object obj) {
		String s2 = s;
		String s3 = "";
		if (obj instanceof Widget) {
			// quick input widgets carry the target url among their tab-separated parameters
			Widget widget = (Widget) obj;
			Hashtable hashtable = new Hashtable();
			// The "quickinput?" prefix is dropped by length before the parameters are parsed.
			TextUtil.parseParams(widget.getUrl().substring("quickinput?".length()), hashtable, "\t");
			String s4;
			if (!TextUtil.isEmpty(s4 = (String) hashtable.get("url"))) {
				String s5 = page.resolveUrl(s4);
				s2 = new StringBuffer().append(s5).append(TextUtil.urlEncode(s)).toString();
				s3 = widget.getHint();
			}
		}
		new Thread(new UrlOpener(controller, s2, s3)).start();
	}
}
