/*
 * Stand-in for javax.microedition.pim.Contact (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
 * Only the constants MORANGE uses (ContactReader by name, ContactExporter as the literals 103/105/106/115).
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;

    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_WORK = 512;
}
