/*
 * Keeps one shared list of cache entries, each naming a key, a group and a backing record store,
 * and saves or restores that list as a single serialized record. setScope empties the list and
 * sets the store name that flush and load both use, so each account has its own saved list. load
 * rebuilds entries from that record and registers each one with ResourceCache; putEntry and
 * removeEntriesFor edit the list in between. Each change this class makes to the list happens
 * while it holds the Vector's own lock.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class EntryCache implements CacheListener {

  private static EntryCache instance;

  public Vector entries = new Vector();
  private String scopePrefix = "";

  {
    // Runs on every construction, so the bare new EntryCache() in getInstance both publishes the
    // singleton and registers it as a listener on the main instance.
    instance = this;

    MORANGE.instance.addListener(this);
  }

  private EntryCache() {}

  public static synchronized EntryCache getInstance() {
    if (instance == null) {
      new EntryCache();
    }
    return instance;
  }

  public final void setScope(String account) {

    Vector list = entries;

    synchronized (list) {
      list.removeAllElements();
    }

    // The store name is "PCache" followed by the account, so switching accounts makes flush and
    // load use a different store.
    this.scopePrefix = (new StringBuffer()).append("PCache")
            .append(account).toString();
  }

  public final void removeEntriesFor(String storeName) {

    Vector list = entries;
    int i = 0;

    synchronized (list) {
      for (i = 0; i < list.size(); i += 1) {

        Object o = list.elementAt(i);
        CacheEntry e = (CacheEntry) o;
        if (TextUtil.equalsNonEmpty(e.storeName, storeName)) {
          list.removeElementAt(i);
          // Stepping back one keeps the element that slid into slot i from being skipped on the
          // next pass.
          i -= 1;
        }
      }
    }
  }

  public final void putEntry(CacheEntry entry) {
    // Entries without a key or a store name are ignored; load likewise drops such entries.
    if (TextUtil.isEmpty(entry.key) || TextUtil.isEmpty(entry.storeName)) {
      return;
    }

    Vector list = this.entries;

    synchronized (list) {

      // Vector.indexOf compares with CacheEntry's equals, so an entry that compares equal updates
      // the stored object instead of being added a second time.
      int pos = list.indexOf(entry);
      CacheEntry existing = null;

      if (pos >= 0) {
        existing = (CacheEntry) list.elementAt(pos);
      }

      if (existing == null) {
        list.addElement(entry);

      } else {
        // When an existing entry moves to a different store, the old record store is deleted
        // before the name is replaced.
        if (!TextUtil.isEmpty(existing.storeName) && !existing.storeName.equals(entry.storeName)) {
          RecordStoreWrapper.forName(existing.storeName).deleteStore();
        }

        existing.storeName = entry.storeName;
      }
    }

  }

  public final void flush() {

    Vector list = this.entries;

    synchronized (list) {

      // Every entry is serialized in list order into one buffer, which goes to writeSingle under
      // the scope name.
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      for (int i = 0; i < list.size(); i += 1) {
        CacheEntry entry = (CacheEntry) list.elementAt(i);
        entry.write(out);
      }

      byte[] data = out.toByteArray();
      String scope = this.scopePrefix;
      RecordStoreWrapper.writeSingle(scope, data);
    }
  }

  public final void load() {

    Vector list = this.entries;

    synchronized (list) {

      long startTime = System.currentTimeMillis();
      String scope = this.scopePrefix;
      byte[] data = RecordStoreWrapper.readFirstRecord(scope);

      // A missing or empty record leaves the list unchanged. load only appends and never clears;
      // setScope does the clearing.
      if (data == null || data.length <= 0) {
        return;
      }

      ByteArrayInputStream stream = new ByteArrayInputStream(data);

      while (stream.available() > 0) {

        CacheEntry entry = new CacheEntry(stream);

        if (TextUtil.isEmpty(entry.key) || TextUtil.isEmpty(entry.group)
                || TextUtil.isEmpty(entry.storeName)) {
          continue;
        }

        list.addElement(entry);

        String group = entry.group;
        String key = entry.key;
        String storeName = entry.storeName;

        ResourceCache.register(group, key, storeName);
      }

      ResourceCache.evictGroup("0");
      ResourceCache.evictGroup("1");

      // The elapsed time covers reading, parsing, registering and eviction, and is only logged.
      long elapsed = System.currentTimeMillis() - startTime;

      String message = (new StringBuffer()).append("PBFS: ")
              .append(elapsed)
              .toString();
      MORANGE.logMessage(message);
    }

  }
}
