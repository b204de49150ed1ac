package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * MoSpace: the file spaces kept on the server, the user's own and those other users
 * share. Lists the spaces and their folders, opens a file, saves it to the phone
 * (through the phone file browser), emails it, shows its properties, deletes it and
 * shows the quota. Requests and replies are FileResponse packets of service SERVICE.
 * The link "mospace:" opens it.
 */
public final class MoSpaceBrowser extends ItemListScreen implements UiCallback, PacketProcessor, DataSink, StringAcceptor {
	/** Service code of the file packets. */
	public static final int SERVICE = 6;

	private static MoSpaceBrowser instance;
	private MORANGE app;

	public Command fetchCommand;
	public Command emailCommand;
	public Command propertiesCommand;
	private Command quotaCommand;

	/** The folders opened, from a space down to the one shown; empty while the spaces are shown. */
	private Vector folders = new Vector();
	/** The ".." row, one folder up. */
	private FileItem parentItem;
	/** The file being saved to the phone. */
	private FileItem download;
	/** {lock, reply} of the block of the download asked for, while waiting for it. */
	private volatile Object[] pendingSlot;

	private MoSpaceBrowser() {
		super(Strings.get("MoSpace"), -1);
		instance = this;
		app = MORANGE.instance;
		addCommand = null;
		emailCommand = new Command(Strings.get("Email"), Command.ITEM, defaultCommand.getPriority() + 1);
		fetchCommand = new Command(Strings.get("Download"), Command.ITEM, defaultCommand.getPriority() + 2);
		propertiesCommand = new Command(Strings.get("Properties"), Command.ITEM, defaultCommand.getPriority() + 3);
		quotaCommand = new Command(Strings.get("Quota"), Command.SCREEN, defaultCommand.getPriority() + 10);

		parentItem = new FileItem();
		parentItem.setName("..");
		parentItem.setByte((byte) 0, (byte) 1);
		parentItem.setString((byte) 2, ".");

		app.connection.dispatcher.registerProcessor(SERVICE, this);
		FileOperations.ensureInstance();
		ListScreen.registerProtocol("mospace", this);
	}

	public static synchronized MoSpaceBrowser getInstance() {
		if (instance == null) {
			new MoSpaceBrowser();
		}
		return instance;
	}

	/** "mospace:..." shows the list of spaces. */
	public final boolean accepts(String url) {
		folders.removeAllElements();
		reset();
		showOnDisplay();
		listFolder();
		return true;
	}

	private FileItem currentFolder() {
		return folders.isEmpty() ? null : (FileItem) folders.lastElement();
	}

	/** Asks for the content of the folder shown ("ls"), or for the spaces ("ls -root"). */
	private void listFolder() {
		FileItem folder = currentFolder();
		setTitleText(folder == null ? Strings.get("MoSpace") : folder.getString((byte) 1));
		Vector args = null;
		String command = "ls -root";
		if (folder != null) {
			command = "ls";
			args = new Vector();
			args.addElement(folder.getString((byte) 0));
		}
		if (sendCommand(command, args, folder == null ? (Object) this : folder)) {
			showWithoutData(Strings.get("Loading"));
		}
	}

	private void openFolder(FileItem folder) {
		folders.addElement(folder);
		reset();
		listFolder();
	}

	private void goUp() {
		if (!folders.isEmpty()) {
			folders.removeElementAt(folders.size() - 1);
		}
		reset();
		listFolder();
	}

	public final void goBack() {
		if (activeMode == null && !folders.isEmpty()) {
			goUp();
		} else {
			super.goBack();
		}
	}

	public final void onItemSelected(PropertyHolder item) {
		if (item == parentItem) {
			goUp();
		} else if (item instanceof FileItem) {
			openEntry((FileItem) item, true, this);
		}
	}

	/**
	 * Opens a folder in the list, or a file: its action screen when showActions is set,
	 * otherwise its content (got with "get -c") over the screen from.
	 */
	public final void openEntry(FileItem item, boolean showActions, BaseScreen from) {
		if (item == null) {
			return;
		}
		if (item.isFolder()) {
			if (!isCurrent()) {
				showOnDisplay();
			}
			openFolder(item);
		} else if (showActions) {
			new MoSpaceFileScreen(item).showOnDisplay();
		} else {
			Vector args = new Vector();
			args.addElement(item.getString((byte) 0));
			if (sendCommand("get -c", args, new Object[] { item, from })) {
				from.showWithoutData(Strings.get("Loading"));
			}
		}
	}

	/** Saves a file to the phone: the phone file browser asks for its blocks (fetchData). */
	public final void fetch(FileItem item) {
		if (item == null || item.isFolder()) {
			return;
		}
		ExportListener files = FileSystemProvider.getProvider(true);
		if (files == null) {
			return;
		}
		download = item;
		files.startDownload(this, item.getString((byte) 1), item.getInt((byte) 0));
	}

