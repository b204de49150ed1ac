package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** A GET and a POST form submitted and answered by the stand-in, and a quick input. */
public class WebFormsTest {
    @Test
    public void forms() throws Exception {
        Harness.startAtHome();
        WebScreen.getInstance().openUrl("http://127.0.0.1:" + Harness.server.httpPort + "/pages/forms.html", true);
        BrowserPage form = WebOpenPageTest.page("Forms");
        ((LinkWidget) Harness.item(form, "name")).setText("Ann");
        ((ListWidget) Harness.item(form, "subscribe")).checked = true;
        Harness.follow("Send");
        String got = Harness.text(WebOpenPageTest.page("Form received"));
        assertTrue(got, got.contains("name = Ann") && got.contains("color = green") && got.contains("subscribe = yes") && got.contains("form = get-form"));

        ((ListScreen) Harness.screen()).commandAction(ListScreen.backCommand, BaseScreen.display);
        form = WebOpenPageTest.page("Forms");
        ((LinkWidget) Harness.item(form, "comment")).setText("Hi there");
        Harness.follow("Post");
        got = Harness.text(WebOpenPageTest.page("Form received"));
        assertTrue(got, got.contains("comment = Hi there") && got.contains("form = post-form") && !got.contains("name ="));

        ((ListScreen) Harness.screen()).commandAction(ListScreen.backCommand, BaseScreen.display);
        WebOpenPageTest.page("Forms");
        Harness.follow("Quick note");
        Harness.waitFor("the quick input box", () -> Display.getDisplay(Main.MORANGE.instance).getCurrent() instanceof EditorTextBox);
        EditorTextBox box = (EditorTextBox) Display.getDisplay(Main.MORANGE.instance).getCurrent();
        assertEquals("hello", box.getString());
        box.setString("hello world");
        box.commandAction(box.okCommand, box);
        got = Harness.text(WebOpenPageTest.page("Form received"));
        assertTrue(got, got.contains("note = hello world"));
        assertEquals(3, Files.readAllLines(new File(Harness.home, "server/forms/alice.txt").toPath()).size());
    }
}
