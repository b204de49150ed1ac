package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Message boxes: OK, closing by itself, Yes/No, the premium prompt's Upgrade, a busy box whose Cancel stops the waiting work. */
public class UiMessageBoxTest {
    @Test
    public void boxes() throws Exception {
        Harness.start("VipUpgradeUrl: http://127.0.0.1/vip?u=[USERNAME]");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen
                && ((ListScreen) Harness.screen()).getSelectedItem() != null);
        UiKit.keys(UiKit.FIRE);
        Harness.waitFor("the login form", () -> Harness.screen() instanceof LoginForm);
        LoginForm form = (LoginForm) Harness.screen();
        Harness.command("Login");
        assertEquals("Please input username and password.", Harness.message());
        assertEquals("OK", form.component.getSoftLabel(true));
        UiKit.keys(UiKit.FIRE);
        assertNull(form.component);
        ((LinkWidget) Harness.field(form, "usernameField")).setText("alice");
        ((LinkWidget) Harness.field(form, "passwordField")).setText("alice1");
        Harness.command("Login");
        Harness.waitFor("the home page", () -> HomePortal.getInstance().browser.currentPage.isCurrent());
        BaseScreen home = Harness.screen();

        home.showWithType("Saved.", 0);
        assertEquals("Saved.", Harness.message());
        Harness.waitFor("the box to close by itself", () -> home.component == null);

        Vector chosen = new Vector();
        Object token = new Object();
        home.showWithListener("Sure?", 12, token, (c, d) -> chosen.addElement(c));
        assertEquals("No", home.component.getSoftLabel(false));
        UiKit.keys(UiKit.DOWN, UiKit.FIRE);
        assertEquals(1, chosen.size());
        assertEquals("No", ((Command) chosen.elementAt(0)).getLabel());
        assertSame(token, ((MenuItem) chosen.elementAt(0)).payload);

        Vector requests = new Vector();
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> requests.addElement(text));
        home.requirePremium("use this feature.");
        StatusDisplay box = home.component;
        assertEquals("Only Premium users can use this feature.", Harness.message());
        UiKit.shot();
        int x = (int) Harness.field(box, "boxX") + 10;
        int y = (int) Harness.field(box, "rowsTop") + 2;
        UiKit.tap(x, y);
        Harness.waitFor("the upgrade page requested", () -> requests.toString().contains("http://127.0.0.1/vip?u=alice"));
        assertNull(home.component);

        Object lock = new Object();
        boolean[] done = new boolean[1];
        Thread worker = new Thread(() -> {
            synchronized (lock) {
                home.showWithCallbackAndData("Working", null, lock);
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
                done[0] = true;
            }
        });
        worker.start();
        Harness.waitFor("the busy box", () -> "Working".equals(Harness.message()));
        assertEquals("Cancel", home.component.getSoftLabel(false));
        UiKit.keys(UiKit.SOFT_RIGHT);
        worker.join(5000);
        assertTrue("Cancel wakes the waiting work", done[0]);
        assertNull(home.component);
    }
}
