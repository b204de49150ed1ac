package unnamed;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class FilesScratchTest {
    static void p(String s) { System.out.println("XX " + s + " | " + Harness.describe()); }
    static FileItem find(FileBrowser2 b, String name) {
        for (int i = 0; i < b.items.size(); i++) { FileItem f = (FileItem) b.items.elementAt(i); if (name.equals(f.getString((byte) 1))) return f; }
        return null;
    }
    static String names(FileBrowser2 b) { StringBuilder s = new StringBuilder(); for (int i = 0; i < b.items.size(); i++) { FileItem f = (FileItem) b.items.elementAt(i); s.append(f.getString((byte)1)).append("[").append(f.getString((byte)0)).append(",").append(f.getString((byte)3)).append(",").append(f.getString((byte)4)).append("] ");} return s.toString(); }
    @Test
    public void explore() throws Exception {
        Harness.start("USERNAME: alice", "PASSWORD: alice1");
        File alice = new File(Harness.server.dataDir, "files/alice");
        new File(alice, "Docs").mkdirs();
        Files.write(new File(alice, "Docs/note.txt").toPath(), "hello note".getBytes());
        Files.write(new File(alice, "pic.dat").toPath(), new byte[3000]);
        File bob = new File(Harness.server.dataDir, "files/bob");
        bob.mkdirs();
        Files.write(new File(bob, ".share").toPath(), "alice\n".getBytes());
        Files.write(new File(bob, "b.txt").toPath(), "bob text".getBytes());
        Harness.waitFor("home", () -> HomeScreen3.getInstance().browser.currentPage.isCurrent());
        ListScreen.dispatchProtocol("mospace:ShowSpaces");
        FileBrowser2 b = FileBrowser2.getInstance();
        Harness.waitFor("spaces", () -> b.isCurrent() && b.items.size() == 2);
        p("spaces " + names(b));
        b.onItemAction(find(b, "MoSpace"));
        Harness.waitFor("alice space", () -> find(b, "Docs") != null);
        p("alice " + names(b));
        b.onItemAction(find(b, "Docs"));
        Harness.waitFor("Docs", () -> find(b, "note.txt") != null);
        p("docs " + names(b));
        b.onItemAction(find(b, ".."));
        Harness.waitFor("up", () -> find(b, "pic.dat") != null);
        p("up " + names(b));
        // properties + quota
        b.selectIndex(b.items.indexOf(find(b, "pic.dat")));
        Harness.command("Quota");
        Thread.sleep(1500);
        p("quota msg=" + Harness.message());
        Harness.command("OK");
        b.onItemAction(find(b, "pic.dat"));
        Thread.sleep(500);
        p("action screen");
        Harness.command("Properties");
        p("props msg=" + Harness.message());
        Harness.command("OK");
        Harness.command("Download");
        Thread.sleep(1500);
        p("download");
        ListScreen fb = (ListScreen) Harness.screen();
        for (int i = 0; i < fb.items.size(); i++) { Widget w = (Widget) fb.items.elementAt(i); System.out.println(" w " + w.getClass().getSimpleName() + " label=" + w.getLabel2() + " " + w.getUserData() + (w.getUserData() instanceof FileEntry ? ((FileEntry) w.getUserData()).path : "")); }
        fb.onItemAction((Widget) fb.items.elementAt(0));
        Thread.sleep(1000);
        p("in c");
        for (int i = 0; i < fb.items.size(); i++) { Widget w = (Widget) fb.items.elementAt(i); System.out.println(" w " + w.getClass().getSimpleName() + " label=" + w.getLabel2() + " " + w.getUserData() + (w instanceof ListRow ? ((ListRow) w).getTitle3() : "")); }
        fb.onItemAction((Widget) fb.items.elementAt(fb.items.size() - 1));
        for (int i = 0; i < 20; i++) { Thread.sleep(300); p("dl msg=" + Harness.message() + " " + (Harness.screen().component == null ? "" : Harness.screen().component.progress)); }
        System.out.println(java.util.Arrays.toString(new File(Harness.home, ".microemulator/filesystem/c").list()));
    }
}
