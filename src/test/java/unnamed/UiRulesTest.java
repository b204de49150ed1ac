package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the screens rest on: commands sorted by priority, text wrapped into lines, multi-tap letters. */
public class UiRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void commandsSortedByPriorityKeepingEqualOnes() {
        Vector v = new Vector();
        Command a = new Command("A", Command.SCREEN, 5);
        Command b = new Command("B", Command.SCREEN, 1);
        Command c = new Command("C", Command.SCREEN, 5);
        Command d = new Command("D", Command.SCREEN, 3);
        for (Command x : new Command[] {a, b, c, d, b, null}) {
            BaseScreen.addCommandSorted(v, x);
        }
        assertEquals("B;D;A;C;", UiMenuTest.labels(v));
    }

    static String wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        new TextWrapper().wrapText(text, lines, font, width, width, -1, -1, -1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            TextRange r = (TextRange) lines.elementAt(i);
            assertTrue(text + " line " + i, font.substringWidth(text, r.start, r.length()) <= width
                    || text.substring(r.start, r.end).trim().length() <= 1);
            b.append(text, r.start, r.end).append('|');
        }
        return b.toString();
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidth() {
        Font font = ImageCache.font;
        String text = "one two three four five six";
        String lines = wrap(text, font, font.stringWidth("one two thr"));
        assertEquals(text, lines.replace("|", ""));
        assertTrue(lines, lines.split("\\|").length >= 3 && lines.matches("([^|]+ \\|)+[^|]*[^| ]\\|"));
        assertEquals("a|b|", wrap("a\nb", font, 100));
        String word = "abcdefghijklmnop";
        lines = wrap(word, font, font.stringWidth("abcde"));
        assertEquals(word, lines.replace("|", ""));
        assertTrue(lines, lines.split("\\|").length >= 3);
    }

    @Test
    public void replaceAllIsOnePassOverTheInput() {
        assertEquals("a--b", TextUtil.replaceAll("a---b", "--", "-"));
    }

    @Test
    public void multiTapCyclesLettersWithinTheTimeout() throws Exception {
        SearchField field = new SearchField(null);
        try {
            for (int i = 0; i < 3; i++) {
                field.handleKey('2', 0);
            }
            assertEquals("c", String.valueOf(field.buffer, 0, field.length));
            field.handleKey('2', 0);
            field.handleKey('2', 0);
            assertEquals("after 2 comes a again", "a", String.valueOf(field.buffer, 0, field.length));
            field.handleKey('3', 0);
            Thread.sleep(900);
            field.handleKey('3', 0);
            field.handleKey('*', 0);
            assertEquals("add", String.valueOf(field.buffer, 0, field.length));
            field.handleKey(-3, 2);
            assertEquals("ad", String.valueOf(field.buffer, 0, field.length));
        } finally {
            field.cancel();
        }
    }
}
