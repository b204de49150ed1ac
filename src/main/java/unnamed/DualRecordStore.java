package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

public final class DualRecordStore
{
	/**
	 * The store of headers.
	 */
	private RecordStoreWrapper headerStore;

	/**
	 * The store of data.
	 */
	private RecordStoreWrapper dataStore;

	public DualRecordStore(String storeNamePrefix, String recordStoreNameSuffix)
	{
		headerStore = new RecordStoreWrapper(storeNamePrefix + "hdr");
		dataStore = new RecordStoreWrapper(storeNamePrefix + "dat");
		headerStore.addNameSuffix(recordStoreNameSuffix);
		dataStore.addNameSuffix(recordStoreNameSuffix);
	}

	public synchronized boolean updateRecordHeader(ByteBuffer header)
	{
		boolean success = false;
		openHeaderStore();
		try
		{
			// Update the header.
			byte[] headerBytes = header.readBytes();
			headerStore.setRecord(header.getIndex(), headerBytes);
			success = true;
		}
		catch (Exception e)
		{
			MORANGE.logMessage("updateRecordHeader: " + e);
		}
		closeHeaderStore();
		return success;
	}

	public synchronized int updateRecord(ByteBuffer header, Vector records)
	{
		// No existing data found, so this represents a newly added record.
		if (header.getIndex() <= 0)
		{
			return addRecord(header, records);
		}

		byte[] headerBytes = header.readBytes();
		byte[] dataBytes = header.toArray();
		try
		{
			// Update the header and data.
			if (!dataStore.setRecord(header.getDataId(), dataBytes))
			{
				header.setDataId(dataStore.addRecord(dataBytes));
				headerBytes = header.readBytes();
			}
			headerStore.setRecord(header.getIndex(), headerBytes);
		}
		catch (RecordStoreFullException e)
		{
			MORANGE.logMessage("updateRecord: " + e + " (" + dataBytes.length + " bytes)");

			// Remove the old record.
			deleteRecord(header);
			return addRecordRetry(header, headerBytes, dataBytes, records);
		}
		return header.getIndex();
	}

	public synchronized int[] getRecordIds()
	{
		return headerStore.getAllRecordIds();
	}

	private boolean freeUpSpace(Vector records, ByteBuffer skipRecord)
	{
		// Remove an old record to free up some memory.
		if ((records == null) || records.isEmpty())
		{
			return false;
		}
		if (records.size() == 1)
		{
			if (records.elementAt(0) == skipRecord)
			{
				return false;
			}
		}
		// Search from the end for a record other than the one being stored.
		int index = records.size() - 1;
		ByteBuffer oldRecord;
		while (((oldRecord = (ByteBuffer) records.elementAt(index)) == null || oldRecord == skipRecord) && index != 0)
		{
			--index;
		}
		if (oldRecord == null || oldRecord == skipRecord)
		{
			return false;
		}
		
		try
		{
			MORANGE.logMessage("freeUpSpace before: " + dataStore.getSize());
		}
		catch (Exception e)
		{
		}
		// Remove the old record.
		deleteRecord(oldRecord);

		try
		{
			MORANGE.logMessage("freeUpSpace after: " + dataStore.getSize());
		}
		catch (Exception e)
		{
		}

		records.removeElementAt(index);
		MORANGE.logMessage("Deleted record at " + oldRecord.getIndex() + " to free up space.");
		return true;
	}

	private int addRecordRetry(ByteBuffer header, byte[] headerBytes, byte[] dataBytes, Vector records)
	{
		// Attempt to add this as a new record.
		header.setDataId(-1);
		header.setIndex(-1);

		while (true)
		{
			try
			{
				// Add the data (once) and then the header, which holds the new data's id.
				if (header.getDataId() <= 0)
				{
					header.setDataId(dataStore.addRecord(dataBytes));
					headerBytes = header.readBytes();
				}
				header.setIndex(headerStore.addRecord(headerBytes));
				break;
			}
			catch (RecordStoreFullException ex)
			{
				MORANGE.logMessage("addRecord: " + ex + " (" + dataBytes.length + " bytes)");
				if (freeUpSpace(records, header))
				{
					continue;
				}
				break;
			}
		}
		return header.getIndex();
	}

	public synchronized int addRecord(ByteBuffer header, Vector records)
	{
		byte[] dataBytes = header.toArray();
		header.setDataId(-1);
		header.setIndex(-1);

		while (true)
		{
			try
			{
				// Add the data (once) and then the header.
				if (header.getDataId() <= 0)
				{
					header.setDataId(dataStore.addRecord(dataBytes));
				}
				header.setIndex(headerStore.addRecord(header.readBytes()));
				break;
			}
			catch (RecordStoreFullException ex)
			{
				MORANGE.logMessage("addRecord: " + ex + " (" + dataBytes.length + " bytes)");
				if (freeUpSpace(records, header))
				{
					continue;
				}
				// Notify the user.
				BaseScreen.display.currentScreen.showWithType(Strings.get("No more storage space. Please delete some old data."), 1);
				break;
			}
		}
		return header.getIndex();
	}

	public synchronized boolean loadRecordHeader(ByteBuffer header)
	{
		boolean success = false;
		if(header.getIndex() <= 0)
		{
			return false;
		}

		openHeaderStore();
		try
		{
			// Update the header.
			header.write(headerStore.getRecord(header.getIndex()));
			success = true;
		}
		catch (Exception e)
		{
			MORANGE.logMessage("DataRecordStore.loadRecordHeader: " + e);
		}
		closeHeaderStore();
		return success;
	}

	public synchronized boolean loadRecordData(ByteBuffer header)
	{
		boolean success = false;
		if(header.getDataId() <= 0)
		{
			return false;
		}

		openDataStore();
		try
		{
			// Load the data.
			header.fill(dataStore.getRecord(header.getDataId()));
			success = true;
		}
		catch (Exception e)
		{
			MORANGE.logMessage("DataRecordStore.loadRecordData: " + e);
		}
		closeDataStore();
		return success;
	}

	public synchronized boolean deleteRecord(ByteBuffer header)
	{
		boolean success = false;
		if (header.getIndex() > 0)
		{
			success = headerStore.deleteRecord(header.getIndex());
		}
		if (header.getDataId() > 0)
		{
			success = success && dataStore.deleteRecord(header.getDataId());
		}
		return success;
	}

	public final void closeHeaderStore()
	{
		headerStore.release();
	}

	public final void openHeaderStore()
	{
		headerStore.ensureOpen();
	}

	private void openDataStore()
	{
		dataStore.ensureOpen();
	}

	private void closeDataStore()
	{
		dataStore.release();
	}

	public synchronized void openStores()
	{
		openHeaderStore();
		openDataStore();
	}

	public synchronized void closeStores()
	{
		closeHeaderStore();
		closeDataStore();
	}
}
