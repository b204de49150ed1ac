package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash screen. It is shown while the app starts and while a login
 * runs, until the home page or the welcome screen takes its place.
 */
public final class LoginManager extends BaseScreen implements UiCallback {
	private static LoginManager instance;

	// the start-up sequence has finished
	private boolean loaded;
	// false while a login went through but the home page is still awaited
	private boolean active = true;
	// bottom line (the version)
	private String statusText;
	// progress or outcome line
	private String message;

	private LoginManager() {
		setTitleText(null);
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	/** The splash screen if it was made, to compare with the screen on display. */
	public static LoginManager getCurrent() {
		return instance;
	}

	/** Puts the splash on the display (and the app's canvas on the phone's display). */
	public final void show() {
		showOnDisplay();
		repaint();
	}

	public final void setLoaded(boolean loaded) {
		this.loaded = loaded;
		repaint();
	}

	public final void setStatusText(String text) {
		statusText = text;
		repaint();
	}

	/** Shows the splash for a login the user started. */
	public final void prepare() {
		reset();
		message = Strings.get("Logging in") + "...";
		show();
	}

	public final void reset() {
		active = true;
		message = null;
		repaint();
	}

	public final void setActive(boolean active) {
		this.active = active;
		repaint();
	}

	public final void setResult(Object result) {
		message = (result == null) ? null : result.toString();
		repaint();
	}

	/** True while the splash is on display: a login from it goes on to the home screen. */
	public final boolean isLoggedIn() {
		return isCurrent();
	}

	public final void onSelect(String user) {
	}

	public final void onConnected() {
		setResult(null);
	}

	public final void loadFromStore() {
	}

	public final void onDisconnected() {
		reset();
	}

	public final void showSettings() {
	}

	public final boolean handleKeyCode(int keyCode) {
		// keys do nothing on the splash
		return true;
	}

	public final void paintContent(Graphics g) {
		int y = screenHeight / 3;
		Image image = ImageCache.get(MORANGE.instance.fullScreenSplash ? ImageCache.SPLASH : ImageCache.LOGO);
		if (image != null) {
			if (MORANGE.instance.fullScreenSplash) {
				g.drawImage(image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2, 0);
				y = (screenHeight + image.getHeight()) / 2;
			} else {
				g.drawImage(image, (screenWidth - image.getWidth()) / 2, y - image.getHeight(), 0);
			}
		}
		g.setFont(font);
		g.setColor(Colors.defaultText);
		if (!MORANGE.instance.fullScreenSplash) {
			drawCentered(g, Strings.appName, y + lineSpacing);
		}
		String line = message;
		if (!loaded) {
			line = Strings.get("Loading") + "...";
		} else if (!active) {
			line = Strings.get("Please wait") + "...";
		}
		drawCentered(g, line, y + 2 * (fontHeight + lineSpacing));
		drawCentered(g, statusText, screenHeight - fontHeight - lineSpacing);
	}

	private static void drawCentered(Graphics g, String text, int y) {
		if (!TextUtil.isEmpty(text)) {
			g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, y, 0);
		}
	}
}
