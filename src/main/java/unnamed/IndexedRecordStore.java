/*
 * Keeps entries in device record stores whose names are derived from a caller key. open registers
 * the key and its hex-spelled store name in a shared table. openStore then opens or creates that
 * store, and addRecord appends an id record followed by a data record. readRecords walks those
 * pairs and turns wanted ids into images. A shared list of store names lets the oldest stores be
 * deleted once more than 100 exist.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Multiple records contiguously in a single RecordStore.
 * Each entry is a pair: a record holding its ID, followed by a record holding its data.
 */
public final class IndexedRecordStore
{
	
	/**
	 * Maps each caller key to its generated store name; filled by nameFor and read whenever a
	 * store is opened.
	 */
	private static final Hashtable storeNames = new Hashtable();
	private String name;
	private RecordStore store;
	/**
	 * Store names, oldest first; openStore appends a name only when it is absent, so index 0 is
	 * the first deletion candidate.
	 */
	private static final Vector openStores = new Vector();
	
	private IndexedRecordStore()
	{
		
	}
	
	/**
	 * Adds the given names that start with I_ to the shared list, so they count toward the limit
	 * and can be trimmed; a null array does nothing.
	 */
	public static void collectIndexed(final String[] names)
	{
		collectByPrefix(names, IndexedRecordStore.openStores, "I_");
	}
	
	public static void collectByPrefix(final String[] names,
									   final Vector target, final String prefix)
	{
		if (names == null)
		{
			return;
		}
		synchronized (target)
		{
			for (int i = 0; i < names.length; ++i)
			{
				if (names[i].startsWith(prefix))
				{
					target.addElement(names[i]);
				}
			}
		}
	}
	
	private static void trimOpenStores()
	{
		deleteOldest(IndexedRecordStore.openStores, 100);
	}
	
	/**
	 * Deletes from the front until at most limit names remain; e.g. 103 names and limit 100 remove
	 * the first three, or later ones when an earlier delete fails.
	 */
	public static void deleteOldest(final Vector names, final int limit)
	{
		synchronized (names)
		{
			// A store that can't be deleted (open) stays in the list and the next oldest is tried.
			for (int i = 0; names.size() > limit && i < names.size();)
			{
				try
				{
					RecordStore.deleteRecordStore((String) names.elementAt(i));
					names.removeElementAt(i);
				}
				catch (final Exception error)
				{
					MORANGE.logMessage(new StringBuffer().append("IC.CE: ").append(error).toString());
					++i;
				}
			}
		}
	}
	
	/**
	 * Only registers the key's store name; nothing is opened until openStore, and an empty key
	 * yields null. The constructor is private, so every instance comes from here with a registered
	 * name.
	 */
	public static IndexedRecordStore open(final String storeKey)
	{
		if (TextUtil.isEmpty(storeKey))
		{
			return null;
		}
		final IndexedRecordStore result;
		(result = new IndexedRecordStore()).name = storeKey;
		nameFor(storeKey, IndexedRecordStore.storeNames, "I_");
		return result;
	}
	
