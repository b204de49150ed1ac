package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * "Auto login for me" from Settings ▸ chat is kept across a restart: the next start logs
 * the account in by itself and the row shows it on; following the row turns it off.
 */
public class ChatSettingsTest {
    /** The first run: logs in without "Auto login for me" (the next start stops at login), adds an account, turns chat auto login on. */
    public static void main(String[] args) {
        Harness.firstRunMain(args, () -> {
            Harness.start();
            login(false);
            ChatKit.addFirstAccount("alice", "alice1");
            ChatKit.backTo(HomePortal.getInstance().getHomePage());
            chatSettings();
            Harness.follow("Auto login for me");
            assertEquals("1", ConfigStore.loadConfig("CHAT_AUTO_LOGIN"));
            return null;
        });
    }

    @Test
    public void autoLoginForMe() throws Exception {
        Harness.firstRun(ChatSettingsTest.class);
        Harness.start();
        // the new stand-in holds no IM accounts: alice's is saved again there before she logs in
        try (Harness.Peer alice = new Harness.Peer("alice", "alice1")) {
            ChatKit.post(alice, "moapp:moim:SaveAccount", "type", "1", "id", "alice", "password", "alice1");
        }
        login(true);
        ChatKit.openChats();
        Harness.command("Accounts");
        ChatAccounts accounts = ChatAccounts.getInstance();
        Harness.waitFor("the account logged in by itself", () -> accounts.isCurrent() && ChatKit.rows(accounts).contains("alice | Online"));

        ChatKit.backTo(HomePortal.getInstance().getHomePage());
        chatSettings();
        assertEquals(128, checked());
        Harness.follow("Auto login for me");
        assertEquals("0", ConfigStore.loadConfig("CHAT_AUTO_LOGIN"));
        assertEquals(0, checked());
    }

    /** From the welcome screen, alice's login (the form's "Auto login for me" as offered, or unchecked), up to home. */
    static void login(boolean autoLogin) throws Exception {
        LoginForm form = Harness.loginForm();
        ((LinkWidget) Harness.field(form, "usernameField")).setText("alice");
        ((LinkWidget) Harness.field(form, "passwordField")).setText("alice1");
        if (!autoLogin) {
            Harness.fire(form, (Widget) Harness.field(form, "autoLoginItem"));
        }
        Harness.command("Login");
        ChatKit.page("Home", "Settings");
    }

    /** Home → Settings → chat: the chat settings. */
    static void chatSettings() throws Exception {
        Harness.follow("Settings");
        CoreSettingsRestartTest.settings();
        Harness.follow("chat");
        Harness.waitFor("the chat settings", () -> Harness.screen() instanceof ChatSettings);
    }

    /** The auto login row's "on" mark (flag 128). */
    private static int checked() {
        return (Integer) Harness.field(Harness.item((ListScreen) Harness.screen(), "Auto login for me"), "attributes3") & 128;
    }
}
