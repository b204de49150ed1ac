/*
 * Browses the device file system through the FileConnection API as a list screen and drives four
 * modes, chosen by which public entry point is called. Folder listing and file preview each run on
 * a fresh thread. The current folder is kept as pathParts, a list of segments that each end in
 * "/". It is persisted under the FC_LAST_PATH config key, so browsing resumes where it stopped.
 * Download (mode 1) and upload (mode 4) run in run() on a separate thread and move data in chunks
 * through the DataSink. They report the outcome through onEvent: 0 done, 1 cancelled, 2 could not
 * open, 3 failed. Cancelling works through showProgress, whose listener sets the current screen's
 * dirty flag; the transfer loops check that flag.
 */
package unnamed;

import Main.MORANGE;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * A utility for browsing local files and folders in FileConnection API for J2ME.
 */
public final class FileBrowser extends ListScreen implements ExportListener, Runnable {
    /**
     * Folder segments in order, each ending in "/", such as "E:/" then "Photos/"; currentPath
     * joins them into "E:/Photos/".
     */
    private Vector pathParts;
    private TableWidget parentEntry;
    private ListRow saveItem;
    private Command refreshCommand;
    private Command openCommand;
    private MenuItem useFileCommand;
    private Command backCommand3;

    /**
     * Expected total size for a download; fetchData may change the working copy of it.
     */
    public int fileSize;
    /**
     * Name of the file to create in mode 1.
     */
    public String filePath;
    public DataSink listener;
    public String[] extensions;
    /*
     * 1 - save a download into the current folder
     * 2 - pick a file and hand over its content
     * 3 - pick a file and hand over its location
     * 4 - upload a file
     */
    public byte mode;

    // fields for upload
    public String uploadPath;
    /**
     * Bytes of the file already uploaded; the upload skips them and starts from there.
     */
    public int offset;
    public String uploadUrl;

    /**
     * The "Open" command sits one priority before okCommand and "Refresh" one after.
     */
    public FileBrowser() {
        super(Strings.get("Local Files"), null, false);
        parentEntry = new TableWidget(this, "..", "", "", 1, ImageCache.get(ImageCache.parentIcon), null);
        saveItem = new ListRow(this);
        saveItem.setTitleText(Strings.get("Save to here"));
        saveItem.addFlags(2);
        saveItem.setUrl("url");
        pathParts = new Vector();
        openCommand = new Command(Strings.get("Open"), Command.SCREEN, okCommand.getPriority() - 1);
        refreshCommand = new Command(Strings.get("Refresh"), Command.SCREEN, okCommand.getPriority() + 1);
        useFileCommand = new MenuItem(0, Strings.get("Use file"), 1, 0, null);
        backCommand3 = new Command(Strings.get("Back"), Command.SCREEN, 1000);

        // Restores the last folder: each "/"-separated token gets its slash back, so the segments
        // match the ones openDirectory adds.
        String path = ConfigStore.loadConfig("FC_LAST_PATH");
        Tokenizer tokens = new Tokenizer(path, "/");
        while (tokens.hasMoreElements()) {
            pathParts.addElement(tokens.nextToken() + "/");
        }
    }

    /**
     * Listing touches the file system, so it runs on its own thread; a null name reopens the
     * current folder.
     */
    private void openDirectoryAsync(final String name) {
        new Thread() {
            public final void run() {
                runOpenDirectory(FileBrowser.this, name);
            }
        }.start();
    }

    private void previewFileAsync(final String fileName) {
        new Thread() {
            public final void run() {
                runPreviewFile(FileBrowser.this, fileName);
            }
        }.start();
    }

    /**
     * Opens the remembered folder in save mode; the download itself starts only when okCommand is
     * fired, which the "Save to here" row also triggers.
     */
    public final void startDownload(DataSink sink, String filePath, int fileSize) {
        this.mode = 1;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.listener = sink;
        // A null filter, though in mode 1 populateList lists folders only.
        this.extensions = null;

        super.setParent(display.currentScreen);
        super.navigateWithMode((byte) 0);
        openDirectoryAsync(null);
    }

