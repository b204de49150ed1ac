/*
 * Stand-in for javax.microedition.pim.PIM (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
 * Only what MORANGE calls: getInstance(), openPIMList(type, mode) and the constants it passes.
 * The phone book behind it is standin.device.AddressBook (in memory; kept in the file named by the
 * system property standin.pim.file when that is set). MORANGE uses the PIM only when the system
 * property microedition.pim.version is set (e.g. -Dmicroedition.pim.version=1.0).
 */
package javax.microedition.pim;

import standin.device.AddressBook;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = AddressBook.open();
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