	/** Writes an email with the file attached. */
	public final void emailEntry(FileItem item) {
		ContactCallback email = (ContactCallback) ComponentRegistry.lookup("EmailInterface");
		if (email == null || !email.isActive()) {
			BaseScreen.display.currentScreen.showWithType(Strings.get("Please add an email account first."), 1);
			return;
		}
		Vector parts = new Vector();
		parts.addElement(item.getString((byte) 0));
		parts.addElement(item.getString((byte) 1));
		parts.addElement(new Integer(item.getInt((byte) 0)));
		email.onItemReady(null, null, item.getString((byte) 1), null, parts, null, true);
	}

	public static void showProperties(ListScreen screen, FileItem item) {
		StringBuffer text = new StringBuffer();
		text.append(Strings.get("Name")).append(": ").append(item.getString((byte) 1)).append('\n');
		text.append(Strings.get("Type")).append(": ").append(item.getTypeName()).append('\n');
		if (item.isFile()) {
			text.append(Strings.get("Size")).append(": ").append(item.getSizeText()).append('\n');
		}
		if (item.getInt((byte) 1) > 0) {
			text.append(Strings.get("Modified")).append(": ")
					.append(TimeFormatter.formatDateTime(item.getInt((byte) 1) * 1000L, false, true)).append('\n');
		}
		if (!TextUtil.isEmpty(item.getString((byte) 4))) {
			text.append(Strings.get("Owner")).append(": ").append(item.getString((byte) 4)).append('\n');
		}
		text.append(Strings.get("Location")).append(": ").append(item.getString((byte) 0));
		screen.showWithType(text.toString(), 1);
	}

	/** The delete hook of the list: removes the file or folder on the server ("rm"). */
	public final void deleteItem(PropertyHolder item, boolean fromStore) {
		// the spaces themselves and the ".." row cannot be deleted
		if (!(item instanceof FileItem) || item == parentItem || TextUtil.isEmpty(item.getString((byte) 2))) {
			return;
		}
		Vector args = new Vector();
		args.addElement(item.getString((byte) 0));
		if (sendCommand("rm", args, null)) {
			super.deleteItem(item, fromStore);
		}
	}

	public final void addCommands(Vector commands) {
		addCommandSorted(commands, quotaCommand);
		PropertyHolder selected = getSelectedItem2();
		if (!(selected instanceof FileItem) || selected == parentItem) {
			return;
		}
		FileItem item = (FileItem) selected;
		if (item.isFile()) {
			addCommandSorted(commands, emailCommand);
			if (FileSystemProvider.isSupported()) {
				addCommandSorted(commands, fetchCommand);
			}
		}
		addCommandSorted(commands, propertiesCommand);
	}

	public final boolean onCustomCommand(Command command) {
		PropertyHolder selected = getSelectedItem2();
		FileItem item = selected instanceof FileItem ? (FileItem) selected : null;
		if (command == quotaCommand) {
			if (sendCommand("quota", null, null)) {
				showWithoutData(Strings.get("Loading"));
			}
		} else if (command == emailCommand && item != null) {
			emailEntry(item);
		} else if (command == fetchCommand && item != null) {
			fetch(item);
		} else if (command == propertiesCommand && item != null) {
			showProperties(this, item);
		} else {
			return false;
		}
		return true;
	}

	/** Sends a command with its String arguments; false (and a notice) while offline. */
	private boolean sendCommand(String command, Vector args, Object context) {
		if (app.connection.loginState != 1) {
			BaseScreen.display.currentScreen.showWithType(Strings.get("You are offline."), 1);
			return false;
		}
		String sid = "F" + StreamUtil.nextUniqueId();
		app.connection.sendRequest(sid, SERVICE, 0, new FileResponse((byte) SERVICE, command, args), context);
		return true;
	}

	public final EnvelopeBase parse(int type, InputStream in) throws IOException {
		return new FileResponse(type, in);
	}

	public final void handle(String sid, EnvelopeBase msg) {
		Object context = app.connection.removeAttribute(sid);
		Object[] slot = pendingSlot;
		if (slot != null && context == slot) {
			synchronized (slot[0]) {
				slot[1] = msg instanceof FileResponse ? msg : null;
				slot[0].notifyAll();
			}
			return;
		}
		if (!StreamUtil.handleTransmitResult(msg, BaseScreen.display.currentScreen)) {
			return;
		}
		try {
			FileResponse reply = (FileResponse) msg;
			String command = reply.command;
			if (TextUtil.equalsIgnoreCase(command, "ls -root") || TextUtil.equalsIgnoreCase(command, "ls")) {
				showListing(reply, context);
			} else if (TextUtil.equalsIgnoreCase(command, "get -c")) {
				showContent(reply, context);
			} else if (TextUtil.equalsIgnoreCase(command, "quota")) {
				showQuota(reply);
			}
		} catch (Exception e) {
			MORANGE.logMessage("MoSpaceBrowser.handle: " + e);
		}
	}