	public static String nameFor(final String storeKey,
								 final Hashtable names, final String prefix)
	{
		String storeName;
		if (TextUtil.isEmpty(storeName = (String) names.get(storeKey)))
		{
			// A cached name is reused, so a key is encoded at most once per run; e.g. a digest
			// byte 0x3A keeps its low four bits, 10, and contributes 'a'.
			final byte[] encoded = new PasswordEncoder().encode(storeKey);
			final StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < encoded.length; ++i)
			{
				// one hex digit per digest byte: raw bytes may be NUL, which a file-backed record store can't name
				buffer.append("0123456789abcdef".charAt(encoded[i] & 15));
			}
			storeName = new StringBuffer().append(prefix).append(buffer.toString()).toString();
			names.put(storeKey, storeName);
		}
		return storeName;
	}
	
	public final synchronized void openStore()
	{
		if (this.store != null)
		{
			return;
		}
		// Trimming runs before the new name is added, so the list can sit at 101 until the next
		// open.
		if (IndexedRecordStore.openStores.size() > 100)
		{
			trimOpenStores();
		}
		try
		{
			final String storeName = (String) IndexedRecordStore.storeNames.get(this.name);
			this.store = RecordStore.openRecordStore(storeName, true);
			synchronized (IndexedRecordStore.openStores)
			{
				if (! IndexedRecordStore.openStores.contains(storeName))
				{
					IndexedRecordStore.openStores.addElement(storeName);
				}
			}
		}
		catch (final Exception error)
		{
			MORANGE.logMessage(new StringBuffer().append("IC.o: ").append(error).toString());
		}
	}
	
	public final synchronized void closeStore()
	{
		if (this.store == null)
		{
			return;
		}
		try
		{
			this.store.closeRecordStore();
		}
		catch (final Exception error)
		{
			MORANGE.logMessage(new StringBuffer().append("IC.c: ").append(error).toString());
		}
		finally
		{
			// Cleared even when closing fails, so a later openStore starts a fresh handle.
			this.store = null;
		}
	}
	
	public final void addRecord(final String id, final byte[] data)
	{
		// Without an open store the call is silently dropped, so openStore must run first.
		if (this.store == null)
		{
			return;
		}
		try
		{
			final byte[] idBytes = TextUtil.toUtf8Bytes(id);
			// Both records or neither: an id without its data would shift every later pair.
			if (this.store.getSizeAvailable() < idBytes.length + data.length)
			{
				throw new RecordStoreFullException();
			}
			this.store.addRecord(idBytes, 0, idBytes.length);
			this.store.addRecord(data, 0, data.length);
		}
		catch (final Exception error)
		{
			// getName can throw RecordStoreNotOpenException; logging the name is best-effort only.
			String storeName = "";
			try
			{
				storeName = this.store.getName();
			}
			catch (final Exception ignored)
			{
			}
			MORANGE.logMessage(new StringBuffer().append("IC.ai: ").append(error).append(
					" ").append(storeName).toString());
			if (error instanceof RecordStoreFullException)
			{
				// After a full store is closed, further addRecord calls do nothing until openStore
				// runs again.
				this.closeStore();
			}
		}
	}
	
	public final void readRecords(final Vector wanted, final Vector result)
	{
		RecordStore recordStore = null;
		try
		{
			try
			{
				// A separate handle, independent of this.store; passing false means a missing
				// store ends the scan with nothing added.
				recordStore = RecordStore.openRecordStore((String) IndexedRecordStore.storeNames.get(this.name), false);
			}
			catch (final Exception error)
			{
				return;
			}
			final int count = recordStore.getNumRecords();
			// Record ids start at 1, so pairs sit at (1,2), (3,4) and so on; with 6 records, ids
			// are read at 1, 3 and 5 and data at 2, 4 and 6, while a fifth record without a
			// partner would go unread.
			for (int i = 1; i <= count - 1; i += 2)
			{
				final String id = TextUtil.decodeUtf8(recordStore.getRecord(i));
				// result alternates id and image, so an id already loaded is skipped and each id
				// is added at most once.
				if (! result.contains(id))
				{
					if (wanted.contains(id))
					{
						final byte[] data;
						try
						{
							data = recordStore.getRecord(i + 1);
						}
						catch (final OutOfMemoryError error)
						{
							// An entry too large to load is skipped rather than ending the scan.
							System.gc();
							MORANGE.logMessage(new StringBuffer().append("IC.GI: ").append(error).toString());
							continue;
						}
						result.addElement(id);
						result.addElement(BrowserPage.loadImage(id, data, false));
					}
				}
			}
			recordStore.closeRecordStore();
		}
		catch (final Exception error)
		{
			MORANGE.logMessage(new StringBuffer().append("IC.gi: ").append(error).toString());
			try
			{
				recordStore.closeRecordStore();
			}
			catch (final Exception ignored)
			{
			}
		}
	}
	
}
