package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Issue 4, job 4: Register Now makes a user on the stand-in, shows it and logs in; later Feel It logs in with it again. */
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
        Harness.waitFor("the home page", () -> HomeScreen3.getInstance().getHomePage().isCurrent()
                && Harness.server.session(note.group(1)) != null);

        Harness.command("Logout");
        Harness.command("Yes");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen && Harness.message() == null
                && Harness.server.session(note.group(1)) == null);
        Harness.follow("Feel It");
        Harness.waitFor("the same account", () -> note.group().equals(Harness.message()));
        Harness.command("OK");
        Harness.waitFor("the home page", () -> HomeScreen3.getInstance().getHomePage().isCurrent()
                && Harness.server.session(note.group(1)) != null);
    }
}
