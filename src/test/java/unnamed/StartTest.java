package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash, then with no stored user the welcome screen (with a stored one: CoreAutoLoginTest). */
public class StartTest {
    @Test
    public void startWithoutStoredUserShowsWelcome() throws Exception {
        Harness.start();
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        assertTrue(Harness.describe(), Harness.screen() instanceof WelcomeScreen);
        assertNotNull("the splash", LoginManager.getCurrent());
        assertEquals("Welcome\nLogin \nRegister Now \nFeel It \nExit \n", Harness.text((ListScreen) Harness.screen()));
    }
}
