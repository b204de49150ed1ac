package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** The about screen (logo and name; a key or a tap goes back) and the spinner while a page loads. */
public class UiThrobberSplashTest {
    static boolean spinning() throws Exception {
        java.lang.reflect.Field f = Throbber.class.getDeclaredField("instance");
        f.setAccessible(true);
        return (Boolean) Harness.field(f.get(null), "active");
    }

    @Test
    public void aboutAndSpinner() throws Exception {
        Harness.start();
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        WelcomeScreen welcome = (WelcomeScreen) Harness.screen();
        int w = BaseScreen.screenWidth;
        int h = BaseScreen.screenHeight;
        for (int i = 0; i < 2; i++) {
            EmptyListView.getInstance().showOnDisplay();
            Harness.waitFor("the about screen", () -> EmptyListView.getInstance().isCurrent() && BaseScreen.display.isFixedLayout());
            int[] shot = UiKit.shot();
            boolean name = false;
            for (int p = 0; p < w * (h - BaseScreen.display.getSoftkeyBarHeight()); p++) {
                name |= shot[p] != 0xFFFFFF;
            }
            assertTrue("the app name under the logo", name);
            if (i == 0) {
                UiKit.keys(UiKit.FIRE);
            } else {
                UiKit.tap(w / 2, h / 2);
            }
            Harness.waitFor("the welcome screen again", () -> welcome.isCurrent());
        }

        CountDownLatch slow = new CountDownLatch(1);
        UiKit.pages((session, url, params) -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                return null;
            }
            return "<title>Slow</title><p>Done</p>";
        });
        welcome.onItemAction((Widget) Harness.field(welcome, "loginButton"));
        Harness.waitFor("the login form", () -> Harness.screen() instanceof LoginForm);
        LoginForm form = (LoginForm) Harness.screen();
        ((LinkWidget) Harness.field(form, "usernameField")).setText("alice");
        ((LinkWidget) Harness.field(form, "passwordField")).setText("alice1");
        Harness.command("Login");
        Harness.waitFor("the home page", () -> HomePortal.getInstance().browser.currentPage.isCurrent());
        UiKit.page("Home");
        int middle = UiKit.pixel(UiKit.shot(), w / 2, h / 2 - BaseScreen.getRowHeight());
        ((ListScreen) Harness.screen()).followLink("moapp:uitest:slow");
        Harness.waitFor("the spinner", () -> spinning());
        Harness.waitFor("the spinner drawn", () -> UiKit.pixel(UiKit.shot(), w / 2, h / 2 - BaseScreen.getRowHeight()) != middle);
        slow.countDown();
        UiKit.page("Slow");
        Harness.waitFor("the spinner gone", () -> !spinning());
        assertEquals(0xFFFFFF, UiKit.pixel(UiKit.shot(), w / 2, h / 2 - BaseScreen.getRowHeight()));
    }
}
