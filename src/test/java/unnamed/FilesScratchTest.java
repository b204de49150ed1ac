package unnamed;

import org.junit.Test;

public class FilesScratchTest {
    @Test
    public void explore() throws Exception {
        MailKit.start("alice", "alice@localhost");
        FilesKit.space("alice", "plan.txt", "the plan".getBytes());
        FilesKit.open();
        FilesKit.tap("MoSpace", "plan.txt");
        FilesKit.tap("plan.txt", null);
        Harness.waitFor("the file's screen", () -> Harness.screen() instanceof BookmarkEditScreen);
        Harness.command("Email");
        Thread.sleep(2000);
        System.out.println("XX " + Harness.describe() + "\n" + Harness.text((ListScreen) Harness.screen()));
        Harness.command("No");
        Thread.sleep(1000);
        System.out.println("XX2 " + Harness.describe() + "\n" + Harness.text((ListScreen) Harness.screen()));
        Harness.screen().goBack();
        Thread.sleep(1000);
        System.out.println("XX3 " + Harness.describe() + "\n" + Harness.text((ListScreen) Harness.screen()));
        for (int i = 0; i < Harness.screen().getMenuItems().size(); i++) System.out.println("XX cmd " + ((javax.microedition.lcdui.Command) Harness.screen().getMenuItems().elementAt(i)).getLabel());
    }
}
