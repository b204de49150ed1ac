package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Logging in through the login form shows the home portal page the stand-in serves;
 * also when the first server of the list fails during the login.
 */
public class HomeAfterLoginTest {
    @Test
    public void loginFormReachesHome() throws Exception {
        // the descriptor's first server takes the login, begins a reply and resets: the next one logs in
        java.net.ServerSocket first = new java.net.ServerSocket(0);
        Thread dead = new Thread(() -> {
            try (java.net.Socket s = first.accept()) {
                java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
                in.readFully(new byte[in.readInt()]);
                s.getOutputStream().write(new byte[] {0, 0, 0, 100});
                Thread.sleep(3000);
                s.setSoLinger(true, 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        dead.setDaemon(true);
        dead.start();
        Harness.serve();
        Harness.start("SvrI: socket://127.0.0.1:" + first.getLocalPort() + ",socket://127.0.0.1:" + Harness.server.port);
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        WelcomeScreen welcome = (WelcomeScreen) Harness.screen();
        welcome.onItemAction((Widget) Harness.field(welcome, "loginButton"));
        Harness.waitFor("the login form", () -> Harness.screen() instanceof LoginForm);
        LoginForm form = (LoginForm) Harness.screen();
        ((LinkWidget) Harness.field(form, "usernameField")).setText("alice");
        ((LinkWidget) Harness.field(form, "passwordField")).setText("alice1");
        Harness.command("Login");
        Harness.waitFor("the home page", () -> HomePortal.getInstance().browser.currentPage.isCurrent());
        BrowserPage home = (BrowserPage) Harness.screen();
        assertTrue(Harness.describe(), home.tab == HomePortal.getInstance().browser && Harness.text(home).contains("Email"));
    }
}