    public final void selectFile(DataSink sink, String[] extensions) {
        this.mode = 2;
        this.extensions = extensions;
        this.listener = sink;

        // Repaint is suspended while the parent is set and the screen is shown, then restored; the
        // listing then fills in on its own thread.
        suspendRepaint(false);
        super.setParent(display.currentScreen);
        super.navigateWithMode((byte) 0);
        openDirectoryAsync(null);
        suspendRepaint(true);
    }

    public final void selectFileForSave(DataSink sink, String[] extensions) {
        this.mode = 3;
        this.extensions = extensions;
        this.listener = sink;

        suspendRepaint(false);
        super.setParent(display.currentScreen);
        super.navigateWithMode((byte) 0);
        openDirectoryAsync(null);
        suspendRepaint(true);
    }

    public final void startUpload(DataSink sink, String uploadPath, int offset, String uploadUrl) {
        this.mode = 4;
        this.extensions = null;
        this.listener = sink;
        this.filePath = null;
        this.uploadPath = uploadPath;
        this.offset = offset;
        this.uploadUrl = uploadUrl;

        new Thread(this).start();
    }

    /**
     * Null or empty extensions accept every name; otherwise the match is a case-insensitive suffix
     * test, so {".jpg"} accepts "A.JPG".
     */
    private boolean matchesFilter(String name) {
        if (extensions == null || extensions.length == 0) {
            return true;
        }
        for (int i = 0; i < extensions.length; i++) {
            if (TextUtil.endsWithIgnoreCase(name, extensions[i])) {
                return true;
            }
        }
        return false;
    }

    public final boolean onItemAction(Widget item) {
        // Going up drops the last segment and saves the shorter path; when no segments remain, the
        // roots are listed.
        if (item == parentEntry) {
            pathParts.removeElementAt(pathParts.size() - 1);
            ConfigStore.saveConfig("FC_LAST_PATH", currentPath());
            openDirectoryAsync(null);
        } else if (item == saveItem) {
            onCustomCommand(okCommand);
        } else if (((FileEntry) item.getUserData()).isDirectory()) {
            openDirectoryAsync(((FileEntry) item.getUserData()).name);
        } else {
            previewFileAsync(((FileEntry) item.getUserData()).name);
        }
        return true;
    }

