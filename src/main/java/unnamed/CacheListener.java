package unnamed;

/**
 * Something that keeps state in memory and saves it when MORANGE asks
 * (log out, exit): MORANGE.addListener / notifyListeners.
 */
public interface CacheListener {
	public void flush();
}
