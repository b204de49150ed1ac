package unnamed;

import org.junit.Test;
import javax.microedition.lcdui.*;
import java.io.*;

public class ChatScratch5Test {
    @Test
    public void explore() throws Exception {
        Harness.startAtHome();
        ChatAccounts acc = ChatKit.addFirstAccount("alice", "alice1");
        ((HomeScreen) ComponentRegistry.lookup("HomeInterface")).onShow();
        Harness.waitFor("home", () -> HomeScreen3.getInstance().getHomePage().isCurrent() && !HomeScreen3.getInstance().getHomePage().items.isEmpty());
        Harness.follow("Settings");
        Harness.waitFor("the settings page", () -> "Settings".equals(Harness.screen().getTitle()) && !((ListScreen) Harness.screen()).items.isEmpty());
        System.out.println("SET " + Harness.text((ListScreen) Harness.screen()));
        Harness.follow("chat");
        Harness.waitFor("chat settings", () -> Harness.screen() instanceof ChatSettings);
        System.out.println("CS " + Harness.describe() + " " + Harness.text((ListScreen) Harness.screen()));
        Harness.follow("Auto login");
        System.out.println("CFG " + ConfigStore.loadConfig("CHAT_AUTO_LOGIN"));
        ((HomeScreen) ComponentRegistry.lookup("HomeInterface")).onShow();
        Harness.waitFor("home", () -> HomeScreen3.getInstance().getHomePage().isCurrent() && !HomeScreen3.getInstance().getHomePage().items.isEmpty());
        Harness.command("Logout");
        Harness.command("Yes");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        System.out.println("ACC " + ChatKit.rows(acc));
        WelcomeScreen welcome = (WelcomeScreen) Harness.screen();
        welcome.onItemAction((Widget) Harness.field(welcome, "loginButton"));
        Harness.waitFor("the login form", () -> Harness.screen() instanceof LoginForm);
        LoginForm form = (LoginForm) Harness.screen();
        ((LinkWidget) Harness.field(form, "usernameField")).setText("alice");
        ((LinkWidget) Harness.field(form, "passwordField")).setText("alice1");
        Harness.command("Login");
        for (int k = 0; k < 30; k++) { System.out.println("POLL " + ChatKit.rows(acc) + " " + Harness.describe()); Thread.sleep(200); }
        Harness.waitFor("the home page", () -> HomeScreen3.getInstance().browser.currentPage.isCurrent());
        Thread.sleep(2000);
        System.out.println("ACC " + ChatKit.rows(acc));
    }
}
