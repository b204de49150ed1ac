/*
 * Animates a progress indicator on a background thread started when the class loads. addTask
 * registers a task once and wakes the thread. removeTask drops a task and clears active when none
 * remain. While active, the thread advances frameIndex at most once per 100 ms and repaints the
 * display. paint draws a centered backdrop and the current frame, raised by the current screen's
 * item height, only if every pending task's showsThrobber returns true.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Throbber implements Runnable {
	private Vector pending = new Vector();

	public static int frameIndex;
	/**
	 * Stays as the placeholder image until the thread first calls selectFrame.
	 */
	private static Image currentFrame = ImageCache.placeholder;

	private static Throbber instance;
	private volatile boolean active = false;
	private long lastFrameTime = -1;

	static {
		// Class loading creates the single instance, whose constructor starts the animation
		// thread.
		if (instance == null) {
			new Throbber();
		}
	}

	private Throbber() {
		instance = this;
		new Thread(this).start();
	}

	private static void selectFrame() {
		currentFrame = ImageCache.frames[frameIndex % ImageCache.frames.length];
	}

	public static void addTask(Stateful task) {
		synchronized (instance.pending) {
			if (instance.pending.contains(task)) {
				return;
			}

			instance.pending.addElement(task);
		}

		// The flag is set and the thread woken under the instance monitor, which run waits on.
		synchronized (instance) {
			instance.active = true;
			instance.notifyAll();
		}
	}

	public static void removeTask(Stateful task) {
		synchronized (instance.pending) {
			instance.pending.removeElement(task);

			if (instance.pending.isEmpty()) {
				// No notify is needed; the run loop sees active turn false and stops animating.
				instance.active = false;
			}
		}
	}

	public final void run() {
		for (;;) {
			synchronized (this) {
				// If there are no requests, simply suspend the thread.
				if (!active || pending.isEmpty()) {
					try {
						wait();
					} catch (Exception ignore) {
					}
				}
			}

			// Simulates an animation for displaying the progress.
			while (active) {
				selectFrame();
				long now = System.currentTimeMillis();

				// Advance at most one frame per 100 ms.
				if (lastFrameTime >= 0 && (now - lastFrameTime) < 100) {
					try {
						Thread.sleep(100);
					} catch (Exception ignore) {
					}

					continue;
				}

				lastFrameTime = now;
				// Wraps, so with 8 frames index 7 goes back to 0.
				frameIndex = (frameIndex + 1) % ImageCache.frames.length;
				BaseScreen.display.repaint();
			}

			// Repaint once more so the indicator disappears.
			BaseScreen.display.repaint();
		}
	}

	public static int getFrameHeight() {
		// Frame height minus the current screen's item height. The result can be negative when
		// items are taller than the frame.
		return ImageCache.frames[frameIndex % ImageCache.frames.length].getHeight() - BaseScreen.display.currentScreen.getItemHeight();
	}

	public static void paint(Graphics g) {
		instance.drawIndicator(g);
	}

	private void drawIndicator(Graphics g) {
		if (!active) {
			return;
		}

		// Draw only when every pending task wants the throbber shown.
		if (!pending.isEmpty()) {
			boolean fullscreen = true;

			synchronized (pending) {
				for (int i = 0; i < pending.size(); i++) {
					Object task = pending.elementAt(i);

					if (!((Stateful)task).showsThrobber()) {
						fullscreen = false;
						break;
					}
				}
			}

			if (fullscreen) {
				int offset = BaseScreen.display.currentScreen.getItemHeight();

				// Centered backdrop first.
				g.drawImage(ImageCache.backdrop,
					(BaseScreen.screenWidth - ImageCache.backdrop.getWidth()) / 2,
					(BaseScreen.screenHeight - ImageCache.backdrop.getHeight()) / 2 - offset, 0);

				// Current frame on top of the backdrop.
				g.drawImage(currentFrame,
					(BaseScreen.screenWidth - currentFrame.getWidth()) / 2,
					(BaseScreen.screenHeight - currentFrame.getHeight()) / 2 - offset, 0);
			}
		}
	}
}
