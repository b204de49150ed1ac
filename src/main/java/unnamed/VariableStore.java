/*
 * Keeps two name-to-string maps. Values are written one per record store under names built with
 * the "V_" prefix, and history is held only in memory. Each side keeps a Vector of keys in
 * first-insertion order, which is used to drop the oldest keys once more than 200 are held.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class VariableStore {

    private static final Hashtable valueCache = new Hashtable();
    private static final Vector keyOrder = new Vector();

    private static final Hashtable historyCache = new Hashtable();
    private static final Vector historyOrder = new Vector();

    private VariableStore() {
    }

    public static void restoreNames(String[] names) {
        IndexedRecordStore.collectByPrefix(names, keyOrder, "V_");
    }

    private static void trimKeys() {
        IndexedRecordStore.deleteOldest(keyOrder, 200);
    }

    private static String toKey(String name) {

        if (TextUtil.isEmpty(name)) {
            return null;
        }

        return IndexedRecordStore.nameFor(name, valueCache, "V_");
    }

    public static void putValue(String name, String value) {

        if (TextUtil.isEmpty(name)) {
            return;
        }

        // The size check runs before this name is recorded, so the new name is appended after any
        // trim.
        if (keyOrder.size() > 200) {
            trimKeys();
        }

        String storeName = toKey(name);

        synchronized (keyOrder) {
            // The contains check keeps each store name once, so rewriting a value does not move
            // the name in the order.
            if (!keyOrder.contains(storeName))
                keyOrder.addElement(storeName);
        }

        RecordStoreWrapper.writeSingle(storeName, TextUtil.toUtf8Bytes(value));
    }

    public static String getValue(String name) {

        return TextUtil.decodeUtf8(RecordStoreWrapper.readFirstRecord(toKey(name)));
    }

    public static void removeValue(String name) {

        String storeName = toKey(name);

        keyOrder.removeElement(storeName);

        RecordStoreWrapper.forName(storeName).deleteStore();
    }

    public static void putHistory(String k, String v) {

        if (TextUtil.isEmpty(k)) {
            return;
        }

        synchronized (historyOrder) {
            // With 202 keys the loop drops the two oldest keys to reach 200, and a new key then
            // brings the count to 201.
            while (historyOrder.size() > 200) {
                historyCache.remove(historyOrder.firstElement());
                historyOrder.removeElementAt(0);

            }

            // Because an existing key is not moved, eviction follows when a key was first added,
            // not when it was last written.
            if (!historyOrder.contains(k))
                historyOrder.addElement(k);
        }

        // Hashtable.put throws NullPointerException for a null v.
        historyCache.put(k, v);


    }

    public static String getHistory(String k) {

        return TextUtil.nullToEmpty((String) historyCache.get(TextUtil.nullToEmpty(k)));
    }

    public static void removeHistory(String k) {

        if (TextUtil.isEmpty(k))
            return;

        historyOrder.removeElement(k);
        historyCache.remove(k);
    }
}
