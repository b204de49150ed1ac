package unnamed;

import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import org.junit.Test;

/** '*' shows a debug build's log, with the start-up and connection lines, and its commands work. */
public class CoreDebugLogTest {
    @Test
    public void debugLog() throws Exception {
        Harness.startAtHome("DEBUG: 1"); // a debug build keeps 200 lines, else 50
        DebugScreen log = MORANGE.instance.log;
        BaseScreen home = Harness.screen();
        UiKit.keys('*');
        Harness.waitFor("the log", () -> Harness.screen() == log);
        UiKit.keys('*');
        Harness.waitFor("back home", () -> Harness.screen() == home);
        UiKit.keys('*');
        Harness.waitFor("the log", () -> Harness.screen() == log);
        Harness.waitFor("the server list line", () -> Harness.text(log).contains("] SGS: socket://127.0.0.1:" + Harness.server.port));
        String lines = Harness.text(log);
        assertTrue(lines, lines.matches("(?s).*\\] Started at [A-Z][a-z]{2} \\d{1,2} \\d\\d:\\d\\d\n.*\\] Version: 1\\.0\\.0\n.*"));
        assertTrue(lines, lines.contains("] Login: succeeded.\n"));

        Harness.command("Info");
        Harness.waitFor("the device information", () -> Harness.screen() != log
                && Harness.text((ListScreen) Harness.screen()).contains("Configuration: "));
        Harness.command("Back");
        Harness.waitFor("the log", () -> Harness.screen() == log);
        Harness.command("Clear");
        Harness.waitFor("an empty log", () -> log.items.isEmpty());
        Harness.command("GC");
        Harness.command("Exit");
        Harness.waitFor("the visited URLs saved on exit", () -> RecordStoreWrapper.readFirstRecord("VisitedUrls") != null);
    }
}
