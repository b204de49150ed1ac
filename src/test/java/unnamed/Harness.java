package unnamed;

import Main.MORANGE;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

/**
 * Test helper: starts the stand-in server on free ports and MORANGE from Main.MORANGE in MicroEmulator's
 * headless device, in this JVM (each test class runs in a JVM of its own), with a test descriptor made
 * from morange.jad pointing at those ports. Record stores live in a fresh folder.
 */
public final class Harness {
    public static standin.Server server;
    public static File home;

    private Harness() {
    }

    /** Starts server and program; extra descriptor lines as "Key: value" override or add to morange.jad's. */
    public static void start(String... jadLines) throws Exception {
        // a start after firstRun (or in its child) keeps its record stores in files under home, else in memory
        boolean files = home != null && server == null;
        if (server == null) {
            serve();
        }
        System.setProperty("user.home", home.getPath());
        Thread watchdog = new Thread(() -> { // a hung program ends its JVM, with its threads' stacks, rather than the run
            pause(200000);
            StringBuilder b = new StringBuilder();
            Thread.getAllStackTraces().forEach((t, stack) -> b.append(t).append("\n  ").append(java.util.Arrays.toString(stack)).append('\n'));
            try {
                Files.write(new File("target/hung-" + System.currentTimeMillis() + ".txt").toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // the halt below still ends the JVM
            }
            Runtime.getRuntime().halt(3);
        });
        watchdog.setDaemon(true);
        watchdog.start();
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        Map<String, String> jad = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File("morange.jad").toPath(), StandardCharsets.UTF_8)) {
            // the stand-in's addresses (SvrI, SvrA, BSU) on this test's ports
            put(jad, line.replaceAll("127\\.0\\.0\\.1:4018(?!\\d)", "127.0.0.1:" + server.port) // not in a port of 4080x
                    .replaceAll("127\\.0\\.0\\.1:4080(?!\\d)", "127.0.0.1:" + server.httpPort));
        }
        for (String line : jadLines) {
            put(jad, line.replace("$SvrA", jad.get("SvrA"))); // e.g. "BSU: " (none) or "BSU: $SvrA/bsu"
        }
        File jadFile = new File(home, "test.jad");
        try (FileWriter w = new FileWriter(jadFile)) {
            for (Map.Entry<String, String> e : jad.entrySet()) {
                w.write(e.getKey() + ": " + e.getValue() + "\n");
            }
        }
        // the phone's file system (JSR-75 file:///): root folders c/ and e/ under user.home/.microemulator/filesystem
        final String[] args = {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "--rms", files ? "file" : "memory",
            "--propertiesjad", jadFile.getPath(), "Main.MORANGE"};
        Thread t = new Thread(() -> org.microemu.app.Headless.main(args), "emulator");
        t.setDaemon(true);
        t.start();
        waitFor("the program to start", () -> MORANGE.instance != null && BaseScreen.display != null
                && BaseScreen.display.currentScreen != null && !(BaseScreen.display.currentScreen instanceof LoginManager));
    }

    /** Starts the stand-in on free ports before start() starts the program, for a test that sets it up first (a paid user). */
    public static standin.Server serve() throws IOException {
        if (home == null) {
            home = Files.createTempDirectory("morange-test").toFile();
        }
        server = new standin.Server(freePort(), freePort(), new File(home, "server"));
        server.start();
        return server;
    }

    /**
     * The program's first start, for tests about the next start: runs driver.main(home folder) in a child JVM, where
     * it sets Harness.home to that folder, calls start() and drives the program. The record stores it leaves there
     * (and the stand-in's data) are what the next start() in this JVM begins with.
     */
    public static void firstRun(Class<?> driver) throws Exception {
        home = Files.createTempDirectory("morange-test").toFile();
        File log = new File(home, "first-run.log");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), driver.getName(), home.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        if (!p.waitFor(90, java.util.concurrent.TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        if (p.exitValue() != 0) {
            String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            throw new AssertionError("the first run failed: exit " + p.exitValue() + "\n" + out.substring(Math.max(0, out.length() - 3000)));
        }
    }

    /** main() of a firstRun driver: works on the folder args[0], runs drive (which starts the program), exits 0, or 1 on failure. */
    public static void firstRunMain(String[] args, Callable<?> drive) {
        try {
            home = new File(args[0]);
            drive.call();
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.out.flush();
            Runtime.getRuntime().halt(1); // no more log after the failure
        }
    }

    private static void put(Map<String, String> jad, String line) {
        int colon = line.indexOf(':');
        if (colon > 0) {
            jad.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Waits up to 20 s for a condition, failing the test with what was awaited. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        RuntimeException last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (RuntimeException e) { // the screen changed while the condition looked at it: look again
                last = e;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what + "; screen: " + describe(), last);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static BaseScreen screen() {
        return BaseScreen.display.currentScreen;
    }

    /** The current screen and the text of its message box, if any, for failure messages. */
    public static String describe() {
        BaseScreen s = screen();
        return s == null ? "none" : s.getClass().getSimpleName() + " \"" + s.getTitle() + "\""
                + (message() == null ? "" : " box: " + message());
    }

    /** The message box text on the current screen, or null. */
    public static String message() {
        BaseScreen s = screen();
        return s == null || s.component == null ? null : (String) field(s.component, "message");
    }

    /**
     * Chooses a command of the current screen by its label: a message box button if a box is open, else a menu command
     * (on a text box or the camera, a command of its soft keys).
     */
    public static void command(String label) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !tryCommand(label); pause(100)) {
            if (System.currentTimeMillis() > end) { // a screen may add its commands just after it shows
                throw new AssertionError("no command \"" + label + "\" on " + describe());
            }
        }
    }

    private static boolean tryCommand(String label) throws Exception {
        javax.microedition.lcdui.Displayable d = javax.microedition.lcdui.Display.getDisplay(MORANGE.instance).getCurrent();
        if (d != BaseScreen.display) { // a screen of the device's own (text box, camera): its command as a soft key gives it
            java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector) commands.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, d);
                    return true;
                }
            }
            return false;
        }
        BaseScreen s = screen();
        if (s.component != null) {
            Vector buttons = (Vector) field(s.component, "buttons");
            for (int i = 0; i < buttons.size(); i++) {
                if (((Command) buttons.elementAt(i)).getLabel().equals(label)) {
                    java.lang.reflect.Method activate = StatusDisplay.class.getDeclaredMethod("activate", int.class);
                    activate.setAccessible(true);
                    activate.invoke(s.component, i);
                    return true;
                }
            }
        }
        Vector menu = s.getMenuItems();
        menu = menu == null ? null : (Vector) menu.clone(); // a copy: the screen may rebuild its menu meanwhile
        for (int i = 0; menu != null && i < menu.size(); i++) {
            Command c = (Command) menu.elementAt(i);
            if (c.getLabel().equals(label)) {
                s.getCommandListener().commandAction(c, BaseScreen.display);
                return true;
            }
            // a submenu's commands (e.g. "More")
            if (c instanceof MenuItem && ((MenuItem) c).subItems != null) {
                for (int j = 0; j < ((MenuItem) c).subItems.size(); j++) {
                    menu.addElement(((MenuItem) c).subItems.elementAt(j));
                }
            }
        }
        return false;
    }

    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + o.getClass());
    }

    /** The texts of a list screen's items (text runs, rows' titles and texts, labels), one per line. */
    public static String text(ListScreen page) {
        StringBuilder b = new StringBuilder();
        synchronized (page.items) {
            for (int i = 0; i < page.items.size(); i++) {
                b.append(text((Widget) page.items.elementAt(i))).append('\n');
            }
        }
        return b.toString();
    }

    static String text(Widget w) {
        return w instanceof TextItem ? ((TextItem) w).text : w instanceof ListRow
                ? ((ListRow) w).getTitleText() + " " + ((ListRow) w).getFullText() : w instanceof SnapshotItem
                ? field(w, "label") + " " + ((SnapshotItem) w).altText : w instanceof TableWidget
                ? ((TableWidget) w).getText(0) : String.valueOf(w.getLabel());
    }

    /** The first item of a list screen whose text (as text() gives it) contains the given text, waited for while the page lays out. */
    public static Widget item(ListScreen page, String text) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; pause(100)) {
            synchronized (page.items) {
                for (int i = 0; i < page.items.size(); i++) {
                    Widget w = (Widget) page.items.elementAt(i);
                    if (text(w).contains(text)) {
                        return w;
                    }
                }
            }
        }
        throw new AssertionError("no item \"" + text + "\" on " + describe() + ":\n" + text(page));
    }

    /** From the welcome screen (no box open), its Login row followed: the login form. */
    static LoginForm loginForm() throws Exception {
        waitFor("the welcome screen", () -> screen() instanceof WelcomeScreen && message() == null);
        follow("Login");
        waitFor("the login form", () -> screen() instanceof LoginForm);
        return (LoginForm) screen();
    }

    /** Waits for an options list (SearchableList) to show, laid out with its first choice focused. */
    static ListScreen options() throws Exception {
        waitFor("the options", () -> screen() instanceof SearchableList && ((ListScreen) screen()).pendingSelect < 0);
        UiKit.settle((ListScreen) screen());
        return (ListScreen) screen();
    }

    /** In an options list, moves the focus to the row at index with the Up and Down keys and chooses it with OK. */
    static void choose(ListScreen options, int index) throws Exception {
        focusWithKeys(options, index);
        command("OK");
    }

    /** Moves the focus of a list to the item at index with the Up and Down keys (the list scrolls with it). */
    static void focusWithKeys(ListScreen list, int index) throws Exception {
        for (int i = 0; i < 50 && list.selectedIndex != index; i++) {
            UiKit.keys(list.selectedIndex < index ? UiKit.DOWN : UiKit.UP);
        }
    }

    /** Focuses the item of the current screen showing the given text and presses the centre key on it. */
    public static void follow(String text) throws Exception {
        steady();
        ListScreen page = (ListScreen) screen();
        fire(page, item(page, text));
    }

    /**
     * Waits until the current screen keeps its items for 600 ms, not loading: a page shown from the cache is shown again
     * from the server's answer, with new items and its saved focus.
     */
    static void steady() throws Exception {
        Object[] seen = {null};
        long[] since = {System.currentTimeMillis()};
        waitFor("the screen steady", () -> {
            ListScreen s = (ListScreen) screen();
            Object now = s.items.isEmpty() ? s : s.items.lastElement();
            if (now != seen[0] || s instanceof BrowserPage && ((BrowserPage) s).tab.isLoading()) {
                seen[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] >= 600;
        });
    }

    /** Focuses an item of the page (it must take the focus), scrolled into view, and presses the centre key. */
    public static void fire(ListScreen page, Widget w) throws Exception {
        UiKit.settle(page); // a layout running would move the focus
        page.selectItem(w);
        if (page.getSelectedItem() != w) {
            throw new AssertionError("\"" + text(w) + "\" can't be focused on " + describe());
        }
        if (!page.isItemVisible(page.selectedIndex)) {
            page.scrollToPoint(page.selectedIndex);
        }
        UiKit.keys(UiKit.FIRE);
    }

    /** Starts with auto login as alice (descriptor USERNAME/PASSWORD) and waits for the home portal page. */
    public static void startAtHome(String... jadLines) throws Exception {
        String[] lines = java.util.Arrays.copyOf(jadLines, jadLines.length + 2);
        lines[jadLines.length] = "USERNAME: alice";
        lines[jadLines.length + 1] = "PASSWORD: alice1";
        start(lines);
        waitFor("the home page", () -> HomePortal.getInstance().browser.currentPage.isCurrent()
                && !HomePortal.getInstance().browser.currentPage.items.isEmpty()
                && !(Boolean) field(HomePortal.getInstance(), "refreshPending"));
        steady(); // the login's last replies may show Home again: a page opened before then is covered as it loads
    }

    /** Another user on the stand-in: a bare socket client in the client's framing, logged in with a plain password. */
    public static final class Peer implements AutoCloseable {
        final java.net.Socket socket;
        final java.io.DataInputStream in;
        final java.io.DataOutputStream out;

        public Peer(String user, String password) throws IOException {
            socket = new java.net.Socket("127.0.0.1", server.port);
            socket.setSoTimeout(20000);
            in = new java.io.DataInputStream(socket.getInputStream());
            out = new java.io.DataOutputStream(socket.getOutputStream());
            byte[] block = new byte[128];
            byte[] p = password.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(p, 0, block, 0, Math.min(16, p.length));
            block[19] = 2;
            byte[] u = user.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(u, 0, block, 24, u.length);
            send(0, 3, null, block);
            if (new java.io.DataInputStream(new java.io.ByteArrayInputStream(read(0))).readInt() != 0) {
                throw new IOException("login of " + user + " refused");
            }
        }

        /** Sends a packet: system packet kind (type 0), else a component request of type with its sid. */
        public synchronized void send(int type, int kind, String sid, byte[] body) throws IOException {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream o = new java.io.DataOutputStream(b);
            o.writeInt(type);
            o.writeInt(kind);
            o.writeInt(0);
            if (type != 0) {
                byte[] s = sid.getBytes(StandardCharsets.UTF_8);
                o.writeByte(s.length);
                o.write(s);
            }
            o.write(body);
            out.writeInt(b.size());
            b.writeTo(out);
            out.flush();
        }

        /** The body of the next packet of the given type (after its sid), skipping others. */
        public byte[] read(int type) throws IOException {
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                java.io.DataInputStream f = new java.io.DataInputStream(new java.io.ByteArrayInputStream(frame));
                int t = f.readInt();
                f.readInt();
                f.readInt();
                if (t != 0) {
                    f.skipBytes(f.readUnsignedByte());
                }
                if (t == type) {
                    return java.util.Arrays.copyOfRange(frame, frame.length - f.available(), frame.length);
                }
            }
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    /** Presses and releases a key on the canvas. */
    public static void key(int keyCode) {
        BaseScreen.display.keyPressed(keyCode);
        BaseScreen.display.keyReleased(keyCode);
    }
}
