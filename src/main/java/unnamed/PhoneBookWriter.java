package unnamed;

import java.util.Vector;

/**
 * Writes contacts to the phone book (JSR-75 PIM; ContactExporter, loaded by PimProvider).
 * execute returns the status, an index into messages: 0 done, 2 no access, 3 out of memory, 4 cancelled.
 */
public interface PhoneBookWriter {
  public static final String[] messages =
  {
    Strings.get("Writing finished."),
    Strings.get("Writing to phone"),
    Strings.get("Morange has no permission to access local phone book."),
    Strings.get("Memory not enough."),
    Strings.get("Cancelled by user.")
  };
  public abstract byte execute(Vector v);
}
