package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Issue 4, job 4: Register Now makes a user on the stand-in, shows it and logs in (after a Logout too); Feel It logs in with it again. */
public class CoreRegisterTest {
    private static final Pattern NOTE = Pattern.compile("Please take note:\nUsername: (\\w+)\nPassword: (\\w+)");

    @Test
    public void registerThenFeelIt() throws Exception {
        Harness.start();
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        Harness.follow("Register Now");
        Harness.waitFor("the new account", () -> NOTE.matcher(String.valueOf(Harness.message())).matches());
        Matcher note = NOTE.matcher(Harness.message());
        assertTrue(note.matches() && Harness.server.users.check(note.group(1), note.group(2)));
        Harness.command("OK");
        home(note.group(1));

        logout(note.group(1));
        // after a Logout, Register Now makes another user (not the one logged out)
        Harness.follow("Register Now");
        Harness.waitFor("another new account", () -> NOTE.matcher(String.valueOf(Harness.message())).matches() && !note.group().equals(Harness.message()));
        Matcher second = NOTE.matcher(Harness.message());
        assertTrue(second.matches() && Harness.server.users.check(second.group(1), second.group(2)));
        Harness.command("OK");
        home(second.group(1));

        logout(second.group(1));
        Harness.follow("Feel It");
        Harness.waitFor("the same account", () -> second.group().equals(Harness.message()));
        Harness.command("OK");
        home(second.group(1));
    }

    private static void home(String user) throws Exception {
        Harness.waitFor("the home page", () -> HomeScreen3.getInstance().getHomePage().isCurrent() && Harness.server.session(user) != null
                && Harness.text(HomeScreen3.getInstance().getHomePage()).contains("Welcome, " + user) && Harness.message() == null);
    }

    private static void logout(String user) throws Exception {
        Harness.command("Logout");
        Harness.command("Yes");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen && Harness.message() == null
                && Harness.server.session(user) == null);
    }
}
