package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The text editor opens with the field's text; OK hands it back, Back leaves it; Copy, Paste, Clear. */
public class UiTextEntryTest {
    static EditorTextBox editor() throws Exception {
        Harness.waitFor("the editor", () -> Main.MORANGE.instance.display.getCurrent() instanceof EditorTextBox);
        return (EditorTextBox) Main.MORANGE.instance.display.getCurrent();
    }

    static void choose(EditorTextBox editor, javax.microedition.lcdui.Command command) throws Exception {
        editor.commandAction(command, editor);
        if (command == editor.okCommand || command == editor.backCommand) {
            Harness.waitFor("the canvas again", () -> Main.MORANGE.instance.display.getCurrent() == BaseScreen.display);
        }
        UiKit.idle();
    }

    @Test
    public void editFields() throws Exception {
        Harness.start();
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen
                && ((ListScreen) Harness.screen()).getSelectedItem() != null);
        UiKit.keys(UiKit.FIRE);
        Harness.waitFor("the login form", () -> Harness.screen() instanceof LoginForm);
        LoginForm form = (LoginForm) Harness.screen();
        UiKit.settle(form);
        LinkWidget user = (LinkWidget) Harness.field(form, "usernameField");
        LinkWidget password = (LinkWidget) Harness.field(form, "passwordField");

        UiKit.tap(BaseScreen.screenWidth - 20, BaseScreen.getRowHeight() + user.startY + 6);
        EditorTextBox editor = editor();
        assertEquals("", editor.getString());
        editor.setString("carol");
        choose(editor, editor.okCommand);
        assertSame(form, Harness.screen());
        assertEquals("carol", user.getText());

        UiKit.keys(UiKit.FIRE);
        editor = editor();
        assertEquals("carol", editor.getString());
        choose(editor, editor.copyCommand);
        editor.setString("dave");
        choose(editor, editor.backCommand);
        assertEquals("Back leaves the text", "carol", user.getText());

        UiKit.keys(UiKit.DOWN, UiKit.FIRE);
        editor = editor();
        choose(editor, editor.pasteCommand);
        assertEquals("carol", editor.getString());
        choose(editor, editor.clearCommand);
        assertEquals("", editor.getString());
        editor.setString("pw1");
        choose(editor, editor.okCommand);
        assertEquals("pw1", password.getText());
        assertEquals("carol", user.getText());
    }
}
