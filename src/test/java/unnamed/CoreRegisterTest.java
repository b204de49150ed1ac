package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Register Now makes a user on the stand-in, shows it and logs in (after a Logout too); Feel It logs in with it again. */
public class CoreRegisterTest {
    private static final Pattern NOTE = Pattern.compile("Please take note:\nUsername: (\\w+)\nPassword: (\\w+)");

    @Test
    public void registerThenFeelIt() throws Exception {
        Harness.start();
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        Matcher note = register("");
        logout(note.group(1));
        // after a Logout, Register Now makes another user (not the one logged out)
        Matcher second = register(note.group());
        logout(second.group(1));
        Harness.follow("Feel It");
        Harness.waitFor("the same account", () -> second.group().equals(Harness.message()));
        Harness.command("OK");
        home(second.group(1));
    }

    /** Register Now: a new user (its note other than before) on the stand-in, OK, home as that user; the note. */
    private static Matcher register(String before) throws Exception {
        Harness.follow("Register Now");
        Harness.waitFor("a new account", () -> NOTE.matcher(String.valueOf(Harness.message())).matches() && !before.equals(Harness.message()));
        Matcher note = NOTE.matcher(Harness.message());
        assertTrue(note.matches() && Harness.server.users.check(note.group(1), note.group(2)));
        Harness.command("OK");
        home(note.group(1));
        return note;
    }

    private static void home(String user) throws Exception {
        Harness.waitFor("the home page", () -> HomePortal.getInstance().getHomePage().isCurrent() && Harness.server.session(user) != null
                && Harness.text(HomePortal.getInstance().getHomePage()).contains("Welcome, " + user) && Harness.message() == null);
    }

    private static void logout(String user) throws Exception {
        Harness.command("Logout");
        Harness.command("Yes");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen && Harness.message() == null
                && Harness.server.session(user) == null);
    }
}
