package unnamed;

import org.junit.Test;

/** Issue 4: the stand-in's login result codes 4 (banned), 2 (maintenance) and 3 (too many clients) as the user sees them. */
public class CoreLoginResultsTest {
    private static void login(String user, String password, String expected) throws Exception {
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen && Harness.message() == null);
        Harness.follow("Login");
        Harness.waitFor("the login form", () -> Harness.screen() instanceof LoginForm);
        LoginForm form = (LoginForm) Harness.screen();
        ((LinkWidget) Harness.field(form, "usernameField")).setText(user);
        ((LinkWidget) Harness.field(form, "passwordField")).setText(password);
        Harness.command("Login");
        Harness.waitFor("\"" + expected + "\"", () -> expected.equals(Harness.message()));
        Harness.command("OK");
    }

    @Test
    public void refusedLogins() throws Exception {
        Harness.start();
        login("dave", "dave1", "This account has been disabled.");
        Harness.server.maintenance = true;
        login("alice", "alice1", "Server is under maintenance. Please try again later.");
        Harness.server.maintenance = false;
        Harness.server.maxClients = 0;
        login("alice", "alice1", "Server is under maintenance. Please try again later.");
    }
}
