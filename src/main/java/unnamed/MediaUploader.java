package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The script calls phone.uploadImage and phone.uploadAudio: takes a picture with
 * the camera or records a clip, posts it to the address as a form (web request 2,
 * the reply is shown as a page) and runs the script callback with ints[0] = 0
 * when posted, 1 when the phone cannot take it.
 */
public final class MediaUploader implements CaptureCallback, AudioListener {
	private PageController tab;
	private ScriptRunner runner;
	private int callbackPc;
	private String url;

	private MediaUploader(PageController tab, ScriptRunner runner, int callbackPc, String url) {
		this.tab = tab;
		this.runner = runner;
		this.callbackPc = callbackPc;
		this.url = tab.currentPage.resolveUrl(url);
	}

	public static void uploadImage(PageController tab, ScriptRunner runner, int callbackPc, String url) {
		MediaUploader uploader = new MediaUploader(tab, runner, callbackPc, url);
		if (VideoSnapshot.isSupported() && VideoSnapshot.getCaptureInstance().startVideoCapture(uploader)) {
			return;
		}
		BaseScreen.display.currentScreen.showWithType(Strings.get("Snapshot not permitted by phone"), 1);
		uploader.report(1);
	}

	public static void uploadAudio(PageController tab, ScriptRunner runner, int callbackPc, String url) {
		MediaUploader uploader = new MediaUploader(tab, runner, callbackPc, url);
		if (MediaSupport.isAvailable()) {
			MediaSupport.getPlayerFactory().setObserver(uploader);
			return;
		}
		BaseScreen.display.currentScreen.showWithType(Strings.get("Audio recording not supported by phone."), 1);
		uploader.report(1);
	}

	public final void onPhotoCaptured(byte[] data, Image image) {
		new QuickInputHandler(tab, url).onPhotoCaptured(data, image);
		report(0);
	}

	public final void putBytes(byte[] data, String contentType) {
		new QuickInputHandler(tab, url).putBytes(data, contentType);
		report(0);
	}

	private void report(int status) {
		if (runner == null || callbackPc < 0) {
			return;
		}
		runner.jumpToEnd();
		runner.frame.pc = callbackPc;
		runner.frame.ints[0] = status;
		runner.run();
	}
}
