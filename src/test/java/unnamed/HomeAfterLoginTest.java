package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 4, job 7 (first part): logging in through the login form shows the home portal page the stand-in serves. */
public class HomeAfterLoginTest {
    @Test
    public void loginFormReachesHome() throws Exception {
        Harness.start();
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        WelcomeScreen welcome = (WelcomeScreen) Harness.screen();
        welcome.onItemAction((Widget) Harness.field(welcome, "loginButton"));
        Harness.waitFor("the login form", () -> Harness.screen() instanceof LoginForm);
        LoginForm form = (LoginForm) Harness.screen();
        ((LinkWidget) Harness.field(form, "usernameField")).setText("alice");
        ((LinkWidget) Harness.field(form, "passwordField")).setText("alice1");
        Harness.command("Login");
        Harness.waitFor("the home page", () -> HomeScreen3.getInstance().browser.currentPage.isCurrent());
        BrowserPage home = (BrowserPage) Harness.screen();
        assertTrue(Harness.describe(), home.tab == HomeScreen3.getInstance().browser && Harness.text(home).contains("Email"));
    }
}
