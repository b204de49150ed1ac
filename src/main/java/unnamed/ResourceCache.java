/*
 * Caches byte arrays under string keys, each in its own "C_"-prefixed record store, with per-group
 * key lists. store writes data and lists new keys in groupKeys; register and registerGroup list
 * keys in recentKeys and mark stores active; evictGroup trims each list to 150 keys, oldest first;
 * clearStores deletes stale stores.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ResourceCache
{
	
	// Per-group lists of keys, oldest first.
	private static final Hashtable recentKeys = new Hashtable();
	/**
	 * Per-group lists of keys that store gave a new record store, oldest first, until
	 * registerGroup moves them to recentKeys.
	 */
	private static final Hashtable groupKeys = new Hashtable();

	// Store names in use; clearStores keeps these.
	public static final Hashtable activeKeys = new Hashtable();
	/**
	 * Maps each cache key to its record store name; a key counts as cached exactly while it has a
	 * non-empty entry here.
	 */
	public static final Hashtable keyToStore = new Hashtable();
	
	public static void clearStores(final String[] names, final boolean pause)
	{
		if (names == null)
		{
			return;
		}
		// For {"P_a", "C_b", "X"} with C_b active only P_a is deleted, so the logs show 3 then 2;
		// a failed delete is logged and not counted.
		int remaining = names.length;
		MORANGE.logMessage(new StringBuffer().append("BC: ").append(remaining).toString());
		for (int i = 0; i < names.length; ++i)
		{
			if (TextUtil.isEmpty(names[i]))
			{
				continue;
			}
			if (! names[i].startsWith("P_"))
			{
				if (! names[i].startsWith("C_") || ResourceCache.activeKeys.containsKey(names[i]))
				{
					continue;
				}
			}
			try
			{
				RecordStore.deleteRecordStore(names[i]);
				--remaining;
				if (pause)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (final Exception ignored)
					{
					}
				}
			}
			catch (final Exception error)
			{
				MORANGE.logMessage(new StringBuffer().append("ClearCache: ").append(error).toString());
			}
		}
		MORANGE.logMessage(new StringBuffer().append("AC: ").append(remaining).toString());
	}
	
	private static void addToGroup(final Hashtable groups, final String group, final String key)
	{
		if (! groups.containsKey(group))
		{
			groups.put(group, new Vector());
		}
		final Vector keys;
		// Keys are appended only once, so each group list keeps first-insertion order, which
		// evictOldest relies on.
		if (! (keys = (Vector) groups.get(group)).contains(key))
		{
			keys.addElement(key);
		}
	}
	
	private static void removeFromGroup(final Hashtable groups, final String group, final String key)
	{
		if (groups.containsKey(group))
		{
			((Vector) groups.get(group)).removeElement(key);
		}
	}
	
	public static synchronized void register(final String group, final String key, final String storeName)
	{
		if (! TextUtil.isEmpty(key) && ! TextUtil.isEmpty(group) && ! TextUtil.isEmpty(storeName))
		{
			addToGroup(ResourceCache.recentKeys, group, key);
			ResourceCache.keyToStore.put(key, storeName);
			ResourceCache.activeKeys.put(storeName, storeName);
		}
	}
	
	public static synchronized void registerGroup(final String group, final String key, final String storeName)
	{
		if (TextUtil.isEmpty(storeName))
		{
			return;
		}
		// Marks the store active before moving the key from groupKeys into recentKeys; the
		// key-to-store mapping is left as store set it.
		ResourceCache.activeKeys.put(storeName, storeName);
		removeFromGroup(ResourceCache.groupKeys, group, key);
		addToGroup(ResourceCache.recentKeys, group, key);
	}
	
	private static synchronized void evictOldest(final Vector keys) {
		if (keys == null) return;
		// Drops from the front until 150 keys remain: with 152 keys the two oldest lose their
		// mapping, record store, active mark and EntryCache entries.
		while (keys.size() > 150)
		{
			final String storeName = (String) ResourceCache.keyToStore.remove(keys.firstElement());
			RecordStoreWrapper.forName(storeName).deleteStore();
			ResourceCache.activeKeys.remove(storeName);
			keys.removeElementAt(0);
			EntryCache.getInstance().removeEntriesFor(storeName);
		}
	}
	
	public static synchronized void evictGroup(final String group)
	{
		evictOldest((Vector) ResourceCache.groupKeys.get(group));
		evictOldest((Vector) ResourceCache.recentKeys.get(group));
	}
	
	public static synchronized String store(final String group, final String key, final byte[] data)
	{
		if (TextUtil.isEmpty(key) || data == null || data.length == 0)
		{
			return null;
		}
		String storeName;
		// A key already mapped keeps its store name and is not added to any group again.
		if ((storeName = (String) ResourceCache.keyToStore.get(key)) == null)
		{
			// New store name for a key not cached yet.
			storeName = new StringBuffer().append("C_").append(StreamUtil.nextUniqueId()).toString();
			// store does not mark the new store active, so until register or registerGroup does,
			// clearStores may delete it if given its name.
			addToGroup(ResourceCache.groupKeys, group, key);
			ResourceCache.keyToStore.put(key, storeName);
		}
		RecordStoreWrapper.writeSingle(storeName, data);
		MORANGE.logMessage(new StringBuffer().append("S: ").append(group).append(
				" ").append(
				ResourceCache.groupKeys.get(group) == null ? - 1 : ((Vector) ResourceCache.groupKeys.get(group)).size()).append(
				" ").append(ResourceCache.keyToStore.size()).append(" ").append(key).append(" ").append(storeName).toString());
		return storeName;
	}
	
	public static synchronized boolean isCached(final String key)
	{
		if (TextUtil.isEmpty(key))
		{
			return false;
		}
		if (! TextUtil.isEmpty((String) ResourceCache.keyToStore.get(key)))
		{
			return true;
		}
		return false;
	}
	
	public static synchronized byte[] load(final String key)
	{
		if (TextUtil.isEmpty(key))
		{
			return null;
		}
		final String storeName;
		if ((storeName = (String) ResourceCache.keyToStore.get(key)) == null)
		{
			return null;
		}
		final byte[] data;
		if ((data = RecordStoreWrapper.readFirstRecord(storeName)) == null)
		{
			MORANGE.logMessage(new StringBuffer().append("Invalid Cache. Deleted: ").append(key).append(" ").append(storeName).toString());
			// An unreadable store is dropped entirely, so later isCached calls return false and
			// this call returns null.
			remove(key);
		}
		return data;
	}
	
	public static synchronized void remove(final String key)
	{
		if (TextUtil.isEmpty(key))
		{
			return;
		}
		final String storeName;
		if ((storeName = (String) ResourceCache.keyToStore.remove(key)) != null)
		{
			RecordStoreWrapper.forName(storeName).deleteStore();
			ResourceCache.activeKeys.remove(storeName);
			EntryCache.getInstance().removeEntriesFor(storeName);
		}
		// Only groups named "1" and "0" are purged of the key; keys in other groups stay listed.
		removeFromGroup(ResourceCache.groupKeys, "1", key);
		removeFromGroup(ResourceCache.groupKeys, "0", key);
		removeFromGroup(ResourceCache.recentKeys, "1", key);
		removeFromGroup(ResourceCache.recentKeys, "0", key);
	}
	
}
