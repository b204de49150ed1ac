package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;

/**
 * The camera viewfinder of bj: the video is shown on this full-screen canvas.
 * Fire (or 5, or "Capture") takes the picture, which goes to bj's preview;
 * Back leaves the camera without a picture.
 */
public final class ViewfinderCanvas extends Canvas implements CommandListener, Runnable
{
	private bj capture;
	private Command captureCommand = new Command(Strings.get("Capture"), Command.SCREEN, 1);
	private Command backCommand = new Command(Strings.get("Back"), Command.BACK, 2);
	private boolean busy;

	public ViewfinderCanvas(bj capture)
	{
		this.capture = capture;
		addCommand(captureCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	protected final void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		String hint = busy ? Strings.get("Processing") : Strings.get("Press Fire to take the picture");
		Font font = Font.getDefaultFont();
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString(hint, (getWidth() - font.stringWidth(hint)) / 2, getHeight() - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
	}

	protected final void keyPressed(int keyCode)
	{
		if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE)
		{
			takePicture();
		}
		else if (keyCode == -11)
		{
			leave();
		}
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == captureCommand)
		{
			takePicture();
		}
		else if (c == backCommand)
		{
			leave();
		}
	}

	// The snapshot may block, so it is taken outside the event thread.
	private synchronized void takePicture()
	{
		if (busy)
		{
			return;
		}
		busy = true;
		repaint();
		new Thread(this).start();
	}

	private synchronized void leave()
	{
		if (busy)
		{
			return;
		}
		busy = true;
		bj.releaseCapture(capture);
	}

	public final void run()
	{
		byte[] data = null;
		try
		{
			VideoControl control = bj.getVideoControl(capture);
			int[] size = bj.getResolution();
			data = control.getSnapshot(bj.buildSnapshotLocator(size[0], size[1]));
		}
		catch (Throwable e)
		{
			MORANGE.logMessage("getSnapshot: " + e);
		}
		bj.releaseCapture(capture);
		bj.showPreview(capture, data);
	}
}
