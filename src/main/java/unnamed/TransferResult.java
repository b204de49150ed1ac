package unnamed;

import java.util.Vector;

public interface TransferResult {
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
