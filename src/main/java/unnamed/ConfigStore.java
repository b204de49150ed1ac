/*
 * Stores string settings as UTF-8 records of the form key=value in one record store, which each
 * call opens and then releases. saveConfig scans for the first record matching the key's "key="
 * prefix and overwrites it, or adds a new record when none matches. loadConfigWithDefault scans
 * the same way and returns the text after the prefix. Every method that touches the shared wrapper
 * is synchronized, so a save and a load cannot run on it at once.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public final class ConfigStore { 

  private static RecordStoreWrapper store =
      new RecordStoreWrapper("mOrangeConfigStore");

  private ConfigStore() {}

  public static synchronized void openStore() {
    store.ensureOpen();
  }

  public static synchronized void closeStore() {
    store.release();
  }

  public static synchronized boolean saveConfig(String key, String value) {
   
    // Stays true unless a step in the try block throws; a failure is logged and reported as false
    // instead of propagating.
    boolean success = true;
    store.ensureOpen();

    try {
      // The "=" is part of the match prefix, so key "a" does not match a record for "ab", because
      // "a=" and "ab=" differ at their second byte.
      String prefix = new StringBuffer().append(key)
                             .append("=")
                             .toString();
      byte[] prefixBytes = TextUtil .toUtf8Bytes(prefix);

      String fullEntry = new StringBuffer().append(prefix)
                               .append(value)
                               .toString();
      byte[] entryBytes = TextUtil.toUtf8Bytes(fullEntry);

      RecordEnumeration enumeration = store.enumerateRecords();
      if (enumeration == null) {
        throw new RecordStoreException();
      }

      boolean replaced = false;

      while (enumeration.hasNextElement()) {
        int id = enumeration.nextRecordId();
        byte[] existing = store.getRecord(id);

        // Only the first matching record is rewritten; the loop breaks, so any later record with
        // the same prefix is left as it was.
        if (TextUtil.bytesMatch(existing, prefixBytes)) {
          store.setRecord(id, entryBytes);
          replaced = true;
          break;
        }
      }
      enumeration.destroy();

      if (!(replaced)) {
        store.addRecord(entryBytes);
      }
    } catch (Exception e) {
      String message = new StringBuffer().append("SaveCfg: ")
                               .append(e).toString();
      MORANGE.logMessage(message);
      success = false;
    }

    // The catch does not return, so the store is released after failed saves as well as successful
    // ones.
    store.release();

    return success;
  }

  public static String loadConfig(String key) {
    return loadConfigWithDefault(key, "");
  }

  public static synchronized String loadConfigWithDefault(String key, String defaultValue) {
    store.ensureOpen();

    // Returned unchanged when no record matches or when any step throws.
    String result = defaultValue;

    try {

      String prefix = new StringBuffer().append(key)
                             .append("=")
                             .toString();
      byte[] prefixBytes = TextUtil.toUtf8Bytes(prefix);

      RecordEnumeration enumeration = store.enumerateRecords();

      if (enumeration == null) {
        throw new RecordStoreException();
      }

      while (enumeration.hasNextElement()) {
        byte[] recordData = enumeration.nextRecord();

        if (TextUtil.bytesMatch(recordData, prefixBytes)) {
          String decoded = TextUtil.decodeUtf8(recordData);
          // The record starts with the prefix, so dropping prefix.length() characters leaves the
          // value: for key "lang" and record "lang=en" the result is "en".
          String value = decoded.substring(prefix.length());
          result = value;
          break;
        }
      }

      enumeration.destroy();
    } catch (Exception e) {
      String message = new StringBuffer().append("LoadCfg: ")
                               .append(e).toString();
      MORANGE.logMessage(message);
    }

    store.release();

    return result;
  }

}
