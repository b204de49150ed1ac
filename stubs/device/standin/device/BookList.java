/*
 * A contact list opened on the stand-in phone book (standin.device.AddressBook); stands in for the
 * JSR-75 ContactList that PIM.openPIMList returns. Plain Java (stub code).
 */
package standin.device;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

final class BookList implements ContactList {
    final AddressBook book;
    final int mode;
    private boolean closed;

    BookList(AddressBook book, int mode) {
        this.book = book;
        this.mode = mode;
    }

    void checkOpen() throws PIMException {
        if (closed) {
            throw new PIMException("list is closed");
        }
    }

    public Enumeration items() throws PIMException {
        checkOpen();
        if ((mode & PIM.READ_ONLY) == 0) {
            throw new SecurityException("list is write only");
        }
        final Iterator<BookContact> it = book.snapshot(this).iterator();
        return new Enumeration() {
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            public Object nextElement() {
                return it.next();
            }
        };
    }

    public void close() throws PIMException {
        checkOpen();
        closed = true;
    }

    public Contact createContact() {
        return new BookContact(this);
    }

    public boolean isSupportedField(int field) {
        return AddressBook.isSupportedField(field);
    }

    public boolean isSupportedAttribute(int field, int attribute) {
        return AddressBook.isSupportedAttribute(field, attribute);
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return stringArrayField == Contact.NAME && arrayElement >= 0 && arrayElement < AddressBook.NAME_SIZE;
    }

    public int stringArraySize(int stringArrayField) {
        if (stringArrayField != Contact.NAME) {
            throw new IllegalArgumentException("not a string array field: " + stringArrayField);
        }
        return AddressBook.NAME_SIZE;
    }
}