    private String currentPath() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < pathParts.size(); i++) {
            buffer.append((String) pathParts.elementAt(i));
        }
        return buffer.toString();
    }

    /**
     * Returns null on any failure after showing a message, a permission message for a
     * SecurityException and a generic one otherwise, so callers must check for null.
     */
    private FileConnection openConnection(String url, int accessMode) {
        FileConnection fileconnection = null;
        try {
            fileconnection = (FileConnection) Connector.open(url, accessMode);
        } catch (Exception e) {
            if (e instanceof SecurityException) {
                showNoPermission(display.currentScreen);
            } else {
                display.currentScreen.showWithType(Strings.get("Cannot open file."), 1);
            }
            MORANGE.logMessage("OF: " + e);
        }

        return fileconnection;
    }

    private void populateList(String path, Enumeration enumeration) {
        Renderable intf = (Renderable) ComponentRegistry.lookup("FilesInterface");
        Vector vec = new Vector();
        while (enumeration.hasMoreElements()) {
            FileEntry entry;
            entry = new FileEntry(null, (String) enumeration.nextElement(), null, 0, 0L);
            // && binds tighter than ||, so folders always pass, and files pass only outside mode 1
            // and when they match the filter; in save mode only folders appear.
            if (entry.isDirectory() || mode != 1 && matchesFilter(entry.name)) {
                // Entries are kept in sorted order as they are added, rather than sorted
                // afterwards.
                StreamUtil.insertSorted(vec, entry, -1, 0, vec.size() - 1);
            }
        }
        Vector rows = new Vector();
        for (int i = 0; i < vec.size(); i++) {
            FileEntry entry = (FileEntry) vec.elementAt(i);
            Image image;
            if (entry.isDirectory()) {
                image = ImageCache.get(ImageCache.folderIcon);
            } else if (intf == null) {
                image = ImageCache.get(ImageCache.fileIcon);
            } else {
                image = intf.getImage(entry.name);
            }
            TableWidget item = (TableWidget) new TableWidget(this, entry.name, "", "",
                    1, image, null).setUserData(entry);
            rows.addElement(item);
        }
        // A null or empty path, as for the root list, shows the "Local Files" title instead.
        setTitleText(TextUtil.isEmpty(path) ? Strings.get("Local Files") : path);
        StreamUtil.copyVector(rows, items);
        onReset();
    }

    /**
     * Removes the use-file command and button and clears the payload, so the file can no longer be
     * chosen from this preview.
     */
    private void closePreview(ListScreen screen, Vector commands, ButtonWidget button) {
        commands.removeElement(useFileCommand);
        screen.removeItem(button);
        useFileCommand.payload = null;
    }

    /**
     * Builds a preview screen for the file in the current folder. The payload of useFileCommand
     * carries the chosen file's FileEntry to onCustomCommand, and clearing it disables the choice.
     */
    private void previewFile(String fileName) {
        String fullPath = currentPath() + fileName;
        FileConnection fileconnection;

        fileconnection = openConnection("file:///" + fullPath, Connector.READ);
        if (fileconnection == null) {
            return;
        }
        Vector vector = new Vector();
        vector.addElement(useFileCommand);
        vector.addElement(backCommand3);
        ListScreen preview = new ListScreen();
        preview.forwardTransition = true;
        preview.setCommandListener(this);
        preview.setTitleText(Strings.get("Preview"));
        preview.commands = vector;
        preview.appendItem(new Section(preview, "", -1, true, (byte) 1).setOpen(true));
        // Index just after the opening section; an image is later inserted here.
        int i = preview.items.size();
        ButtonWidget useButton = new ButtonWidget(preview, useFileCommand, 1);
        preview.showOnDisplay();
        preview.showWithoutData(Strings.get("Loading") + "...");
        preview.addRow(Strings.get("Filename") + ": " + fileName);
        // Stays -1 if the size cannot be read, which hides the size row and, in mode 2, blocks the
        // choice.
        long l = -1L;
        try {
            l = fileconnection.fileSize();
        } catch (Exception ignored) {
        }
        Image image = null;
        FileEntry entry;
        entry = new FileEntry(fileconnection.getURL(), fileName, null,
                (int) l, fileconnection.lastModified());
        useFileCommand.payload = entry;
        // Only non-empty files ending in ".jpg" are read here to decode an image.
        if (TextUtil.endsWithIgnoreCase(fileName, ".jpg") && l > 0L) {
            try {
                InputStream inputstream;
                inputstream = new BufferedInput(fileconnection.openInputStream());
                try {
                    // Collects garbage before reading the whole file into memory, since the bytes
                    // and the decoded image are both held at once.
                    System.gc();
                    byte[] bytes = StreamUtil.readAll(inputstream);
                    image = ImageLoader.createImage(bytes);
                    inputstream.close();
                    // In mode 2 the bytes already read are kept for handing over, so the file is
                    // not read twice; the shown size then becomes the byte count actually read.
                    if (mode == 2) {
                        entry.data = bytes;
                    }
                    if (entry.data != null) {
                        l = entry.data.length;
                    }
                } catch (Throwable error) {
                    // Running out of memory shows a message and removes the choice; other errors
                    // are only logged and leave the file selectable.
                    if (error instanceof OutOfMemoryError) {
                        System.gc();
                        preview.addPlaceholder();
                        preview.addRow(Strings.get("Sorry. The file is too large."));
                        closePreview(preview, vector, useButton);
                    }
                    MORANGE.logMessage("OF1: " + error);
                }
            } catch (Exception exception) {
                MORANGE.logMessage("OF2: " + fullPath + " " + exception);
            }
        }
        preview.clearTitle();
        if (l >= 0L) {
            preview.addRow(Strings.get("Size") + ": " + l + " " + Strings.get("Bytes"));
        }
        // The use button is added only while a payload is set, so an out-of-memory failure above
        // leaves it out.
        if (useFileCommand.payload != null) {
            preview.appendItem(useButton);
        }
        preview.appendItem(new ButtonWidget(preview, backCommand3, 10));
        // Mode 2 needs the file's bytes. If the image path did not load them, the whole file is
        // read now, and a failed read or a size of 0 or less removes the choice again.
        if (mode == 2) {
            if (entry.data == null) {
                if (l > 0L) {
                    entry.data = readFile(fileconnection, (int) l);
                    if (entry.data == null) {
                        preview.addRow(Strings.get("Could not read file."));
                        closePreview(preview, vector, useButton);
                    }
                } else {
                    closePreview(preview, vector, useButton);
                }
            }
        }
        if (image != null) {
            // Both are inserted at the same index, so the scaled snapshot ends up above the
            // divider, right after the opening section. The image is scaled to the content width
            // less 12.
            preview.insertItem(new DividerItem(preview, 0), i);
            preview.insertItem(new SnapshotItem(preview, StreamUtil.scaleImage(image,
                    ListScreen.getContentWidth() - 12)), i);
        }
        preview.appendItem(new Section(preview, "", -1, true, (byte) 2));
        try {
            fileconnection.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists the folder named by name inside the current path, or the current path itself when name
     * is null, or the file system roots when both are empty. suspendRepaint(false) at entry is
     * paired with suspendRepaint(true) on every exit.
     */
    private void openDirectory(String name) {
        suspendRepaint(false);
        String dirName = TextUtil.nullToEmpty(name);
        String parent = currentPath();
        // At the top level there is no folder to open, so the roots from FileSystemRegistry are
        // shown.
        if (TextUtil.isEmpty(dirName) && pathParts.isEmpty()) {
            try {
                populateList(null, FileSystemRegistry.listRoots());
            } catch (Exception e) {
                showNoPermission(display.currentScreen);
                MORANGE.logMessage("OpenDir: " + e);
            }
        } else {
            FileConnection fileconnection;
            fileconnection = openConnection("file:///" + parent + dirName,
                    Connector.READ);
            if (fileconnection != null && !fileconnection.exists()) {
                // the remembered folder is gone, start again from the roots
                try {
                    fileconnection.close();
                } catch (Exception ignored) {
                }
                // Restores the repaint state before the recursive call, which makes its own
                // false/true pair and lists the roots because the path is now empty.
                suspendRepaint(true);
                pathParts.removeAllElements();
                ConfigStore.saveConfig("FC_LAST_PATH", "");
                openDirectory(null);
                return;
            }
            if (fileconnection != null && fileconnection.isDirectory()) {
                try {
                    populateList(fileconnection.getName(),
                            fileconnection.list());
                    // The segment is appended only after a successful listing, so a failed listing
                    // keeps the old path; the saved path then includes the new folder.
                    if (!TextUtil.isEmpty(dirName)) {
                        pathParts.addElement(dirName);
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < pathParts.size(); i++) {
                            buffer.append(pathParts.elementAt(i));
                        }
                        ConfigStore.saveConfig("FC_LAST_PATH", buffer.toString());
                    }
                } catch (Exception e) {
                    showNoPermission(display.currentScreen);
                    MORANGE.logMessage("OpenDir: " + e);
                }
            }
            if (fileconnection != null) {
                try {
                    fileconnection.close();
                } catch (Exception ignored) {
                }
            }
        }
        // The ".." row is inserted at the top whenever the list is below the roots.
        if (!pathParts.isEmpty()) {
            insertItem(parentEntry, 0);
        }
        // In save mode a placeholder and the "Save to here" row follow the listing.
        if (mode == 1) {
            addPlaceholder();
            appendItem(saveItem);
        }
        suspendRepaint(true);
    }

    /** The content of a file, or null if it cannot be read. */
    private static byte[] readFile(FileConnection fileconnection, int size) {
        // A null result from allocBytes means the buffer could not be allocated, and is reported
        // the same way as a read failure.
        byte[] data = StreamUtil.allocBytes(size);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = fileconnection.openDataInputStream();
            in.readFully(data);
            in.close();
        } catch (Exception e) {
            MORANGE.logMessage("OF3: " + e);
            return null;
        }
        return data;
    }

    /**
     * Creates the target file in the current folder. The name is split at its last dot only when
     * that dot is not the first character, so "photo.jpg" gives "photo" and ".jpg", while ".cfg"
     * is kept whole as the name. If opening or creating fails with an IOException, one retry is
     * made as "photo(N).jpg" with N from nextUniqueId. The result is null if that fails too.
     */
    private FileConnection createFile(String fileName) {
        FileConnection fileconnection = null;
        try {
            String folder = currentPath();
            String extension = "";
            int dot = fileName.lastIndexOf('.');
            if (dot > 0) {
                extension = fileName.substring(dot, fileName.length());
                fileName = fileName.substring(0, dot);
            }
            try {
                fileconnection = (FileConnection) Connector.open("file:///" + folder + fileName + extension,
                        Connector.WRITE);
                fileconnection.create();
            } catch (IOException e) {
                // the name is taken, try again with a unique suffix
                try {
                    fileconnection = (FileConnection) Connector.open(
                            "file:///" + folder + fileName
                                    + '(' + StreamUtil.nextUniqueId() + ')' + extension,
                            Connector.WRITE);
                    fileconnection.create();
                } catch (IOException e1) {
                    fileconnection = null;
                }
            }
        } catch (Exception exception) {
            fileconnection = null;
        }
        return fileconnection;
    }

    private static void showNoPermission(BaseScreen screen) {
        screen.showWithType(
                Strings.get("Sorry, Morange has no permission to access local storage."),
                1);
    }

    /**
     * Shows a progress message tied to token and installs a cancel listener on the screen's status
     * component when there is one.
     */
    private void showProgress(BaseScreen screen, String title, final Object token) {
        // marks the transfer as cancelled when the cancel item is chosen
        CommandListener cancelListener = new CommandListener() {
            public final void commandAction(Command command, Displayable displayable) {
                // Only a MenuItem of type 4 cancels. It sets dirty on the current screen, which
                // the transfer loops read as a cancel, and notifyAll wakes any thread waiting on
                // the token inside fetchData or storeData.
                if (command instanceof MenuItem && ((MenuItem) command).type == 4) {
                    synchronized (token) {
                        BaseScreen.display.currentScreen.dirty = true;
                        token.notifyAll();
                    }
                }
            }
        };
        screen.showWithCallbackAndData(title, null, token);
        StatusDisplay status;
        if ((status = screen.component) != null) {
            status.listener = cancelListener;
        }
    }

    /**
     * Writes the data pulled from the DataSink into a newly created file and reports the result
     * through onEvent.
     */
    private void downloadFile() {
        BaseScreen screen = display.currentScreen;
        FileConnection fileconnection;
        fileconnection = createFile(filePath);
        if (fileconnection == null) {
            listener.onEvent("", filePath, (byte) 2);
            return;
        }

        String name = fileconnection.getName();
        String url = fileconnection.getURL();

        final Object token = new Object();
        showProgress(screen,
                Strings.get("Downloading")
                        + '\n' + filePath,
                token);

        int bytesWritten = 0;
        OutputStream outputstream = null;
        try {
            outputstream = fileconnection.openOutputStream();
        } catch (Exception ignored) {
        }
        if (outputstream == null) {
            listener.onEvent(url, name, (byte) 2);
            return;
        }
        System.gc();
        // The chunk is a tenth of the free memory recorded by the main instance, capped at 400000.
        // For example, 2,000,000 free bytes give 200000, and 9 free bytes give 0, which aborts.
        int chunkSize = (int) (MORANGE.instance.freeMemory / 10L);
        if (chunkSize == 0) {
            screen.showWithType(Strings.get("Memory not enough."), 1);
            listener.onEvent(url, name, (byte) 3);
            return;
        }
        if (chunkSize > 400000) {
            chunkSize = 400000;
        }
        // A one-element array lets fetchData update the total size; the progress and success
        // checks use its current value.
        int[] refActualSize = new int[1];
        refActualSize[0] = fileSize;
        byte[] chunk;
        // Stops when fetchData returns null or an empty chunk, when a write fails, or when the
        // screen is marked dirty by a cancel.
        while ((chunk = listener.fetchData(bytesWritten, chunkSize, token, refActualSize)) != null && !screen.dirty) {
            if (chunk == null || chunk.length == 0) {
                break;
            }
            try {
                outputstream.write(chunk, 0, chunk.length);
            } catch (Exception exception) {
                MORANGE.logMessage("dl: " + exception);
                break;
            }
            bytesWritten += chunk.length;
            if (refActualSize[0] > 0 && screen.component != null) {
                // Percentage done; for example, 150000 of 600000 bytes gives 25.
                screen.component.progress = bytesWritten * 100
                        / refActualSize[0];
            }
        }
        String message;
        // Success requires the written count to equal the final total exactly. Otherwise dirty
        // decides between cancelled (1) and failed (3).
        if (bytesWritten == refActualSize[0]) {
            screen.clearTitle();
            message = Strings.get("File saved at:") + '\n'
                    + fileconnection.getPath();
            listener.onEvent(url, name, (byte) 0);
        } else {
            screen.clearTitle();
            if (screen.dirty) {
                message = Strings.get("Cancelled by user.");
                listener.onEvent(url, name, (byte) 1);
            } else {
                message = Strings.get("Saving failed.");
                listener.onEvent(url, name, (byte) 3);
            }
        }
        try {
            if (outputstream != null) {
                outputstream.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (fileconnection != null) {
                fileconnection.close();
            }
        } catch (Exception ignored) {
        }
        StreamUtil.showScreenWithText(screen, message, true);
        // Returns from the browser only if it is still the shown screen.
        if (isCurrent()) {
            goBack();
        }
    }

    /**
     * Reads the file at uploadPath in chunks starting at offset and hands each chunk to storeData
     * until the whole file is sent, a call fails or the user cancels.
     */
    private void uploadFile() {
        BaseScreen screen = display.currentScreen;
        FileConnection fileconnection;
        fileconnection = openConnection(uploadPath,
                Connector.READ);
        if (fileconnection == null) {
            listener.onEvent("", "", (byte) 2);
            return;
        }

        String name = fileconnection.getName();
        String url = fileconnection.getURL();

        final Object token = new Object();
        showProgress(screen, Strings.get("Uploading"), token);
        DataInputStream datainputstream = null;
        try {
            datainputstream = fileconnection.openDataInputStream();
        } catch (Exception ignored) {
        }
        if (datainputstream == null) {
            showNoPermission(screen);
            listener.onEvent(url, name, (byte) 2);
            return;
        }

        String fileName = null;
        long size = 0L;
        long modified = 0L;
        try {
            fileName = fileconnection.getName();
            modified = fileconnection.lastModified();
            size = fileconnection.fileSize();
        } catch (Exception exception) {
            MORANGE.logMessage("up1: " + exception);
        }
        // Computed once from the URL, path, size and modification time, then passed unchanged with
        // every chunk.
        String hash = new PasswordEncoder().encodeString(uploadUrl + uploadPath + size + modified);

        screen.setLabel(Strings.get("Uploading") + '\n' + fileName);

        System.gc();
        int chunkSize = (int) (MORANGE.instance.freeMemory / 10L);
        if (chunkSize == 0) {
            screen.showWithType(Strings.get("Memory not enough."),
                    1);
            listener.onEvent(url, name, (byte) 3);
            return;
        }
        if (chunkSize > 400000) {
            chunkSize = 400000;
        }
        // The chunk is capped at the file size as well. For example, a 1000-byte file with 50000
        // free bytes gives 5000, then 1000.
        if (chunkSize > size) {
            chunkSize = (int) size;
        }
        byte[] chunk;
        chunk = StreamUtil.allocBytes(chunkSize);
        if (chunk == null) {
            screen.showWithType(Strings.get("Memory not enough."), 1);
            listener.onEvent(url, name, (byte) 3);
            return;
        }
        int offset = this.offset;
        int remaining = (int) size - offset;
        try {
            // resume after the part already sent
            datainputstream.skipBytes(offset);
        } catch (Exception exception) {
            MORANGE.logMessage("up3: " + exception);
        }
        for (; !screen.dirty && remaining > 0; ) {
            // The last chunk is reallocated to exactly the bytes left, so readFully does not read
            // past the end. For example, size 1000 with a 400-byte chunk sends 400, 400, then 200.
            if (remaining < chunk.length) {
                System.gc();
                chunk = StreamUtil.allocBytes(remaining);
            }
            try {
                datainputstream.readFully(chunk);
                System.out.println("Heap: " + Runtime.getRuntime().freeMemory());
            } catch (Exception exception1) {
                MORANGE.logMessage("up2: " + exception1);
                break;
            }
            byte result;
            // Any non-zero result from storeData stops the upload as failed, or as cancelled if
            // dirty is set.
            if ((result = listener.storeData(uploadUrl, hash, fileName, (int) size, offset, chunk, token)) != 0) {
                break;
            }
            offset += chunk.length;
            remaining -= chunk.length;
            if (screen.component != null) {
                screen.component.progress = offset * 100
                        / (int) size;
            }
        }
        String message;
        // Only a fully sent file counts as uploaded; the offset includes the bytes skipped at the
        // start.
        if (offset == size) {
            screen.clearTitle();
            message = Strings.get("File uploaded.");
            listener.onEvent(url, name, (byte) 0);
        } else {
            screen.clearTitle();
            if (screen.dirty) {
                message = Strings.get("Cancelled by user.");
                listener.onEvent(url, name, (byte) 1);
            } else {
                message = Strings.get("Uploading failed.");
                listener.onEvent(url, name, (byte) 3);
            }
        }
        try {
            if (datainputstream != null) {
                datainputstream.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (fileconnection != null) {
                fileconnection.close();
            }
        } catch (Exception ignored) {
        }
        StreamUtil.showScreenWithText(screen, message, true);
        if (isCurrent()) {
            goBack();
        }
    }

    /**
     * Entry point for the transfer thread; modes 2 and 3 do nothing here.
     */
    public final void run() {
        if (mode == 1) {
            downloadFile();
        } else if (mode == 4) {
            uploadFile();
        }
    }

    /**
     * "Open" is offered only when the selected row is a folder.
     */
    public final void addCommands(Vector vector) {
        Widget selected = getSelectedItem();
        if (selected != null && selected.getUserData() instanceof FileEntry
                && ((FileEntry) selected.getUserData()).isDirectory()) {
            addCommandSorted(vector, openCommand);
        }
        addCommandSorted(vector, okCommand);
        addCommandSorted(vector, refreshCommand);
        addCommandSorted(vector, backCommand);
    }

    /**
     * Returns false for commands it does not handle, so other handlers can take them.
     */
    public final boolean onCustomCommand(Command command) {
        if (command == okCommand) {
            // The transfer runs on its own thread, because run blocks on file and DataSink calls.
            new Thread(this).start();
        } else if (command == refreshCommand) {
            openDirectoryAsync(null);
        } else if (command == openCommand) {
            onItemAction(super.getSelectedItem());
        } else if (command == useFileCommand) {
            // The payload is taken and cleared before the callback. Mode 2 hands over the name and
            // bytes, and other modes hand over the URL, name, size and modification time.
            goBack();
            FileEntry entry = (FileEntry) useFileCommand.payload;
            useFileCommand.payload = null;
            if (mode == 2) {
                listener.logFile(entry.name, entry.data);
            } else {
                listener.onProgress(entry.url, entry.name, entry.size, entry.lastModified);
            }
        } else if (command == backCommand3) {
            useFileCommand.payload = null;
            display.currentScreen.goBack();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Called from the listing thread to reach the private openDirectory.
     */
    public static void runOpenDirectory(FileBrowser browser, String name) {
        browser.openDirectory(name);
    }

    public static void runPreviewFile(FileBrowser browser, String fileName) {
        browser.previewFile(fileName);
    }
}
