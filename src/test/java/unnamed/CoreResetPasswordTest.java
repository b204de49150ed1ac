package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Issue 4, job 5: Retrieve Password on the login form opens the ResetPwdUrl page, which gives bob a new password.
 * Before login the client fetches pages by HTTP from BSU (WebScreen.sendRequest), so the descriptor names it.
 */
public class CoreResetPasswordTest {
    @Test
    public void retrievePassword() throws Exception {
        Harness.start("ResetPwdUrl: /resetpwd", "BSU: $SvrA/bsu");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        Harness.follow("Login");
        Harness.waitFor("the login form", () -> Harness.screen() instanceof LoginForm);
        Harness.command("Retrieve Password");
        BrowserPage page = WebOpenPageTest.page("Retrieve password");
        ((LinkWidget) Harness.item(page, "username")).setText("bob");
        Harness.follow("Get a new password");
        Pattern answer = Pattern.compile("(?s).*The new password of bob is (\\w+).*");
        Harness.waitFor("the new password", () -> answer.matcher(Harness.text((ListScreen) Harness.screen())).matches());
        Matcher m = answer.matcher(Harness.text((ListScreen) Harness.screen()));
        assertTrue(m.matches() && Harness.server.users.check("bob", m.group(1)));
    }
}
