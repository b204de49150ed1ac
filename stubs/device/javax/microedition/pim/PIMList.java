/*
 * Stand-in for javax.microedition.pim.PIMList (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
 * Only the members MORANGE calls (ContactReader, ContactExporter).
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedAttribute(int field, int attribute);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    int stringArraySize(int stringArrayField);
}
