package unnamed;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/** Contacts tests' helper: the contact list reached from home, the edit form, the phone book (PIM stand-in). */
final class ContactsKit {
    private ContactsKit() {
    }

    /** Logs alice in (with a mail address), opens home, Email, Contact List, and answers the import prompt. */
    static ContactsList open(String answer, String... jadLines) throws Exception {
        MailKit.start("alice", "alice@localhost", jadLines);
        MailKit.click((ListScreen) Harness.screen(), "moemail:ShowEmailList");
        Harness.waitFor("the email hub", () -> Harness.screen() instanceof EmailScreen);
        MailKit.click((ListScreen) Harness.screen(), "Contact List");
        Harness.waitFor("the import prompt", () -> String.valueOf(Harness.message()).startsWith("Import phone contacts?"));
        Harness.command(answer);
        return ContactsList.getInstance();
    }

    /** New on the list, the form filled (name, email, mobile, office, home), Save. */
    static void add(String... fields) throws Exception {
        Harness.command("New");
        fill(fields);
        Harness.command("Save");
        Harness.waitFor("the list", () -> Harness.screen() instanceof ContactsList);
    }

    /** Types into the edit form's fields; null leaves a field as it is. */
    static void fill(String... fields) throws Exception {
        Harness.waitFor("the contact form", () -> Harness.screen() instanceof ContactEditScreen);
        ListScreen form = (ListScreen) Harness.screen();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                ((LinkWidget) form.items.elementAt(i)).setText(fields[i]);
            }
        }
    }

    /** The names the list shows (matches of the search), in order. */
    static String names() {
        ContactsList list = ContactsList.getInstance();
        StringBuilder b = new StringBuilder();
        synchronized (list.items) {
            for (int i = 0; i < list.items.size(); i++) {
                ContactEntry c = (ContactEntry) list.items.elementAt(i);
                if (list.items2.contains(c)) {
                    b.append(b.length() == 0 ? "" : ", ").append(c.getText(0));
                }
            }
        }
        return b.toString();
    }

    /** Focuses the list's row of this contact and presses the centre key on it. */
    static void fire(String name) throws Exception {
        Harness.fire(ContactsList.getInstance(), contact(name));
    }

    static ContactEntry contact(String name) {
        ContactsList list = ContactsList.getInstance();
        for (int i = 0; i < list.items.size(); i++) {
            ContactEntry c = (ContactEntry) list.items.elementAt(i);
            if (c.getText(0).equals(name)) {
                return c;
            }
        }
        throw new AssertionError("no contact " + name + " in " + names());
    }

    /** The contact screen's rows: "label value url" a line. */
    static String rows() {
        ListScreen s = (ListScreen) Harness.screen();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.items.size(); i++) {
            Widget w = (Widget) s.items.elementAt(i);
            b.append(((TextItem) Harness.field(w, "firstLine")).text).append(' ')
                    .append(((TextItem) Harness.field(w, "secondLine")).text).append(' ').append(w.getUrl()).append('\n');
        }
        return b.toString();
    }

    /** The row of the contact screen with this label. */
    static Widget row(String label) {
        ListScreen s = (ListScreen) Harness.screen();
        for (int i = 0; i < s.items.size(); i++) {
            Widget w = (Widget) s.items.elementAt(i);
            if (((TextItem) Harness.field(w, "firstLine")).text.equals(label)) {
                return w;
            }
        }
        throw new AssertionError("no row " + label + " in\n" + rows());
    }

    /** Adds an entry to the phone book: given and family name, email and mobile (null for none). */
    static void phone(String given, String family, String email, String mobile) throws Exception {
        ContactList book = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
        Contact c = book.createContact();
        c.addStringArray(Contact.NAME, 0, new String[] {family, given, null, null, null});
        if (email != null) {
            c.addString(Contact.EMAIL, 0, email);
        }
        if (mobile != null) {
            c.addString(Contact.TEL, Contact.ATTR_MOBILE, mobile);
        }
        c.commit();
        book.close();
    }

    /** The phone book's entries as "Given Family email", in order. */
    static String phoneBook() throws Exception {
        ContactList book = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        StringBuilder b = new StringBuilder();
        for (java.util.Enumeration e = book.items(); e.hasMoreElements();) {
            Contact c = (Contact) e.nextElement();
            String[] name = c.getStringArray(Contact.NAME, 0);
            b.append(b.length() == 0 ? "" : ", ").append(name[1]).append(' ').append(name[0]);
            if (c.countValues(Contact.EMAIL) > 0) {
                b.append(' ').append(c.getString(Contact.EMAIL, 0));
            }
        }
        book.close();
        return b.toString();
    }
}
