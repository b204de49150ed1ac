package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** ContactEntry's wire (backup) and record store codecs, and the rules that match contacts (by id, email, name). */
public class ContactsCodecTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    private static ContactEntry contact(String id, String email, String name, String mobile, String home, String office) {
        ContactEntry c = new ContactEntry(-1);
        String[] v = {id, email, name, mobile, home, office};
        for (int f = 0; f < v.length; f++) {
            c.setString((byte) f, v[f]);
        }
        return c;
    }

    private static String fields(ContactEntry c) {
        StringBuilder b = new StringBuilder();
        for (int f = 0; f < 6; f++) {
            b.append(c.getString((byte) f)).append('|');
        }
        return b.toString();
    }

    @Test
    public void wireRoundTripKeepsEachFieldAndCleansPhones() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        contact("c7", "zoë@localhost", "Zoë Zulu", "+1 (555) 01", "555-02", "03 x").writeTo(out, ContactEntry.fieldOrder);
        ContactEntry back = new ContactEntry(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("c7|zoë@localhost|Zoë Zulu|+155501|55502|03|", fields(back));

        // a record with an unknown key (9) and only a name: the rest stays empty
        byte[] partial = {0, 2, 9, 0, 1, 'x', 3, 0, 3, 'A', 'm', 'y'};
        assertEquals("||Amy||||", fields(new ContactEntry(new ByteArrayInputStream(partial))));
    }

    @Test
    public void recordStoreRoundTripKeepsFieldsAndSortKey() {
        ContactEntry c = contact("c8", "amy@localhost", "Amy Adams", "+155502", "22", "33");
        c.setDataId(5);
        ContactEntry back = new ContactEntry(-1);
        back.write(c.readBytes());
        back.fill(c.toArray());
        assertEquals(fields(c), fields(back));
        assertEquals(5, back.getDataId());
    }

    @Test
    public void contactsMatchByIdElseEmailElseName() {
        assertTrue(contact("c1", "a@x", "A", "", "", "").isSameAs(contact("c1", "b@x", "B", "", "", "")));
        assertFalse(contact("c1", "a@x", "A", "", "", "").isSameAs(contact("c2", "a@x", "A", "", "", "")));
        assertTrue(contact("", "Amy@Localhost", "A", "", "", "").isSameAs(contact("c2", "amy@localhost", "B", "", "", "")));
        assertFalse(contact("", "amy@localhost", "Amy", "", "", "").isSameAs(contact("", "amy2@localhost", "Amy", "", "", "")));
        assertFalse(contact("", "amy@localhost", "Amy", "", "", "").isSameAs(contact("", "", "Amy", "", "", "")));
        assertTrue(contact("", "", "amy adams", "1", "", "").isSameAs(contact("", "", "Amy Adams", "2", "", "")));
    }

    @Test
    public void contactsFromMailAreAddedOnceByEmail() {
        ContactsList list = ContactsList.getInstance();
        int before = list.items.size();
        ContactHandler.instance.handleMessage(null, "bob@localhost", null, null, null, false);
        ContactHandler.instance.handleMessage("Bob", "Bob@Localhost", null, null, null, false);
        ContactHandler.instance.handleMessage("Bob", "bob2@localhost", null, null, null, false);
        assertEquals(before + 2, list.items.size());
        assertTrue(ContactHandler.instance.handleText("BOB@localhost"));
        assertFalse(ContactHandler.instance.handleText("carol@localhost"));
    }
}
