/*
 * Stand-in for javax.microedition.pim.ContactList (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
 * Only the member MORANGE calls (ContactExporter): createContact().
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();
}
