package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 4, job 5: Retrieve Password on the login form opens the ResetPwdUrl page, which gives bob a new password. */
public class CoreResetPasswordTest {
    @Test
    public void retrievePassword() throws Exception {
        Harness.start("ResetPwdUrl: /resetpwd", "BSU: $SvrA/bsu");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        Harness.follow("Login");
        Harness.waitFor("the login form", () -> Harness.screen() instanceof LoginForm);
        Harness.command("Retrieve Password");
        Thread.sleep(8000);
        System.out.println("DBG " + Harness.describe());
        BrowserPage page = WebOpenPageTest.page("Retrieve password");
        ((LinkWidget) Harness.item(page, "username")).setText("bob");
        Harness.follow("Retrieve");
        String got = Harness.text(WebOpenPageTest.page("Retrieve password"));
        assertTrue(got, got.contains("The new password of bob is "));
    }
}
