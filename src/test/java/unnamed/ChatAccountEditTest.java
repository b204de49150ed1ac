package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Edit an account (the stand-in's form: invisible login) and delete it (gone from the stand-in too). */
public class ChatAccountEditTest {
    @Test
    public void editAndDelete() throws Exception {
        Harness.startAtHome();
        ChatAccounts accounts = ChatKit.addFirstAccount("alice", "alice1");
        ChatKit.backTo(accounts);
        ChatAccount alice = (ChatAccount) ChatKit.row(accounts, "alice");
        accounts.selectItem(alice);
        Harness.command("Edit account");
        BrowserPage form = ChatKit.page("Edit account", "Save");
        Harness.fire(form, Harness.item(form, "invisible"));
        Harness.follow("Save");
        ChatKit.page("Account", "saved");
        ChatKit.backTo(accounts);
        Harness.waitFor("the invisible flag", () -> alice.hasFlags(128));
        accounts.selectItem(alice);
        assertSame(ImageCache.get(ImageCache.CHECKED), ((MenuItem) menu(accounts, "Invisible login")).icon);

        Harness.command("Delete");
        Harness.fire(accounts, alice);
        Harness.command("Delete");
        assertEquals("Confirm to delete?", Harness.message());
        Harness.command("Yes");
        Harness.waitFor("the account gone", () -> accounts.items.size() == 1 && Harness.message() == null);
        Harness.command("Refresh list");
        Harness.waitFor("the stand-in's list", () -> Harness.message() == null);
        assertEquals("Add account | Add a new chat account; ", ChatKit.rows(accounts));
    }

    private static Command menu(BaseScreen s, String label) {
        for (Object c : s.getMenuItems()) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        throw new AssertionError("no " + label);
    }
}
