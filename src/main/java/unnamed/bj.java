/*
 * Captures a photo with the device camera and shows it for approval. startVideoCapture remembers
 * the current displayable, opens a capture player, and binds its VideoControl in direct-video mode
 * to a full-screen ViewfinderCanvas. That canvas reaches back through the static getVideoControl,
 * releaseCapture and showPreview. showPreview decodes the bytes and builds a preview screen with
 * Use and Discard. commandAction discards the photo or hands both the data and the image to the
 * callback. The resolution comes from RESOLUTIONS, indexed by the CAM_DEFAULT_RESOLUTION setting
 * and cached in resolutionIndex.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// Camera capture through an MMAPI player and its VideoControl.
public final class bj implements CaptureSupport, CommandListener {
	/**
	 * Each row is width then height; row 0 means no explicit size.
	 */
	public static final int[][] RESOLUTIONS = {
		{-1, -1},	// No explicit size
		{120, 160},
		{240, 320},
		{288, 352},
		{480, 640},
		{160, 120},	// 4:3
		{320, 240},	// 4:3
		{352, 288},
		{640, 480}	// 4:3
	};
	/**
	 * -1 means the setting has not been read yet; currentResolution loads it on first use.
	 */
	public static int resolutionIndex = -1;

	private CaptureCallback callback;
	private Command useCommand = new Command(Strings.get("Use photo"), Command.SCREEN, 0);
	private Command discardCommand = new Command(Strings.get("Discard"), Command.BACK, 1);
	public BlankScreen previewForm;
	public Image photo;
	public byte[] photoData;

	private Displayable previousDisplay;
	private VideoControl videoControl;
	private Player player;

	private static String sizeLabel;

	public bj() {
		updateSizeLabel();
	}

	public static void updateSizeLabel() {
		int[] resolution = currentResolution();
		// Example: index 2 gives "240x320", while index 0 gives an empty label.
		sizeLabel = (resolution[0] >= 0 && resolution[1] >= 0)
			? new StringBuffer().append(resolution[0]).append("x")
				.append(resolution[1]).toString()
			: "";
	}

	public static String buildSnapshotLocator(int width, int height) {
		// Example: 320 and 240 give the snapshot encoding followed by "&width=320&height=240". A
		// zero or negative size returns the encoding alone.
		if (width > 0 && height > 0) {
			return new StringBuffer().append(VideoSnapshot.snapshotEncoding)
				.append("&width=").append(width)
				.append("&height=").append(height).toString();
		}

		return VideoSnapshot.snapshotEncoding;
	}

	public static Player createPlayer(String params) {
		Player player = null;

		// First try standard image capture URL.
		try {
			String locator = new StringBuffer().append("capture://image")
				.append(TextUtil.isEmpty(params) ? "" : new StringBuffer().append("?").append(params).toString())
				.toString();

			player = Manager.createPlayer(locator);
		} catch (Exception ignore) {
			// Fall back to the video capture locator.
			try {
				String locator = new StringBuffer().append("capture://video")
					.append(TextUtil.isEmpty(params) ? "" : new StringBuffer().append("?").append(params).toString())
					.toString();

				player = Manager.createPlayer(locator);
			} catch (Exception alsoIgnore) {
				player = null;
			}
		}

		return player;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == discardCommand) {
			previewForm.goBack();
		} else if (c == useCommand) {
			ListScreen lr = null;

			// Repaints of the list screen underneath are held from before goBack until the
			// callback has run.
			if (previewForm.previousState instanceof ListScreen) {
				lr = (ListScreen)previewForm.previousState;
				lr.suspendRepaint(false);
			}

			previewForm.goBack();
			callback.onPhotoCaptured(photoData, photo);

			if (lr != null) lr.suspendRepaint(true);
		}
	}

	private void showPreview(byte[] data) {
		photoData = data;
		// Null data or a failed decode ends with an error message and no preview.
		photo = photoData == null ? null : ImageLoader.createImage(photoData, 0, photoData.length);

		if (photo == null) {
			BaseScreen.display.currentScreen.showWithType(
				Strings.get("Cannot capture the picture."), 1);
			return;
		}

		Vector commands = new Vector();

		commands.addElement(useCommand);
		commands.addElement(discardCommand);

		previewForm = new BlankScreen();
		previewForm.setCommandListener(this);
		previewForm.setTitleText(Strings.get("Preview"));
		previewForm.commands = commands;

		previewForm.appendItem((new Section(previewForm, "", -1, true, (byte) 1)).setOpen(true));

		// The preview is scaled to 12 pixels less than the content width, while the dimension row
		// reports the full-size photo.
		Image scaled = StreamUtil.scaleImage(photo, BlankScreen.getContentWidth() - 12);
		previewForm.appendItem(new SnapshotItem(previewForm, scaled));

		previewForm.addPlaceholder();

		String dimension = new StringBuffer().append(Strings.get("Dimension")).append(": ")
			.append(photo.getWidth()).append("x").append(photo.getHeight()).toString();

		previewForm.addRow(dimension);

		String dataSize = new StringBuffer().append(Strings.get("Data Size")).append(": ")
			.append(photoData == null ? 0 : photoData.length).append(" ").append(Strings.get("Bytes")).toString();

		previewForm.addRow(dataSize);

		ButtonWidget useButton = new ButtonWidget(previewForm, useCommand, 1);
		previewForm.appendItem(useButton);

		ButtonWidget discardButton = new ButtonWidget(previewForm, discardCommand, 10);
		previewForm.appendItem(discardButton);

		previewForm.appendItem(new Section(previewForm, "", -1, true, (byte) 2));
		previewForm.showOnDisplay();
	}

	private void restoreDisplay() {
		MORANGE.instance.display.setCurrent(previousDisplay);

		// Blocks, polling every 200 ms, until the display really shows the earlier displayable.
		// Only then is the player released.
		while (MORANGE.instance.display.getCurrent() != previousDisplay) {
			try {
				// Wait a while for a display to get set properly.
				Thread.sleep(200L);
			} catch (Exception e) {
			}
		}

		if (player != null) {
			// A failing stop is ignored so that close still runs.
			try {
				player.stop();
			} catch (Exception e) {
			}

			player.close();
		}

		previousDisplay = null;
		videoControl = null;
		player = null;
	}

	// Full-screen canvas that hosts the viewfinder.
	private Canvas createCanvas() {
		ViewfinderCanvas canvas = new ViewfinderCanvas(this);

		canvas.setFullScreenMode(true);
		return canvas;
	}

	private static int[] currentResolution() {
		if (resolutionIndex < 0) {
			// A non-numeric setting makes Integer.parseInt throw. An out-of-range value stays
			// cached but is read as row 0.
			String value = ConfigStore.loadConfigWithDefault("CAM_DEFAULT_RESOLUTION", "0");
			resolutionIndex = Integer.parseInt(value);
		}

		int index = resolutionIndex;

		if (index < 0 || index >= RESOLUTIONS.length) {
			index = 0;
		}

		return RESOLUTIONS[index];
	}

	public final void selectResolution() {
		new CaptureAction().execute();
	}

	public final String getSizeLabel() {
		return sizeLabel;
	}

	public final boolean startVideoCapture(CaptureCallback callback) {
		try {
			this.callback = callback;
			previousDisplay = MORANGE.instance.display.getCurrent();

			// A null argument means the plain locator, with no size parameters.
			player = createPlayer(null);

			if (player == null) {
				throw new Exception("Cannot initialize player.");
			}

			player.realize();
			videoControl = (VideoControl)player.getControl("VideoControl");

			if (videoControl == null) {
				throw new Exception("VideoControl not initialized.");
			}

			Canvas canvas = createCanvas();
			// The video area is sized to the full-screen canvas.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
			videoControl.setDisplaySize(canvas.getWidth(), canvas.getHeight());

			// The player starts before the canvas is shown, and the video is made visible last.
			player.start();
			MORANGE.instance.display.setCurrent(canvas);
			videoControl.setVisible(true);
		} catch (Exception e) {
			// Any failure closes the player, clears the capture state and the callback, shows an
			// error and returns false.
			MORANGE.logMessage(new StringBuffer().append("VideoCapture not supported: ").append(e).toString());

			if (player != null) {
				player.close();
			}
			player = null;
			videoControl = null;
			BaseScreen.display.currentScreen.showWithType(
				Strings.get("Cannot capture the picture."), 1);

			this.callback = null;
			return false;
		}

		return true;
	}

	public static int[] getResolution() {
		return currentResolution();
	}

	/**
	 * Static accessors give other classes the private player state of a given instance.
	 */
	public static VideoControl getVideoControl(bj current) {
		return current.videoControl;
	}

	public static void releaseCapture(bj current) {
		current.restoreDisplay();
	}

	public static void showPreview(bj current, byte[] data) {
		current.showPreview(data);
	}
}
