package unnamed;

import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import org.junit.Test;

/** Keep-alive, logging in again after the link drops, and the kick when alice logs in elsewhere. */
public class CoreStayConnectedTest {
    @Test
    public void keepAliveReloginAndKick() throws Exception {
        Harness.startAtHome("KeepAlive: 1000");
        standin.Session first = Harness.server.session("alice");
        Harness.waitFor("keep-alives", () -> first.keepAlives > 0);

        first.close();
        Harness.waitFor("a new login after the drop", () -> Harness.server.session("alice") != null
                && Harness.server.session("alice") != first && MORANGE.instance.isConnected());
        Harness.waitFor("the home page", () -> HomePortal.getInstance().getHomePage().isCurrent());

        try (Harness.Peer elsewhere = new Harness.Peer("alice", "alice1")) {
            Harness.waitFor("the kick message", () -> "Your account is logged in from another place.".equals(Harness.message()));
            assertTrue(Harness.describe(), Harness.screen() instanceof WelcomeScreen && !MORANGE.instance.isConnected());
        }
    }
}
