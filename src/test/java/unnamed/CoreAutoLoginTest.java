package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import Main.MORANGE;

import org.junit.Test;

/** After a login with "Auto login for me", the next start goes straight home; $:AUTO_LOGIN turns it off. */
public class CoreAutoLoginTest {
    /** The first run: logs in by hand with the auto-login box as the form offers it (checked), toggles it off and on. */
    public static void main(String[] args) {
        Harness.firstRunMain(args, () -> {
            Harness.start();
            LoginForm form = Harness.loginForm();
            ((LinkWidget) Harness.field(form, "usernameField")).setText("alice");
            ((LinkWidget) Harness.field(form, "passwordField")).setText("alice1");
            Harness.command("Login");
            Harness.waitFor("alice's session", () -> Harness.server.session("alice") != null && MORANGE.instance.isConnected());
            // the settings row shows the login's choice, and one press turns auto login off, the next on again
            Harness.waitFor("the home page", () -> HomePortal.getInstance().getHomePage().isCurrent() && Harness.message() == null);
            Harness.steady(); // as startAtHome: the login's last replies may show Home again over a page opened before
            Harness.command("Settings");
            CoreSettingsRestartTest.settings();
            assertEquals("\u2713", MORANGE.instance.getVariableValue("$:AUTO_LOGIN"));
            Harness.follow("Auto login for me");
            assertEquals("", ConfigStore.loadConfig("DEFAULT_USER"));
            CoreSettingsRestartTest.settings();
            Harness.follow("Auto login for me");
            assertEquals("alice@localhost", ConfigStore.loadConfig("DEFAULT_USER"));
            return null;
        });
    }

    @Test
    public void nextStartLogsInAndToggleTurnsItOff() throws Exception {
        Harness.firstRun(CoreAutoLoginTest.class);
        Harness.start();
        Harness.waitFor("the home page", () -> HomePortal.getInstance().getHomePage().isCurrent()
                && Harness.server.session("alice") != null);
        assertNull("the welcome screen was shown", WelcomeScreen.instance);
        Harness.steady();

        Harness.command("Settings");
        CoreSettingsRestartTest.settings();
        assertEquals("\u2713", MORANGE.instance.getVariableValue("$:AUTO_LOGIN"));
        Harness.follow("Auto login for me");
        assertEquals("", MORANGE.instance.getVariableValue("$:AUTO_LOGIN"));
        assertEquals("", ConfigStore.loadConfig("DEFAULT_USER"));
    }
}
