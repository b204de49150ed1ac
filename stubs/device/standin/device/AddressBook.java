/*
 * The phone book behind the JSR-75 PIM stand-in (javax.microedition.pim.PIM.getInstance()).
 * Contacts are kept in memory; when the system property standin.pim.file names a file, the book is
 * read from it on first use and written back after every commit. Plain Java (stub code).
 * Only the contact list with the fields MORANGE uses: NAME (5 elements), FORMATTED_NAME, EMAIL and
 * TEL with the attributes HOME, MOBILE and WORK.
 */
package standin.device;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

public final class AddressBook extends PIM {
    static final int NAME_SIZE = 5;

    private final List<BookContact> entries = new ArrayList<BookContact>();
    private final File file;
    private int nextId = 1;

    private AddressBook(File file) {
        this.file = file;
    }

    /** Creates the book, reading the file named by standin.pim.file if it exists. */
    public static AddressBook open() {
        String name = System.getProperty("standin.pim.file");
        AddressBook book = new AddressBook(name == null || name.length() == 0 ? null : new File(name));
        if (book.file != null && book.file.exists()) {
            try {
                book.load();
            } catch (IOException e) {
                System.out.println("[PIM] cannot read " + book.file + ": " + e);
            }
        }
        return book;
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("only the contact list exists");
        }
        if (mode != READ_ONLY && mode != WRITE_ONLY && mode != (READ_ONLY | WRITE_ONLY)) {
            throw new IllegalArgumentException("mode " + mode);
        }
        return new BookList(this, mode);
    }

    /** Empties the book (and its file). For tests. */
    public synchronized void clear() {
        entries.clear();
        store();
    }

    /** Copies of the stored contacts, for a list's items(). */
    synchronized List<BookContact> snapshot(BookList owner) {
        List<BookContact> copies = new ArrayList<BookContact>();
        for (BookContact c : entries) {
            copies.add(c.copyFor(owner));
        }
        return copies;
    }

    /** Adds a new contact or replaces the stored one with the same id. */
    synchronized void commit(BookContact contact) {
        if (contact.id <= 0) {
            contact.id = nextId++;
            entries.add(contact.copyFor(null));
            System.out.println("[PIM] added " + contact);
        } else {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).id == contact.id) {
                    entries.set(i, contact.copyFor(null));
                }
            }
            System.out.println("[PIM] updated " + contact);
        }
        store();
    }

    static boolean isSupportedField(int field) {
        return field == Contact.NAME || field == Contact.FORMATTED_NAME || field == Contact.EMAIL
                || field == Contact.TEL;
    }

    static boolean isSupportedAttribute(int field, int attribute) {
        if (!isSupportedField(field)) {
            return false;
        }
        if (attribute == Contact.ATTR_NONE) {
            return true;
        }
        return field == Contact.TEL && (attribute == Contact.ATTR_HOME || attribute == Contact.ATTR_MOBILE
                || attribute == Contact.ATTR_WORK);
    }

    private void store() {
        if (file == null) {
            return;
        }
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            try {
                out.writeInt(nextId);
                out.writeInt(entries.size());
                for (BookContact c : entries) {
                    c.writeTo(out);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.out.println("[PIM] cannot write " + file + ": " + e);
        }
    }

    private void load() throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            nextId = in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                entries.add(BookContact.readFrom(in));
            }
        } finally {
            in.close();
        }
    }
}
