package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Files tests' helper: files put in a user's server space or on the phone, MoSpace opened from the home portal. */
final class FilesKit {
    private FilesKit() {
    }

    /** Writes a file of the user's server space ("Docs/a.txt"); returns it. */
    static File space(String user, String path, byte[] data) throws IOException {
        return write(new File(Harness.server.dataDir, "files/" + user + "/" + path), data);
    }

    /** Writes a file of the phone's file system ("c/photos/a.jpg", c and e being the roots); returns it. */
    static File phone(String path, byte[] data) throws IOException {
        return write(new File(Harness.home, ".microemulator/filesystem/" + path), data);
    }

    private static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Taps the home portal's Files link and waits for the spaces. */
    static MoSpaceBrowser open() throws Exception {
        Harness.waitFor("the Files link", () -> Harness.screen() instanceof ListScreen && MailKit.find((ListScreen) Harness.screen(), "mospace:") != null);
        MailKit.click((ListScreen) Harness.screen(), "mospace:");
        MoSpaceBrowser b = MoSpaceBrowser.getInstance();
        Harness.waitFor("the spaces", () -> b.isCurrent() && item("MoSpace") != null);
        return b;
    }

    /** The MoSpace list's row named name, or null. */
    static FileItem item(String name) {
        MoSpaceBrowser b = MoSpaceBrowser.getInstance();
        synchronized (b.items) {
            for (int i = 0; i < b.items.size(); i++) {
                FileItem f = (FileItem) b.items.elementAt(i);
                if (name.equals(f.getString((byte) 1))) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The phone file browser's row (a file, folder, ".." or "Save to here") of that text, or null. */
    static Widget row(ListScreen s, String text) {
        synchronized (s.items) {
            for (int i = 0; i < s.items.size(); i++) {
                Widget w = (Widget) s.items.elementAt(i);
                if (text.equals(w instanceof TableWidget ? ((TableWidget) w).getText(0) : w instanceof ListRow ? ((ListRow) w).getTitleText() : null)) {
                    return w;
                }
            }
        }
        return null;
    }

    /** Waits for the phone browser's row of that text, the folder's listing done, then presses the centre key on it. */
    static void tapPhone(String text) throws Exception {
        Harness.waitFor("the row " + text, () -> Harness.screen() instanceof FileBrowser && row((ListScreen) Harness.screen(), text) != null
                && ((ListScreen) Harness.screen()).canRepaint); // the folder's rows come before its path is kept
        Harness.fire((ListScreen) Harness.screen(), row((ListScreen) Harness.screen(), text));
    }

    /** Taps the row named name and, if next is given, waits for a row named next. */
    static void tap(String name, String next) throws Exception {
        FileItem f = item(name);
        if (f == null) {
            throw new AssertionError("no row " + name + " on " + Harness.describe());
        }
        MoSpaceBrowser.getInstance().onItemAction(f);
        if (next != null) {
            Harness.waitFor("the row " + next, () -> item(next) != null);
        }
    }
}
