package unnamed;

import org.junit.Test;

public class ContactsScratchTest {
    static void show(String tag) {
        BaseScreen s = Harness.screen();
        System.out.println("STATE " + tag + " " + Harness.describe() + "\n" + (s instanceof ListScreen ? Harness.text((ListScreen) s) : ""));
    }
    @Test
    public void explore() throws Exception {
        MailKit.start("alice", "alice@localhost");
        MailKit.click((ListScreen) Harness.screen(), "moemail:ShowEmailList");
        Harness.waitFor("the hub", () -> Harness.screen() instanceof EmailScreen);
        MailKit.click((ListScreen) Harness.screen(), "Contact List");
        Thread.sleep(1000);
        show("A");
        Harness.command("No");
        Thread.sleep(500);
        show("B");
        System.out.println("MENU " + Harness.screen().getMenuItems());
        Harness.command("New");
        Thread.sleep(500);
        show("C");
        ListScreen ed = (ListScreen) Harness.screen();
        ((LinkWidget) ed.items.elementAt(0)).setText("Zed Zulu");
        ((LinkWidget) ed.items.elementAt(1)).setText("zed@localhost");
        ((LinkWidget) ed.items.elementAt(2)).setText("+155501");
        System.out.println("MENU " + Harness.screen().getMenuItems());
        Harness.command("Save");
        Thread.sleep(500);
        show("D");
        System.out.println("MENU " + Harness.screen().getMenuItems());
    }
}
