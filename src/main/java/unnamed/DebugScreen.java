package unnamed;

import Main.MORANGE;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Log screen that keeps the last log rows as list items and draws a status line at the top,
 * rebuilt every 500 ms while shown. It is passed to selectFile as the DataSink, and logFile logs
 * only the name and byte count.
 */
public final class DebugScreen extends ListScreen implements DataSink {

	private Timer timer;
	private StringBuffer logBuffer = new StringBuffer();
	/**
	 * The timer thread copies the status text into this fixed array, capped at 100 chars, and
	 * paint reads only this array and logLength.
	 */
	private char[] logChars = new char[100];
	private int logLength;

	private Command gcCommand;
	private Command infoCommand;
	private Command clearCommand;
	private Command fileCommand;
	private Command exitCommand;
	
	/**
	 * Debug builds keep 200 log rows, other builds 50.
	 */
	private final static int maxLogLines = MORANGE.instance.debug ? 200 : 50;

	public DebugScreen() {
		super("Debug", null, true);
		logBuffer.ensureCapacity(logChars.length);
		
		gcCommand = new Command("GC", Command.SCREEN, 0);
		infoCommand = new Command("Info", Command.SCREEN, 1);
		clearCommand = new Command("Clear", Command.SCREEN, 2);
		fileCommand = new Command("File", Command.SCREEN, 3);
		exitCommand = new Command("Exit", Command.SCREEN, 4);

		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			public final void run() {
				// The timer keeps firing while hidden, but it only rebuilds and repaints while
				// this screen is current.
				if (isCurrent()) {
					logBuffer.delete(0, logBuffer.length());
					logBuffer.append("[").append(MORANGE.instance.freeMemory).append("/");
					logBuffer.append("i").append(MORANGE.instance.connection.loginState == 1).append("/");
					logBuffer.append("o").append(MORANGE.instance.connection.outbox.size()).append("]");
					// The clamp keeps getChars within the 100-char array; longer status text is
					// cut off.
					logLength = Math.min(logChars.length, logBuffer.length());
					logBuffer.getChars(0, logLength, logChars, 0);
					repaintDisplay();
				}
			}
		};
		// repeat every 500ms
		timer.schedule(timerTask, 0, 500);
	}

	/** Returns true if the log screen is the one currently displayed. */
	public static boolean isLogShown() {
		// This compares against the registered log screen, MORANGE.instance.log, not against this
		// object.
		if (BaseScreen.display.currentScreen == MORANGE.instance.log) {
			return true;
		}
		return false;
	}
	
	public final byte[] fetchData(int type, int index, Object context, int[] size) {
		return null;
	}
	
	public final byte storeData(String url, String resourceType, String contentType,
			int statusCode, int position, byte[] data, Object context) {
		return 0;
	}
	
	public final void onEvent(String url, String resourceType, byte event) {
	}

	public final void logFile(String name, byte[] data) {
		logLine("Filename: " + name);
		logLine("FileBytes: " + (data == null ? 0 : data.length));
	}
	
	public final void onProgress(String url, String contentType, int position, long totalSize) {
	}

	public final void paintContent(Graphics g) {
		super.paintContent(g);

		g.setFont(ImageCache.font);
		g.setColor(16777215);
		// The white strip, one font height tall, is painted after the list so the status line
		// covers the top row.
		g.fillRect(0, 0, screenWidth, fontHeight);
		g.setColor(Colors.foreground);
		// This draws at x=32, y=0; anchor 0 is treated as TOP|LEFT.
		g.drawChars(logChars, 0, logLength, 32, 0, 0);
	}

	public final void logException(Exception e) {
		logLine(e.toString());
	}

	public final void logLine(String message) {
		logMessage(message);
	}
	
	public final void logMessage(String message) {
		// Each line is stamped with the clock text and echoed to the console.
		message = "["+MORANGE.instance.clockText+"] " + message;
		System.out.println(message);
		// This trims the oldest rows down to maxLogLines before the add, so the list can briefly
		// hold one more. With a limit of 50 it holds 51 rows after this call.
		synchronized(items) {
			waitForIdle();
			while (items.size() > maxLogLines) {
				items.removeElementAt(0);
			}
		}
		addRow(message);
	}

	public final void addCommands(Vector commands) {
		addCommandSorted(commands, gcCommand);
		addCommandSorted(commands, infoCommand);
		addCommandSorted(commands, clearCommand);
		addCommandSorted(commands, fileCommand);
		addCommandSorted(commands, exitCommand);
	}

	/**
	 * This returns false for commands it does not own, so the caller can handle them.
	 */
	public final boolean onCustomCommand(Command command) {
		if (command == gcCommand) {
			System.gc();
			// The status line reads freeMemory, so refreshing it here shows the effect of the GC
			// on the next tick.
			MORANGE.instance.updateMemory();
		} else if (command == clearCommand) {
			reset();
		} else if (command == fileCommand) {
			ExportListener files = FileSystemProvider.getProvider(true);
			if (files != null) {
				// Only .jpg files are offered, and nothing happens if there is no file provider.
				files.selectFile(this, new String[] { ".jpg" });
			}
		} else if (command == infoCommand) {
			// A fresh list is built on every Info command. Properties the device does not define
			// show as "null" through string concatenation.
			ListScreen listScreen = new ListScreen();
			listScreen.reset();
			listScreen.addRow("Platform: " + System.getProperty("microedition.platform") );
			listScreen.addRow("device.model: " + System.getProperty("device.model") );
			listScreen.addRow("device.name: " + System.getProperty("device.name") );
			listScreen.addRow("software.version: " + System.getProperty("software.version") );
			listScreen.addRow("Configuration: " + System.getProperty("microedition.configuration") );
			listScreen.addRow("Profiles: " + System.getProperty("microedition.profiles") );
			listScreen.addRow("Encoding: " + System.getProperty("microedition.encoding") );
			listScreen.addRow("Locale: " + System.getProperty("microedition.locale") );
			listScreen.addRow("Battery: " + System.getProperty("batterylevel") );
			listScreen.addRow("MSISDN: " + System.getProperty("MSISDN") );
			listScreen.addRow("CellID: " + System.getProperty("CellID") );
			listScreen.addRow("Cell-ID: " + System.getProperty("Cell-ID") );
			listScreen.addRow("com.sonyericsson.net.cellid: " + System.getProperty("com.sonyericsson.net.cellid") );
			listScreen.addRow("com.sonyericsson.net.lac: " + System.getProperty("com.sonyericsson.net.lac") );
			listScreen.addRow("com.sonyericsson.net.cmcc: " + System.getProperty("com.sonyericsson.net.cmcc") );
			listScreen.addRow("com.sonyericsson.net.cmnc: " + System.getProperty("com.sonyericsson.net.cmnc") );
			listScreen.addRow("Resolution: " + screenWidth + "x" + screenHeight );
			listScreen.addRow("com.nokia.mid.cellid: " + System.getProperty("com.nokia.mid.cellid") );
			listScreen.addRow("com.nokia.mid.memoryramfree: " + System.getProperty("com.nokia.mid.memoryramfree") );
			listScreen.addRow("com.nokia.mid.batterylevel: " + System.getProperty("com.nokia.mid.batterylevel") );
			listScreen.addRow("com.nokia.mid.countrycode: " + System.getProperty("com.nokia.mid.countrycode") );
			listScreen.addRow("com.nokia.mid.networkavailability: " + System.getProperty("com.nokia.mid.networkavailability") );
			listScreen.addRow("com.nokia.mid.networkid: " + System.getProperty("com.nokia.mid.networkid") );
			listScreen.addRow("com.nokia.mid.imsi: " + System.getProperty("com.nokia.mid.imsi") );
			// If reading IMEI throws, only that row is left out.
			try {
				listScreen.addRow("IMEI: " + System.getProperty("IMEI") );
			} catch (Exception e) { }
			listScreen.addRow("Alpha: " + MORANGE.instance.display.numAlphaLevels() );
			listScreen.addRow("FontBaseY: " + ImageCache.textOffset );
			listScreen.addRow("TotalMemory: " + StreamUtil.runtime.totalMemory() );
			listScreen.addRow("SnapshotEncodings: " + System.getProperty("video.snapshot.encodings") );
			listScreen.addRow("AudioEncodings: " + System.getProperty("audio.encodings") );
			String[] stores = RecordStore.listRecordStores();
			// listRecordStores() returns null when there are no record stores
			listScreen.addRow("Stores: " + (stores == null ? 0 : stores.length) );
			listScreen.addRow("DecodedImages: " + WebImageCache.size() );
			WebScreen webInterface = WebScreen.getInstance();
			if (webInterface != null) {
				listScreen.addRow("Controllers: " + webInterface.pages.size() );
			}
			listScreen.addPlaceholder();
			listScreen.showOnDisplay();
		} else if (command == exitCommand) {
			MORANGE.instance.destroyApp(true);
		} else {
			return false;
		}
		return true;
	}

	public final void goBack() {
		hideBase();
	}
	
}
