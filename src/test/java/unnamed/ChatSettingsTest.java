package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7, job 11: "Auto login for me" from Settings ▸ chat is kept, and after the next login all accounts log in. */
public class ChatSettingsTest {
    @Test
    public void autoLoginForMe() throws Exception {
        Harness.serve().users.setPaid("alice"); // all accounts logging in is for paid accounts
        Harness.startAtHome("KeepAlive: 1000");
        ChatAccounts accounts = ChatKit.addFirstAccount("alice", "alice1");
        ((HomeScreen) ComponentRegistry.lookup("HomeInterface")).onShow();
        ChatKit.page("Home", "Settings");
        Harness.follow("Settings");
        ChatKit.page("Settings", "chat");
        Harness.follow("chat");
        Harness.waitFor("the chat settings", () -> Harness.screen() instanceof ChatSettings);
        Harness.follow("Auto login for me");
        assertEquals("1", ConfigStore.loadConfig("CHAT_AUTO_LOGIN"));
        assertTrue((((Integer) Harness.field(Harness.item((ListScreen) Harness.screen(), "Auto login for me"), "attributes3")) & 128) != 0);
        assertTrue(ChatKit.rows(accounts).contains("alice | Offline"));

        // the link drops; at the next login the offline account logs in too
        standin.Session first = Harness.server.session("alice");
        first.close();
        Harness.waitFor("the account online after the new login", () -> Harness.server.session("alice") != first
                && ChatKit.rows(accounts).contains("alice | Online"));
    }
}
