package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The audio player that MediaSupport loads by name (once "jx"): plays the alert sounds
 * and downloaded clips through the MMAPI Manager, and records a clip for an AudioListener.
 * <ul>
 * <li>notifyError(path, volume): plays the sound resource at path.</li>
 * <li>importData(in, type, volume): plays a clip; exportData the same unless a sound still plays.</li>
 * <li>flush(): stops the sound that plays.</li>
 * <li>setObserver(listener): records a clip for the listener (Stop sends it, Cancel drops it);
 * connect() starts, disconnect() ends and hands over, reset() drops the recording;
 * isConnected() tells whether a recording runs.</li>
 * </ul>
 */
public final class AudioPlayer implements SyncHandler, PlayerListener, CommandListener {
	private Player player;
	private Player recorder;
	private RecordControl recordControl;
	private ByteArrayOutputStream recording;
	private AudioListener observer;
	private Command stopCommand = new Command(Strings.get("Stop"), Command.OK, 1);
	private Command cancelCommand = new Command(Strings.get("Cancel"), Command.CANCEL, 2);

	private static String contentType(String path) {
		String lower = path.toLowerCase();
		if (lower.endsWith(".amr")) {
			return "audio/amr";
		} else if (lower.endsWith(".mid") || lower.endsWith(".midi")) {
			return "audio/midi";
		} else if (lower.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (lower.endsWith(".au")) {
			return "audio/basic";
		}
		return "audio/x-wav";
	}

	private synchronized Player play(InputStream in, String type, int volume) throws Exception {
		flush();
		Player p = Manager.createPlayer(in, type);
		if (p == null) {
			throw new Exception("cannot play " + type);
		}
		p.addPlayerListener(this);
		try {
			p.realize();
			VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			p.prefetch();
			p.start();
		} catch (Exception e) {
			// a clip that can't be played: its player and stream are released
			p.close();
			throw e;
		}
		player = p;
		return p;
	}

	public final void notifyError(String path, int volume) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			MORANGE.logMessage("Sound not found: " + path);
			return;
		}
		try {
			play(in, contentType(path), volume);
		} catch (Throwable e) {
			MORANGE.logMessage("playSound " + path + ": " + e);
		}
	}

	public final boolean importData(InputStream input, String type, int volume) {
		try {
			play(input, type, volume);
			return true;
		} catch (Throwable e) {
			MORANGE.logMessage("playAudio " + type + ": " + e);
			return false;
		}
	}

	public final boolean exportData(InputStream input, String type, int volume) {
		synchronized (this) {
			if (player != null && player.getState() == Player.STARTED) {
				return false;
			}
		}
		return importData(input, type, volume);
	}

	public final synchronized void flush() {
		Player p = player;
		player = null;
		if (p != null) {
			try {
				p.stop();
			} catch (Exception e) {
			}
			p.close();
		}
	}

	public final void playerUpdate(Player p, String event, Object data) {
		if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
			synchronized (this) {
				if (p == player) {
					player = null;
				}
			}
			p.close();
		}
	}

	public final synchronized boolean isConnected() {
		return recorder != null;
	}

	public final synchronized void connect() {
		if (recorder != null) {
			return;
		}
		try {
			recorder = Manager.createPlayer("capture://audio");
			if (recorder == null) {
				throw new Exception("no capture://audio");
			}
			recorder.realize();
			recordControl = (RecordControl) recorder.getControl("RecordControl");
			if (recordControl == null) {
				throw new Exception("no RecordControl");
			}
			recording = new ByteArrayOutputStream();
			recordControl.setRecordStream(recording);
			recordControl.startRecord();
			recorder.start();
		} catch (Throwable e) {
			MORANGE.logMessage("recordAudio: " + e);
			closeRecorder();
		}
	}

	public final void disconnect() {
		byte[] data = null;
		String type = null;
		synchronized (this) {
			if (recorder == null) {
				return;
			}
			try {
				recordControl.stopRecord();
				recordControl.commit();
				data = recording.toByteArray();
				type = recordControl.getContentType();
			} catch (Throwable e) {
				MORANGE.logMessage("recordAudio: " + e);
			}
			closeRecorder();
		}
		AudioListener listener = observer;
		observer = null;
		if (listener != null && data != null && data.length > 0) {
			listener.putBytes(data, type);
		}
	}

	public final synchronized void reset() {
		closeRecorder();
		observer = null;
	}

	private void closeRecorder() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
			}
			recorder.close();
		}
		recorder = null;
		recordControl = null;
		recording = null;
	}

	public final void setObserver(AudioListener listener) {
		observer = listener;
		connect();
		BaseScreen screen = BaseScreen.display.currentScreen;
		if (!isConnected()) {
			observer = null;
			screen.showWithType(Strings.get("Audio recording not supported by phone."), 1);
			return;
		}
		Vector commands = new Vector();
		commands.addElement(stopCommand);
		commands.addElement(cancelCommand);
		screen.showWithCommands(Strings.get("Recording") + "...", this, commands, 0);
	}

	public final void commandAction(Command c, Displayable d) {
		BaseScreen.display.currentScreen.clearTitle();
		if (c == stopCommand) {
			disconnect();
		} else {
			reset();
		}
	}
}
