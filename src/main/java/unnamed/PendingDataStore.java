/*
 * Record store named PendingDataStore, with the given suffix added to its name.
 */
package unnamed;

public final class PendingDataStore extends RecordStoreWrapper {
    public PendingDataStore(String suffix) {
        super("PendingDataStore");
        addNameSuffix(suffix);
    }
}
