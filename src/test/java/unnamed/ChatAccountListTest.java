package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The account list (type icon, ID, status); "Add account" opens the stand-in's form; the new account is listed. */
public class ChatAccountListTest {
    @Test
    public void addAccounts() throws Exception {
        Harness.startAtHome();
        // the empty list opens the add form by itself; the first network (MSN) is chosen
        ChatAccounts accounts = ChatKit.addFirstAccount("alice", "alice1");
        ChatKit.backTo(accounts);
        Harness.command("Add account");
        BrowserPage form = ChatKit.page("Add account", "Add account");
        // a network the program does not know: it asks the stand-in for its name and icon (IM request 18)
        ((ChoiceField) Harness.item(form, "type")).setSelectedIndex(6);
        ((LinkWidget) Harness.item(form, "id")).setText("alice");
        ((LinkWidget) Harness.item(form, "password")).setText("alice1");
        Harness.follow("Add account");
        ChatKit.page("Account", "saved");
        ChatKit.backTo(accounts);
        Harness.waitFor("both accounts", () -> accounts.items.size() == 3);
        assertEquals("Add account | Add a new chat account; alice | Offline; alice | Offline; ", ChatKit.rows(accounts));
        ChatAccount first = (ChatAccount) accounts.items.elementAt(1);
        ChatAccount msn = first.header.getByte((byte) 0) == 1 ? first : (ChatAccount) accounts.items.elementAt(2);
        assertSame(ChatNetwork.getByType((byte) 1).smallIcon, msn.getIcon());
        Harness.waitFor("the new network's name", () -> "Stand-in IM".equals(ChatNetwork.getByType((byte) 20).name));
        assertEquals(16, ChatNetwork.getByType((byte) 20).icon.getWidth());
        // Back from the accounts to the chat tab, and from that tab (opened by the home portal's link) home
        ChatKit.backTo(HomePortal.getInstance().getHomePage());
    }
}
