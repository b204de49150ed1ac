package unnamed;

import org.junit.Test;

/**
 * The login result codes 4 (banned), 2 (maintenance) and 3 (too many clients) as the user sees them, and a
 * refused registration. The password goes as its MD5 digest (HashedPassword on): dave is found banned only if the
 * stand-in matched the digest.
 */
public class CoreLoginResultsTest {
    private static void login(String user, String password, String expected) throws Exception {
        LoginForm form = Harness.loginForm();
        ((LinkWidget) Harness.field(form, "usernameField")).setText(user);
        ((LinkWidget) Harness.field(form, "passwordField")).setText(password);
        Harness.command("Login");
        Harness.waitFor("\"" + expected + "\"", () -> expected.equals(Harness.message()));
        Harness.command("OK");
    }

    @Test
    public void refusedLogins() throws Exception {
        Harness.start("HashedPassword: 1");
        login("dave", "dave1", "This account has been disabled.");
        Harness.server.maintenance = true;
        login("alice", "alice1", "Server is under maintenance. Please try again later.");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen && Harness.message() == null);
        Harness.follow("Register Now"); // the stand-in refuses registrations in maintenance too
        Harness.waitFor("the refusal", () -> "Registration failed. Please try again later.".equals(Harness.message()));
        Harness.command("OK");
        Harness.server.maintenance = false;
        Harness.server.maxClients = 0;
        login("alice", "alice1", "Server is under maintenance. Please try again later.");
    }
}
