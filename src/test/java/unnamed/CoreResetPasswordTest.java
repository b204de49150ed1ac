package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Retrieve Password on the login form opens the ResetPwdUrl page, which gives bob a new password.
 * Before login the client fetches pages by HTTP from BSU (WebScreen.sendRequest), which morange.jad names; no box is
 * left once bob logs in with it.
 */
public class CoreResetPasswordTest {
    @Test
    public void retrievePassword() throws Exception {
        Harness.start(); // morange.jad names ResetPwdUrl and BSU
        Harness.loginForm();
        Harness.command("Retrieve Password");
        BrowserPage page = WebOpenPageTest.page("Retrieve password");
        ((LinkWidget) Harness.item(page, "username")).setText("bob");
        Harness.follow("Get a new password");
        Pattern answer = Pattern.compile("(?s).*The new password of bob is (\\w+).*");
        Harness.waitFor("the new password", () -> answer.matcher(Harness.text((ListScreen) Harness.screen())).matches());
        Matcher m = answer.matcher(Harness.text((ListScreen) Harness.screen()));
        assertTrue(m.matches() && Harness.server.users.check("bob", m.group(1)));

        Harness.command("Back"); // to the form page, then to the login form
        WebOpenPageTest.page("Retrieve password");
        Harness.command("Back");
        Harness.waitFor("the login form", () -> Harness.screen() instanceof LoginForm);
        LoginForm form = (LoginForm) Harness.screen();
        ((LinkWidget) Harness.field(form, "usernameField")).setText("bob");
        ((LinkWidget) Harness.field(form, "passwordField")).setText(m.group(1));
        Harness.command("Login");
        Harness.waitFor("bob's home page", () -> HomePortal.getInstance().getHomePage().isCurrent()
                && Harness.text(HomePortal.getInstance().getHomePage()).contains("Welcome, bob"));
        Harness.pause(3000); // what the page request queued before login would bring
        Harness.waitFor("no box", () -> Harness.message() == null && Harness.screen().getTitle().equals("Home"));
    }
}
