package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A dropdown opens its options list, the chosen one shows in the field; typing in the list's search bar filters it. */
public class UiChoiceSearchTest {
    static WelcomeScreen welcome;
    static ChoiceField connection;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start("InternetOnly: 0");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        welcome = (WelcomeScreen) Harness.screen();
        connection = (ChoiceField) Harness.field(welcome, "homeButtonLogin");
    }

    static SearchableList openOptions() throws Exception {
        Harness.waitFor("the welcome screen", () -> welcome.isCurrent());
        UiKit.settle(welcome);
        welcome.selectItem(connection);
        UiKit.keys(UiKit.FIRE);
        SearchableList list = (SearchableList) Harness.options();
        assertEquals("Connection type", list.getTitle());
        return list;
    }

    @Test
    public void chooseFromDropdown() throws Exception {
        connection.setSelectedIndex(0);
        SearchableList list = openOptions();
        assertEquals("Internet", Harness.text(list.getSelectedItem()));
        UiKit.keys(UiKit.DOWN, UiKit.FIRE);
        Harness.waitFor("the welcome screen", () -> welcome.isCurrent());
        assertEquals("WAP", connection.getStringProperty("selectedText"));
        assertEquals("WAP", Main.MORANGE.instance.connection.connectionName);
    }

    @Test
    public void searchAsYouType() throws Exception {
        connection.setSelectedIndex(1);
        SearchableList list = openOptions();
        Harness.command("Search");
        assertTrue(BaseScreen.display.isSearchVisible());
        UiKit.keys('9');
        assertEquals(1, list.getMatchCount());
        UiKit.keys(UiKit.LEFT);
        assertEquals(2, list.getMatchCount());
        UiKit.keys('9', UiKit.LEFT, '9');
        assertEquals("a digit pressed again at once after its letter was deleted types the letter anew", 1, list.getMatchCount());
        UiKit.keys(UiKit.LEFT);
        UiKit.keys('6', '6');
        assertEquals("multi-tap: 6 twice is n", "n", String.valueOf(((SearchField) Harness.field(BaseScreen.display, "searchField")).buffer, 0, 1));
        assertEquals(1, list.getMatchCount());
        UiKit.settle(list);
        assertFalse(Harness.item(list, "WAP").isEffectivelyVisible());
        UiKit.keys(UiKit.FIRE);
        Harness.waitFor("the welcome screen", () -> welcome.isCurrent());
        assertEquals("Internet", connection.getStringProperty("selectedText"));
        assertFalse(BaseScreen.display.isSearchVisible());
    }
}
