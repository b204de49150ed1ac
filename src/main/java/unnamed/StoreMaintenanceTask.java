package unnamed;

/**
 * Deletes the stale cache stores found at start-up, one a second,
 * on its own thread so the start is not held up.
 */
public final class StoreMaintenanceTask implements Runnable {
	private String[] storeNames;

	public StoreMaintenanceTask(String[] storeNames) {
		this.storeNames = storeNames;
	}

	public final void run() {
		ResourceCache.clearStores(storeNames, true);
	}
}
