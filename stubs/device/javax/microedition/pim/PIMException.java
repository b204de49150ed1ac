/*
 * Stand-in for javax.microedition.pim.PIMException (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
 * Written from MORANGE's callers (ContactReader, ContactExporter), which only catch it.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
