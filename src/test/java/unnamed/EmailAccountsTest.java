package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.StatsService;

/** Add and delete a mail account on the stand-in's account page; the account list follows. */
public class EmailAccountsTest {
    @Test
    public void addAndDeleteAccount() throws Exception {
        Harness.start("USERNAME: alice", "PASSWORD: alice1");
        Harness.waitFor("the home page", () -> HomePortal.getInstance().browser.currentPage.isCurrent());
        // no mail and no account yet: the hub sends the user on to the account page
        MailKit.click((ListScreen) Harness.screen(), "moemail:ShowEmailList");
        Harness.waitFor("the account page", () -> "Email Accounts".equals(Harness.screen().getTitle()));
        // Back leaves it for the hub, and the hub for home (it sent the user on again); the next visit is sent on again
        UiKit.keys(UiKit.SOFT_RIGHT);
        Harness.waitFor("the hub", () -> Harness.screen() instanceof EmailScreen);
        UiKit.keys(UiKit.SOFT_RIGHT);
        Harness.waitFor("the home page", () -> HomePortal.getInstance().browser.currentPage.isCurrent());
        // the page kept from the first visit, a second old (past its expiry), shows at once and is asked for again
        Harness.pause(1000);
        Harness.follow("Email");
        StatsService stats = (StatsService) Harness.server.services.get(StatsService.TYPE);
        Harness.waitFor("the account page asked for again", () -> stats.reports.toString().split("ShowAccountList").length > 2);
        ListScreen page = UiKit.page("Email Accounts");
        ((LinkWidget) MailKit.find(page, "address")).setText("alice@localhost");
        ((LinkWidget) MailKit.find(page, "name")).setText("Alice");
        MailKit.click(page, "moapp:moemail:AddAccount");
        Harness.waitFor("the account in the list", () -> EmailAccountList.getInstance().hasItems());
        EmailAccount account = (EmailAccount) EmailAccountList.getInstance().items.elementAt(0);
        assertEquals("alice@localhost", account.getString((byte) 0));
        assertEquals("Alice", account.getString((byte) 1));

        Harness.waitFor("the new page", () -> MailKit.find((ListScreen) Harness.screen(), "moapp:moemail:RemoveAccount") != null);
        MailKit.click((ListScreen) Harness.screen(), "moapp:moemail:RemoveAccount");
        Harness.waitFor("the list emptied", () -> !EmailAccountList.getInstance().hasItems());
        assertTrue(Harness.text((ListScreen) Harness.screen()), Harness.text((ListScreen) Harness.screen()).contains("no email accounts"));
    }
}
