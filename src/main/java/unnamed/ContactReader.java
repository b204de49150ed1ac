package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

/**
 * Manages the retrieval of stuff from the device's phone book.
 */
public final class ContactReader
		implements PhoneBookReader, Runnable
{
	/**
	 * The state: 0 done, 1 running, 2 list error, 3 fatal error, 4 cancelled.
	 */
	private byte state = 1;
	private Object lock;
	private InfoCallback listener;
	private boolean cancelled;
	private ContactList lst;
	private Enumeration items;
	private Thread worker;

	/**
	 * Sets the listener receiving the contacts and the lock notified when reading ends.
	 */
	public final void setReceiver(InfoCallback listener, Object lock)
	{
		this.lock = lock;
		this.listener = listener;
		this.cancelled = false;
	}

	/**
	 * Gets the value of the given field from the given item.
	 *
	 * @param lst       the phone book
	 * @param item      the phone book entry
	 * @param fieldId   the field ID
	 * @param attribute the field attribute (-1 for any attribute)
	 * @return the value (never <code>null</code>)
	 */
	private static String getAttributeValue(ContactList lst, PIMItem item, int fieldId, int attribute)
	{
		// Get the field value for the default attribute.
		int count = item.countValues(fieldId);
		if (attribute == -1)
		{
			// Search for any attribute.
			for (int i = 0; i < count; ++i)
			{
				String value;
				if (!TextUtil.isEmpty(value = item.getString(fieldId, i)))
				{
					return value;
				}
			}
		}
		else if (lst.isSupportedAttribute(fieldId, attribute))
		{
			// Search for the default attribute.
			for (int i = 0; i < count; ++i)
			{
				if ((item.getAttributes(fieldId, i) & attribute) != 0)
				{
					return item.getString(fieldId, i);
				}
			}
		}
		return "";
	}

	public final byte getStatus()
	{
		return state;
	}

	public final void close()
	{
		cancelled = true;
		if (state == 1)
		{
			try
			{
				worker.join();
			}
			catch (Exception e)
			{
			}
		}
	}

	public final void start()
	{
		worker = new Thread(this);
		worker.start();
	}

	public final boolean open()
	{
		// Get contacts list.
		PIM manager = PIM.getInstance();
		try
		{
			lst = (ContactList) manager
					.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		}
		catch (Exception e)
		{
			state = 2;
			return false;
		}
		catch (Error e)
		{
			state = 3;
			return false;
		}

		// Get contacts.
		items = null;
		System.gc();
		try
		{
			items = lst.items();
			return true;
		}
		catch (Exception e)
		{
			state = 2;
		}
		catch (Error e)
		{
			state = 3;
		}
		// no items: the thread that closes the list is not started
		try
		{
			lst.close();
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Reads the contacts and passes each one to the listener.
	 */
	private void readContacts(ContactList lst, Enumeration items)
	{
		while (!cancelled && items.hasMoreElements())
		{
			// Get contact item.
			Contact item = (Contact) items.nextElement();

			// Get the contact fields.
			String homeTel = "";
			String name = "";
			String email = "";
			String tel = "";
			String workTel = "";

			// Get the name.
			if (lst.isSupportedField(Contact.NAME))
			{
				try
				{
					String[] nameArray = item.getStringArray(Contact.NAME, 0);
					String last = StreamUtil.getStringAt(nameArray, Contact.NAME_FAMILY);
					String first = StreamUtil.getStringAt(nameArray, Contact.NAME_GIVEN);
					name = TextUtil.nullToEmpty(first) + (TextUtil.isEmpty(last) ? "" : (" " + TextUtil.nullToEmpty(last)));
				}
				catch (Exception e)
				{
					name = "";
				}
			}

			// Get the email address.
			if (lst.isSupportedField(Contact.EMAIL))
			{
				email = getAttributeValue(lst, item, Contact.EMAIL, -1);
			}

			// Get the phone number.
			if (lst.isSupportedField(Contact.TEL))
			{
				// Prefer mobile phone.
				tel = getAttributeValue(lst, item, Contact.TEL, Contact.ATTR_MOBILE);
				if (TextUtil.isEmpty(tel))
				{
					// Use any phone number if no mobile number exists.
					tel = getAttributeValue(lst, item, Contact.TEL, -1);
				}
				workTel = getAttributeValue(lst, item, Contact.TEL, Contact.ATTR_WORK);
				homeTel = getAttributeValue(lst, item, Contact.TEL, Contact.ATTR_HOME);
			}
			// Pass the contact on.
			listener.onInfo(name, email, tel, workTel, homeTel);
		}
	}

	/**
	 * Gets the phone book.
	 */
	public final void run()
	{
		state = 1;
		// Read the contacts.
		System.gc();
		try
		{
			readContacts(lst, items);
		}
		catch (Error e)
		{
			state = 3;
		}
		try
		{
			lst.close();
		}
		catch (Exception e)
		{
		}
		if (state == 1)
		{
			state = cancelled ? (byte) 4 : (byte) 0;
		}
		synchronized (lock)
		{
			worker = null;
			lock.notifyAll();
		}
	}
}
