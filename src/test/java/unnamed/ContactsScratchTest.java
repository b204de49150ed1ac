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
        Harness.startAtHome();
        Harness.server.pages.put("phototest:", (ss, url, p) -> url.startsWith("phototest:Photo")
                ? "<p>Got " + String.valueOf(p.get("mobinary")).length() + " bytes " + p.get("mobinary.type") + "</p>"
                : "<a href=\"snapshot?url=moapp:phototest:Photo\">Take a picture</a>");
        ListScreen.dispatchProtocol("$:CAMERA_RESOLUTION");
        Thread.sleep(500);
        show("A");
        ListScreen sl = (ListScreen) Harness.screen();
        for (int i = 0; i < sl.items.size(); i++) if ("320x240".equals(((TableWidget) sl.items.elementAt(i)).getText(0))) sl.selectItem((Widget) sl.items.elementAt(i));
        Harness.command("OK");
        Thread.sleep(500);
        show("B");
        System.out.println("CFG " + ConfigStore.loadConfig("CAM_DEFAULT_RESOLUTION") + " " + Main.MORANGE.instance.getVariableValue("$:CAMERA_RESOLUTION"));
        WebScreen.getInstance().openUrl("moapp:phototest:Page", true);
        Thread.sleep(1500);
        show("C");
        Harness.follow("Take a picture");
        Thread.sleep(1000);
        Object cur = Main.MORANGE.instance.display.getCurrent();
        System.out.println("CUR " + cur);
        ((BjClosure) cur).commandAction((javax.microedition.lcdui.Command) Harness.field(cur, "captureCommand"), (javax.microedition.lcdui.Displayable) cur);
        Thread.sleep(1500);
        show("D");
        System.out.println("T " + Harness.text((ListScreen) Harness.screen()));
        Harness.command("Use photo");
        Thread.sleep(1500);
        show("E");
        System.out.println("T " + Harness.text((ListScreen) Harness.screen()));
    }
}
