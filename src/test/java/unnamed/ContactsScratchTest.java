package unnamed;

import org.junit.Test;

public class ContactsScratchTest {
    static void show(String tag) {
        BaseScreen s = Harness.screen();
        StringBuilder b = new StringBuilder();
        if (s instanceof ListScreen) {
            ListScreen l = (ListScreen) s;
            for (int i = 0; i < l.items.size(); i++) {
                Object w = l.items.elementAt(i);
                b.append(w.getClass().getSimpleName()).append(": ");
                if (w instanceof Contact2) b.append(((Contact2) w).getText(0));
                else if (w instanceof LinkWidget) b.append(((LinkWidget) w).getText());
                else if (w instanceof ListRow) b.append(((ListRow) w).getTitle3() + " | " + ((ListRow) w).getFullText()+ " | " + ((Widget) w).getUrl());
                b.append('\n');
            }
        }
        StringBuilder m = new StringBuilder();
        java.util.Vector menu = s.getMenuItems();
        for (int i = 0; menu != null && i < menu.size(); i++) m.append(((javax.microedition.lcdui.Command) menu.elementAt(i)).getLabel()).append(", ");
        System.out.println("STATE " + tag + " " + Harness.describe() + " menu: " + m + "\n" + b);
    }
    static void fill(String... v) {
        ListScreen ed = (ListScreen) Harness.screen();
        for (int i = 0; i < v.length; i++) if (v[i] != null) ((LinkWidget) ed.items.elementAt(i)).setText(v[i]);
    }
    static void phone(String first, String last, String email, String mobile) throws Exception {
        javax.microedition.pim.ContactList l = (javax.microedition.pim.ContactList) javax.microedition.pim.PIM.getInstance().openPIMList(1, 2);
        javax.microedition.pim.Contact c = l.createContact();
        c.addStringArray(106, 0, new String[] {last, first, null, null, null});
        if (email != null) c.addString(103, 0, email);
        if (mobile != null) c.addString(115, 16, mobile);
        c.commit();
        l.close();
    }
    @Test
    public void explore() throws Exception {
        MailKit.start("alice", "alice@localhost");
        phone("Amy", "Adams", null, "+155502");
        ListScreen home = (ListScreen) Harness.screen();
        MailKit.click(home, "moemail:ShowEmailList");
        Harness.waitFor("the hub", () -> Harness.screen() instanceof EmailScreen);
        MailKit.click((ListScreen) Harness.screen(), "Contact List");
        Thread.sleep(1000);
        Harness.command("No");
        Harness.command("New");
        fill("Zed Zulu", "zed@localhost", "+155501", "22", "33");
        Harness.command("Save");
        Thread.sleep(300);
        Harness.command("New");
        fill("Amy Adams", "", "+155502");
        Harness.command("Save");
        Thread.sleep(300);
        Harness.command("Back");
        Harness.command("Back");
        Thread.sleep(300);
        show("H");
        MailKit.click((ListScreen) Harness.screen(), "moapp:mocontacts:ShowContacts");
        Thread.sleep(1500);
        show("I");
        System.out.println("T " + Harness.text((ListScreen) Harness.screen()));
        MailKit.click((ListScreen) Harness.screen(), "uploadContacts?url=moapp:mocontacts:Upload\timport=0");
        Thread.sleep(2500);
        show("J");
        System.out.println("T " + Harness.text((ListScreen) Harness.screen()));
        MailKit.click((ListScreen) Harness.screen(), "downloadContacts");
        Thread.sleep(2500);
        show("K");
        Harness.command("OK");
        Thread.sleep(2500);
        show("L");
        System.out.println("T " + Harness.text((ListScreen) Harness.screen()));
    }
}
