package unnamed;

import org.junit.Test;

public class ChatScratchTest {
    @Test
    public void explore() throws Exception {
        Harness.start("USERNAME: alice", "PASSWORD: alice1");
        Harness.waitFor("home", () -> HomeScreen3.getInstance().browser.currentPage.isCurrent());
        System.out.println("SCREEN " + Harness.describe());
        ListScreen.dispatchProtocol("moapp:moim:ShowAccounts");
        for (int i = 0; i < 10; i++) {
            Thread.sleep(500);
            System.out.println("SCREEN " + Harness.describe());
        }
        BrowserPage pg = (BrowserPage) Harness.screen();
        System.out.println("ITEMS " + pg.items + " PV " + pg.getFirstImageItem());
        if (pg.getFirstImageItem() != null) { System.out.println("W " + pg.getFirstImageItem().widgets); pg.getFirstImageItem().setState((byte) 0); }
        Thread.sleep(1000);
        System.out.println("SCREEN " + Harness.describe());
        try { Harness.command("Accounts"); } catch (Throwable t) { System.out.println("ERR " + t); }
        Thread.sleep(1000);
        System.out.println("SCREEN " + Harness.describe());
    }
}
