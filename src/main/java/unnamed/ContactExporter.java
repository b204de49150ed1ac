/*
 * Writes a vector of ContactEntry objects into the device contact list through the PIM API and
 * reports the outcome as a byte code. execute opens the list write-only, passes each non-null
 * entry to writeContact, which builds and commits one Contact, and closes the list in a finally
 * block.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactExporter implements PhoneBookWriter {

    /**
     * Returns 0 when every entry committed, 2 when the list cannot be opened or any commit failed,
     * 3 when opening throws an Error, and 4 when the starting screen's dirty flag is set, which
     * replaces an earlier 2.
     */
    public final byte execute(Vector contacts) {

        // Read before the loop, so the dirty check watches the screen that was current when the
        // export began.
        BaseScreen reset = BaseScreen.display.currentScreen;

        PIM instance = PIM.getInstance();

        ContactList list;
        byte b = 0;
        try {

            list = (ContactList) instance.openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);

        } catch (Exception e) {
            return 2;
        } catch (Error oom) {
            return 3;
        }
        try {
            for (int i = 0; i < contacts.size(); i++) {

                ContactEntry item;
                if ((item = (ContactEntry) contacts.elementAt(i)) != null) {

                    // A failed commit only records 2, and the loop goes on to the next entry.
                    if (!writeContact(item, list)) {
                        b = 2;
                    }

                    if (reset.dirty) {
                        b = 4;
                        break;
                    }
                }
            }
        } finally {
            try {
                list.close();

            } catch (PIMException e) {
            }
        }

        return b;
    }

    private static boolean writeContact(ContactEntry item, ContactList list) {

        Contact contact = list.createContact();

        if (list.isSupportedField(105)) {
            contact.addString(105, Contact.ATTR_NONE, item.getString((byte) 2));
        }
        String[] split = TextUtil.split(item.getString((byte) 2), " ");


        if (list.isSupportedField(106)) {
        // The array is filled from the space-separated words of the key-2 string: word 1 goes to
        // element 0 and word 0 to element 1, and elements the list does not support stay null.
        String array[] = new String[list.stringArraySize(106)];

        if (list.isSupportedArrayElement(106, 0)) {
            array[0] = StreamUtil.getStringAt(split, 1);
        }

        if (list.isSupportedArrayElement(106, 1)) {
            array[1] = StreamUtil.getStringAt(split, 0);
        }

        contact.addStringArray(106, Contact.ATTR_NONE, array);
        }

        if (list.isSupportedField(115)) {


            // Field 115 can get up to three values, one per attribute, each added only when its
            // string is non-empty.
            if (!TextUtil.isEmpty(item.getString((byte) 4))) contact.addString(115, Contact.ATTR_HOME, item.getString((byte) 4));
            if (!TextUtil.isEmpty(item.getString((byte) 5))) contact.addString(115, Contact.ATTR_WORK, item.getString((byte) 5));
            if (!TextUtil.isEmpty(item.getString((byte) 3))) contact.addString(115, Contact.ATTR_MOBILE, item.getString((byte) 3));
        }

        if (list.isSupportedField(103) && !TextUtil.isEmpty(item.getString((byte) 1))) {
            contact.addString(103, Contact.ATTR_NONE, item.getString((byte) 1));
        }

        try {
            contact.commit();

        } catch (PIMException e) {
            return false;
        }
        return true;
    }
}
