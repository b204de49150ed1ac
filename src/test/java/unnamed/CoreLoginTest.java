package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The login form with an empty field and with a wrong password (the right one: HomeAfterLoginTest). */
public class CoreLoginTest {
    @Test
    public void emptyFieldAndWrongPassword() throws Exception {
        Harness.start();
        LoginForm form = Harness.loginForm();
        ((LinkWidget) Harness.field(form, "usernameField")).setText("alice");
        Harness.command("Login");
        assertEquals("Please input username and password.", Harness.message());
        Harness.command("OK");

        ((LinkWidget) Harness.field(form, "passwordField")).setText("wrong");
        Harness.command("Login");
        Harness.waitFor("the wrong password message",
                () -> "Unable to login. Please check username and password.".equals(Harness.message()));
        // the form saved alice as the auto-login user; the refused login cleared it and her saved password
        assertEquals("", ConfigStore.loadConfig("DEFAULT_USER"));
        assertEquals("", ConfigStore.loadConfig("PASSWORD_alice@localhost"));
        Harness.command("OK");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
    }
}
