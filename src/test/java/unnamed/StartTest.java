package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 4, job 1: start with no stored user shows the welcome screen. */
public class StartTest {
    @Test
    public void startWithoutStoredUserShowsWelcome() throws Exception {
        Harness.start();
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        assertTrue(Harness.describe(), Harness.screen() instanceof WelcomeScreen);
    }
}