	private void showListing(FileResponse reply, Object context) {
		Object shown = folders.isEmpty() ? (Object) this : folders.lastElement();
		if (context != shown) {
			// an answer for a folder that is no longer shown
			return;
		}
		clearTitle();
		insertItems(reply.values, true);
		if (!folders.isEmpty()) {
			insertItem(parentItem);
		}
		refreshIfCurrent();
	}

	private static void showContent(FileResponse reply, Object context) {
		if (!(context instanceof Object[])) {
			return;
		}
		FileItem item = (FileItem) ((Object[]) context)[0];
		BaseScreen from = (BaseScreen) ((Object[]) context)[1];
		from.clearTitle();
		if (reply.status != 0) {
			from.showWithType(reply.getStatusText(), 1);
			return;
		}
		byte[] data = (byte[]) reply.values.elementAt(0);
		ListScreen viewer = new ListScreen(item.getString((byte) 1), item.getIcon(), false);
		Image image = null;
		if (item.getItemKind() == 2) {
			image = ImageLoader.createImage(data);
		}
		if (image != null) {
			viewer.appendItem(new SnapshotItem(viewer, StreamUtil.scaleImage(image, ListScreen.getContentWidth() - 12)));
		} else if (item.getItemKind() == 1) {
			viewer.appendLinkedText(TextUtil.decodeUtf8(data), 0, -1, -1);
		} else {
			viewer.addRow(Strings.get("This file cannot be shown here. Please download it."));
		}
		viewer.showOnDisplay();
	}

	/** quota reply: bytes used, bytes allowed, number of files, number of folders. */
	private void showQuota(FileResponse reply) {
		clearTitle();
		Vector v = reply.values;
		int used = ((Integer) v.elementAt(0)).intValue();
		int limit = ((Integer) v.elementAt(1)).intValue();
		StringBuffer text = new StringBuffer();
		text.append(Strings.get("Used")).append(": ").append(StreamUtil.toKilobytesCeil(used)).append("KB\n");
		text.append(Strings.get("Quota")).append(": ").append(StreamUtil.toKilobytesCeil(limit)).append("KB\n");
		text.append(Strings.get("Files")).append(": ").append(v.elementAt(2)).append('\n');
		text.append(Strings.get("Folders")).append(": ").append(v.elementAt(3));
		showWithType(text.toString(), 1);
	}

	/** A block of the file being saved to the phone ("getPartial path offset length"). */
	public final byte[] fetchData(int offset, int length, Object lock, int[] sizeInOut) {
		FileItem item = download;
		if (item == null || offset >= sizeInOut[0]) {
			return null;
		}
		Vector args = new Vector();
		args.addElement(item.getString((byte) 0));
		args.addElement(String.valueOf(offset));
		args.addElement(String.valueOf(Math.min(length, sizeInOut[0] - offset)));
		Object[] slot = new Object[] { lock, null };
		synchronized (lock) {
			pendingSlot = slot;
			if (!sendCommand("getPartial", args, slot)) {
				pendingSlot = null;
				return null;
			}
			try {
				lock.wait();
			} catch (InterruptedException e) {
			}
			pendingSlot = null;
		}
		FileResponse reply = (FileResponse) slot[1];
		if (reply == null) {
			// cancelled or disconnected
			return null;
		}
		if (reply.status != 0 || reply.values.isEmpty()) {
			MORANGE.logMessage("getPartial: " + reply.getStatusText());
			return null;
		}
		return (byte[]) reply.values.elementAt(0);
	}

	public final void onEvent(String url, String name, byte code) {
		download = null;
		MORANGE.logMessage("MoSpace download " + name + ": " + code);
	}

	/** Not used: MoSpace only saves files to the phone, it takes none from it. */
	public final byte storeData(String url, String hash, String fileName, int fileSize, int offset, byte[] chunk, Object lock) {
		return 1;
	}

	/** Not used: MoSpace picks no phone file. */
	public final void logFile(String name, byte[] data) {
	}

	/** Not used: MoSpace picks no phone file. */
	public final void onProgress(String url, String name, int size, long lastModified) {
	}

	/** Another user: forget the spaces shown. */
	public final void onSelect(String user) {
		folders.removeAllElements();
		reset();
	}

	/** Logged in again: reload the folder on display. */
	public final void onConnected() {
		if (isCurrent()) {
			listFolder();
		}
	}

	/** The connection dropped: a block of a download asked for will not come. */
	public final void onDisconnected() {
		Object[] slot = pendingSlot;
		if (slot != null) {
			synchronized (slot[0]) {
				slot[0].notifyAll();
			}
		}
	}

	/** MoSpace has no options of its own. */
	public final void showSettings() {
	}
}
