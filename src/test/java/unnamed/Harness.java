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
        home = Files.createTempDirectory("morange-test").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        server = new standin.Server(freePort(), freePort(), new File(home, "server"));
        server.start();
        Map<String, String> jad = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File("morange.jad").toPath(), StandardCharsets.UTF_8)) {
            put(jad, line);
        }
        jad.put("SvrI", "socket://127.0.0.1:" + server.port);
        jad.put("SvrA", "http://127.0.0.1:" + server.httpPort);
        for (String line : jadLines) {
            put(jad, line);
        }
        File jadFile = new File(home, "test.jad");
        try (FileWriter w = new FileWriter(jadFile)) {
            for (Map.Entry<String, String> e : jad.entrySet()) {
                w.write(e.getKey() + ": " + e.getValue() + "\n");
            }
        }
        final String[] args = {"--usesystemclassloader", "--propertiesjad", jadFile.getPath(), "Main.MORANGE"};
        Thread t = new Thread(() -> org.microemu.app.Headless.main(args), "emulator");
        t.setDaemon(true);
        t.start();
        waitFor("the program to start", () -> MORANGE.instance != null && BaseScreen.display != null
                && BaseScreen.display.currentScreen != null && !(BaseScreen.display.currentScreen instanceof LoginManager));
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
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what + "; screen: " + describe());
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

    /** Chooses a command of the current screen by its label: a message box button if a box is open, else a menu command. */
    public static void command(String label) throws Exception {
        BaseScreen s = screen();
        if (s.component != null) {
            Vector buttons = (Vector) field(s.component, "buttons");
            for (int i = 0; i < buttons.size(); i++) {
                if (((Command) buttons.elementAt(i)).getLabel().equals(label)) {
                    java.lang.reflect.Method activate = StatusDisplay.class.getDeclaredMethod("activate", int.class);
                    activate.setAccessible(true);
                    activate.invoke(s.component, i);
                    return;
                }
            }
        }
        Vector menu = s.getMenuItems();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            Command c = (Command) menu.elementAt(i);
            if (c.getLabel().equals(label)) {
                s.getCommandListener().commandAction(c, BaseScreen.display);
                return;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + describe());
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

    /** Presses and releases a key on the canvas. */
    public static void key(int keyCode) {
        BaseScreen.display.keyPressed(keyCode);
        BaseScreen.display.keyReleased(keyCode);
    }
}
