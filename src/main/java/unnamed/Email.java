/*
 * Holds one email as a PropertyHolder with four string slots, three byte slots and one long slot,
 * plus addresses, body and attachments. There are two serialized forms. writeTo and readFrom carry
 * the full message and are kept in a record store under a per-message key through save, restore
 * and delete. readBytes and write carry a compact header instead: status, timestamp, summary
 * strings, data id, attachment count and key. freeData drops the body and recipient lists. Status
 * byte 0 drives the status text and icon, and decides whether the summary in string slot 2 shows
 * the sender or the To list.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Email extends PropertyHolder implements ByteBuffer, Callback
{
	/**
	 * Index assigned by the caller, -1 until set; loadData only passes the email to the list
	 * screen when this is above zero.
	 */
	public int id;
	public EmailAddress from;
	private EmailAddress replyTo;
	/**
	 * When not -1, getDataId returns this instead of id; readBytes writes it unchanged, so -1
	 * round-trips through the header.
	 */
	private int overrideId;
	/**
	 * Record-store name for the full message, "E_" plus a unique id. Emails built with Email(int)
	 * have no key until header bytes supply one, and until then save, restore and delete do
	 * nothing.
	 */
	private String key;
	/**
	 * Cached formatted date; null means getDateText computes it on the next call.
	 */
	private String dateText;
	/**
	 * Null when the stream gave a count of zero or less; every writer treats null as zero entries.
	 */
	public Vector toList;
	public Vector ccList;
	public Vector bccList;
	public EmailBody body;
	public Vector attachments;

	/**
	 * Sizes of the string, byte and long slots; every slot index used in this class stays within
	 * these counts.
	 */
	public final byte stringCount()
	{
		return (byte) 4;
	}

	public final byte byteCount()
	{
		return (byte) 3;
	}

	public final byte longCount()
	{
		return (byte) 1;
	}

	/**
	 * Takes only an index and generates no key, so storage calls are no-ops until write(byte[])
	 * supplies one.
	 */
	public Email(int id)
	{
		super(EmailListScreen.getInstance());
		this.id = -1;
		this.overrideId = -1;
		this.dateText = null;
		this.id = id;
	}

	public Email()
	{
		super(EmailListScreen.getInstance());
		this.id = -1;
		this.overrideId = -1;
		this.dateText = null;
		this.id = -1;
		this.key = new StringBuffer().append("E_").append(StreamUtil.nextUniqueId()).toString();
	}

	/**
	 * Parses a full message and then generates a fresh key. readFrom logs parse errors instead of
	 * throwing, so a truncated stream leaves a partly filled email.
	 */
	public Email(final InputStream inputStream)
	{
		super(EmailListScreen.getInstance());
		this.id = -1;
		this.overrideId = -1;
		this.dateText = null;
		this.readFrom(inputStream);
		this.store.acquire();
		this.key = new StringBuffer().append("E_").append(StreamUtil.nextUniqueId()).toString();
		MORANGE.logMessage(new StringBuffer().append("EmailRecv: ").append(this.getKey()).toString());
	}

	public final String getKey()
	{
		return TextUtil.nullToEmpty(this.key);
	}

	/**
	 * Reads fields in exactly the order writeTo writes them, and any change must be mirrored
	 * there. Strings 3 and 0 use one-byte length prefixes and string 1 a two-byte prefix. The
	 * timestamp is stored in whole seconds.
	 */
	private void readFrom(final InputStream inputStream) // fromBytes
	{
		try
		{
			this.setString((byte) 3, TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(inputStream)));
			this.setString((byte) 0, TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(inputStream)));
			this.setString((byte) 1, TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(inputStream)));
			// Example: a stored 86400 becomes 86400000 ms; the long literal keeps the multiply
			// from overflowing int.
			this.setLong((byte) 0, StreamUtil.readIntFromStream(inputStream) * 1000L);
			this.setByte((byte) 1, (byte) inputStream.read());
			this.setFrom(new EmailAddress(inputStream));
			this.replyTo = new EmailAddress(inputStream);
			this.toList = null;
			byte listSize;
			// Counts are read as signed bytes, so a count byte of 128 or more, or -1 at end of
			// stream, is negative and the list stays null.
			if ((listSize = (byte) inputStream.read()) > 0)
			{
				this.toList = new Vector();
			}
			for (byte i = 0; i < listSize; ++i)
			{
				this.toList.addElement(new EmailAddress(inputStream));
			}
			this.ccList = null;
			if ((listSize = (byte) inputStream.read()) > 0)
			{
				this.ccList = new Vector();
			}
			for (byte j = 0; j < listSize; ++j)
			{
				this.ccList.addElement(new EmailAddress(inputStream));
			}
			this.bccList = null;
			if ((listSize = (byte) inputStream.read()) > 0)
			{
				this.bccList = new Vector();
			}
			for (byte k = 0; k < listSize; ++k)
			{
				this.bccList.addElement(new EmailAddress(inputStream));
			}
			// Recomputed here because setFrom ran earlier, before toList was known.
			this.setString((byte) 2, this.getRecipientsText());
			this.body = new EmailBody(inputStream);
			this.attachments = null;
			if ((listSize = (byte) inputStream.read()) > 0)
			{
				this.attachments = new Vector();
			}
			for (byte l = 0; l < listSize; ++l)
			{
				this.attachments.addElement(new EmailAttachment(inputStream));
			}
			// listSize still holds the attachment count, so byte slot 2 becomes that count, or 0
			// or less when no attachments were read.
			this.setByte((byte) 2, listSize); // attachmentCount
		}
		catch (Exception ex)
		{
			MORANGE.logMessage(new StringBuffer().append("Email.fromBytes: ").append(ex).toString());
		}
	}

	/**
	 * Writes a one-byte count followed by each address, or a count of 0 for null, which readFrom
	 * turns back into null. write(int) keeps only the low eight bits of the count.
	 */
	private static void writeAddresses(final OutputStream outputStream, final Vector vector) throws Exception
	{
		if (vector == null)
		{
			outputStream.write(0);
			return;
		}
		outputStream.write(vector.size());
		for (int i = 0; i < vector.size(); ++i)
		{
			((EmailAddress) vector.elementAt(i)).writeTo(outputStream);
		}
	}

	/**
	 * Stores the full serialized message as the single record under the key; storage errors are
	 * silently ignored.
	 */
	public final void save()
	{
		if (!TextUtil.isEmpty(this.getKey()))
		{
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			this.writeTo(byteArrayOutputStream);
			try
			{
				RecordStoreWrapper.writeSingle(this.getKey(), StreamUtil.toByteArrayAndClose(byteArrayOutputStream));
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Returns true only when a record exists that differs from ByteBuffer.emptyBuffer and has been
	 * passed to fill; a blank placeholder counts as absent.
	 */
	public final boolean restore()
	{
		if (!TextUtil.isEmpty(this.getKey()))
		{
			final byte[] firstRecord = RecordStoreWrapper.readFirstRecord(this.getKey());
			if (firstRecord != null && !StreamUtil.arraysEqual(firstRecord, ByteBuffer.emptyBuffer))
			{
				this.fill(firstRecord);
				return true;
			}
		}
		return false;
	}

	public final void delete()
	{
		if (!TextUtil.isEmpty(this.getKey()))
		{
			RecordStoreWrapper.forName(this.getKey()).deleteStore();
		}
	}

	/**
	 * Mirror of readFrom. beginUpdate and endUpdate bracket the slot reads, and endUpdate runs
	 * even when a write fails. A missing from, replyTo or body is written as an empty placeholder,
	 * so the reader's fixed field order still lines up.
	 */
	public final void writeTo(final OutputStream out) // toBytes
	{
		this.beginUpdate();
		try
		{
			StreamUtil.writeByteLengthBytes(out, TextUtil.toUtf8Bytes(this.getString((byte) 3)));
			StreamUtil.writeByteLengthBytes(out, TextUtil.toUtf8Bytes(this.getString((byte) 0)));
			StreamUtil.writeShortLengthBytes(out, TextUtil.toUtf8Bytes(this.getString((byte) 1)));
			// Truncated to whole seconds; for example, 1999 ms is written as 1.
			StreamUtil.writeInt(out, (int) (this.getLong((byte) 0) / 1000L));
			out.write(this.getByte((byte) 1));
			if (this.from == null)
			{
				EmailAddress.writeEmpty(out);
			}
			else
			{
				this.from.writeTo(out);
			}
			if (this.replyTo == null)
			{
				EmailAddress.writeEmpty(out);
			}
			else
			{
				this.replyTo.writeTo(out);
			}
			writeAddresses(out, this.toList);
			writeAddresses(out, this.ccList);
			writeAddresses(out, this.bccList);
			if (this.body == null)
			{
				EmailBody.writeEmpty(out);
			}
			else
			{
				this.body.writeTo(out);
			}
			if (this.attachments == null)
			{
				out.write(0);
			}
			else
			{
				out.write(this.attachments.size());
				for (int i = 0; i < this.attachments.size(); ++i)
				{
					((EmailAttachment) this.attachments.elementAt(i)).writeTo(out);
				}
			}
		}
		catch (Exception value)
		{
			MORANGE.logMessage(new StringBuffer().append("Email.toBytes: ").append(value).toString());
		}
		finally
		{
			this.endUpdate();
		}
	}

	public final int getIndex()
	{
		return this.id;
	}

	public final void setIndex(final int id)
	{
		this.id = id;
	}

	public final void setDataId(final int overrideId)
	{
		this.overrideId = overrideId;
	}

	/**
	 * An explicit data id wins over the index; -1 means unset.
	 */
	public final int getDataId()
	{
		if (this.overrideId == -1)
		{
			return this.id;
		}
		return this.overrideId;
	}

	/**
	 * Applies header bytes in the order readBytes writes them. ByteArrayInputStream.available is
	 * the exact number of bytes left, and each field is read only while bytes remain, so a short
	 * array fills only the leading fields. A failure partway is logged, and the fields read so far
	 * stay applied.
	 */
	public final void write(final byte[] array) // setHeaderBytes
	{
		if (array == null)
		{
			return;
		}
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(array));
		try
		{
			if (in.available() > 0)
			{
				final DataInputStream dataInputStream2 = in;
				this.setByte((byte) 0, dataInputStream2.readByte());
			}
			if (in.available() > 0)
			{
				final DataInputStream dataInputStream3 = in;
				this.setLong((byte) 0, dataInputStream3.readLong());
			}
			if (in.available() > 0)
			{
				final DataInputStream dataInputStream4 = in;
				this.setString((byte) 2, dataInputStream4.readUTF());
			}
			if (in.available() > 0)
			{
				final DataInputStream dataInputStream5 = in;
				this.setString((byte) 1, dataInputStream5.readUTF());
			}
			if (in.available() > 0)
			{
				final DataInputStream dataInputStream6 = in;
				this.overrideId = dataInputStream6.readInt();
			}
			if (in.available() > 0)
			{
				final DataInputStream dataInputStream7 = in;
				this.setString((byte) 0, dataInputStream7.readUTF());
			}
			if (in.available() > 0)
			{
				final DataInputStream dataInputStream8 = in;
				this.setByte((byte) 2, dataInputStream8.readByte());
			}
			if (in.available() > 0)
			{
				this.setString((byte) 3, in.readUTF());
			}
			if (in.available() > 0)
			{
				this.key = in.readUTF();
			}
			else
			{
				// With no key in the header, a new one is generated so that save and restore have
				// a record name.
				this.key = new StringBuffer().append("E_").append(StreamUtil.nextUniqueId()).toString();
			}
		}
		catch (Exception value)
		{
			MORANGE.logMessage(new StringBuffer().append("Email.setHeaderBytes: ").append(value).toString());
		}
	}

	/**
	 * Serializes the header as status byte, timestamp, strings 2 and 1, overrideId, string 0,
	 * attachment count byte, string 3 and key. writeUTF throws for strings longer than 65535
	 * encoded bytes; the error is logged, and whatever was written before it is returned.
	 */
	public final byte[] readBytes() // getHeaderBytes
	{
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
		try
		{
			final DataOutputStream dataOutputStream2 = out;
			final int n = this.getByte((byte) 0);
			dataOutputStream2.writeByte(n);
			final DataOutputStream dataOutputStream3 = out;
			final long n2 = this.getLong((byte) 0);
			dataOutputStream3.writeLong(n2);
			final DataOutputStream dataOutputStream4 = out;
			final String s = this.getString((byte) 2);
			dataOutputStream4.writeUTF(s);
			final DataOutputStream dataOutputStream5 = out;
			final String s2 = this.getString((byte) 1);
			dataOutputStream5.writeUTF(s2);
			out.writeInt(this.overrideId);
			final DataOutputStream dataOutputStream6 = out;
			final String s3 = this.getString((byte) 0);
			dataOutputStream6.writeUTF(s3);
			final DataOutputStream dataOutputStream7 = out;
			final int n3 = this.getByte((byte) 2);
			dataOutputStream7.writeByte(n3);
			final DataOutputStream dataOutputStream8 = out;
			final String s4 = this.getString((byte) 3);
			dataOutputStream8.writeUTF(s4);
			final DataOutputStream dataOutputStream9 = out;
			final String key = this.getKey();
			dataOutputStream9.writeUTF(key);
			out.flush();
			out.close();
		}
		catch (Exception value)
		{
			MORANGE.logMessage(new StringBuffer().append("Email.getHeaderBytes: ").append(value).toString());
		}
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * A null or empty-buffer array is ignored, so an already loaded message is not overwritten.
	 */
	public final void fill(final byte[] array) // setDataBytes
	{
		if (array == null || StreamUtil.arraysEqual(array, ByteBuffer.emptyBuffer))
		{
			return;
		}
		try
		{
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
			this.readFrom(byteArrayInputStream);
			byteArrayInputStream.close();
		}
		catch (Exception value)
		{
			MORANGE.logMessage(new StringBuffer().append("Email.setDataBytes: ").append(value).toString());
		}
	}

	/**
	 * Always returns the empty buffer; writeTo is what serializes the full data.
	 */
	public final byte[] toArray()
	{
		return ByteBuffer.emptyBuffer;
	}

	public final void loadData()
	{
		if (this.id > 0)
		{
			EmailListScreen.getInstance().updateIfIncomplete(this);
		}
		MORANGE.logMessage(new StringBuffer().append("EmailLoad: ").append(this.getKey()).toString());
	}

	/**
	 * Keeps the header slots, from, replyTo and attachments; only the body and the three recipient
	 * lists are released.
	 */
	public final void freeData()
	{
		this.body = null;
		this.toList = null;
		this.ccList = null;
		this.bccList = null;
		MORANGE.logMessage(new StringBuffer().append("EmailFree: ").append(this.getKey()).toString());
	}

	/**
	 * Prefers a non-empty reply-to address, falls back to the sender's address, and returns ""
	 * when neither exists.
	 */
	public final String getReplyAddress()
	{
		if (this.from != null || this.replyTo != null)
		{
			if (this.replyTo == null || this.replyTo.isEmpty())
			{
				return this.from == null ? "" : this.from.getString((byte) 0);
			}
			return this.replyTo.getString((byte) 0);
		}
		return "";
	}

	public final String getSender()
	{
		if (this.from == null)
		{
			return "";
		}
		return this.from.describe();
	}

	/**
	 * Returns the part of string 0 after the first tab, or "" without a tab; "a\tb" gives "b" and
	 * "a\t" gives "".
	 */
	public final String getOriginalId()
	{
		final String string;
		final int index;
		if ((index = (string = this.getString((byte) 0)).indexOf('\t')) >= 0 && index <= string.length() - 1)
		{
			return string.substring(index + 1);
		}
		return "";
	}

	/**
	 * Replaces everything after the first tab with s, and adds the tab when there is none; "a\tb"
	 * with s "c" becomes "a\tc", and "a" becomes "a\tc".
	 */
	public final void setOriginalId(final String s)
	{
		String substring;
		if ((substring = this.getString((byte) 0)).indexOf('\t') >= 0 && substring.indexOf('\t') < substring.length())
		{
			substring = substring.substring(0, substring.indexOf('\t'));
		}
		this.setString((byte) 0, new StringBuffer().append(substring).append('\t').append(s).toString());
	}

	/**
	 * Uses describe() for each To address, while getToText joins the raw address string 0 of each.
	 */
	private String joinToAddresses()
	{
		final Vector toList;
		if ((toList = this.toList) == null)
		{
			return "";
		}
		final Vector vector = new Vector();
		for (int i = 0; i < toList.size(); ++i)
		{
			vector.addElement(((EmailAddress) toList.elementAt(i)).describe());
		}
		return TextUtil.join(vector, ",");
	}

	public final String getToText()
	{
		final Vector vector = new Vector();
		final Vector toList;
		if ((toList = this.toList) == null)
		{
			return "";
		}
		for (int i = 0; i < toList.size(); ++i)
		{
			vector.addElement(((EmailAddress) toList.elementAt(i)).getString((byte) 0));
		}
		return TextUtil.join(vector, ",");
	}

	public final String getCcText()
	{
		final Vector vector = new Vector();
		final Vector ccList;
		if ((ccList = this.ccList) == null)
		{
			return "";
		}
		for (int i = 0; i < ccList.size(); ++i)
		{
			vector.addElement(((EmailAddress) ccList.elementAt(i)).getString((byte) 0));
		}
		return TextUtil.join(vector, ",");
	}

	public final String getBccText()
	{
		final Vector vector = new Vector();
		final Vector bccList;
		if ((bccList = this.bccList) == null)
		{
			return "";
		}
		for (int i = 0; i < bccList.size(); ++i)
		{
			vector.addElement(((EmailAddress) bccList.elementAt(i)).getString((byte) 0));
		}
		return TextUtil.join(vector, ",");
	}

	/**
	 * Maps status byte 0 to localized text. Values 6 and 7 both mean sending failed, with 6 adding
	 * the note about inaccessible attachments; unknown values give "".
	 */
	public final String getStatusText()
	{
		switch (this.getByte((byte) 0))
		{
			case 0:
			{
				return Strings.get("Unread");
			}
			case 1:
			{
				return Strings.get("Read");
			}
			case 2:
			{
				return Strings.get("Replied");
			}
			case 3:
			{
				return Strings.get("Delivered");
			}
			case 4:
			{
				return Strings.get("Draft");
			}
			case 5:
			{
				return Strings.get("Pending");
			}
			case 6:
			{
				return new StringBuffer().append(Strings.get("Sending failed")).append(" (").append(Strings.get("Attachments not accessible")).append(")").toString();
			}
			case 7:
			{
				return Strings.get("Sending failed");
			}
			default:
			{
				return "";
			}
		}
	}

	/**
	 * Follows the same status mapping as getStatusText; unknown values fall back to the
	 * placeholder image.
	 */
	private Image getStatusIcon()
	{
		switch (this.getByte((byte) 0))
		{
			case 0:
			{
				return EmailIconTable.get(EmailIconTable.defaultIcon);
			}
			case 1:
			{
				return EmailIconTable.get(EmailIconTable.readIcon);
			}
			case 2:
			{
				return EmailIconTable.get(EmailIconTable.repliedIcon);
			}
			case 3:
			{
				return EmailIconTable.get(EmailIconTable.deliveredIcon);
			}
			case 4:
			{
				return EmailIconTable.get(EmailIconTable.draftIcon);
			}
			case 5:
			{
				return EmailIconTable.get(EmailIconTable.sentIcon);
			}
			case 6:
			case 7:
			{
				return EmailIconTable.get(EmailIconTable.failedIcon);
			}
			default:
			{
				return ImageCache.placeholder;
			}
		}
	}

	/**
	 * Statuses 0, 1 and 2 (unread, read, replied) count as received mail.
	 */
	public final boolean isReceived()
	{
		final byte byte1;
		if ((byte1 = this.getByte((byte) 0)) != 1 && byte1 != 0 && byte1 != 2)
		{
			return false;
		}
		return true;
	}

	/**
	 * True for status 5 (pending) and for the two failure statuses 6 and 7.
	 */
	public final boolean isPendingOrFailed()
	{
		final byte byte1;
		if ((byte1 = this.getByte((byte) 0)) != 5 && byte1 != 7 && byte1 != 6)
		{
			return false;
		}
		return true;
	}

	/**
	 * Every setter for from or a recipient list recomputes string 2. The result depends on status
	 * byte 0, so the status should be set first to get the right summary.
	 */
	private void setFrom(final EmailAddress from)
	{
		this.from = from;
		this.setString((byte) 2, this.getRecipientsText());
	}

	public final void setTo(final Vector toList)
	{
		this.toList = toList;
		this.setString((byte) 2, this.getRecipientsText());
	}

	public final void setCcList(final Vector ccList)
	{
		this.ccList = ccList;
		this.setString((byte) 2, this.getRecipientsText());
	}

	public final void setBccList(final Vector bccList)
	{
		this.bccList = bccList;
		this.setString((byte) 2, this.getRecipientsText());
	}

	/**
	 * Summary for string slot 2: the sender's description for received mail, otherwise the
	 * described To addresses joined with commas.
	 */
	private String getRecipientsText()
	{
		if (this.isReceived())
		{
			return this.getSender();
		}
		return this.joinToAddresses();
	}

	// timestamp in seconds
	public final int getKind()
	{
		// Example: 90500 ms gives 90.
		return (int) (this.getLong((byte) 0) / 1000L);
	}

	public final Image getIcon()
	{
		return this.getStatusIcon();
	}

	/**
	 * Shows the attachment icon when byte slot 2, the attachment count, is positive; otherwise
	 * uses the base class overlay.
	 */
	public final Image getOverlayIcon()
	{
		if (this.getByte((byte) 2) > 0)
		{
			return EmailIconTable.get(EmailIconTable.attIcon);
		}
		return super.getOverlayIcon();
	}

	/**
	 * Same-day messages show only the time and others the date. The result is cached in dateText
	 * and nothing here clears it.
	 */
	private void updateDateText()
	{
		final long currentTimeMillis = System.currentTimeMillis();
		final long long1 = this.getLong((byte) 0);
		if (TimeFormatter.isSameDay(currentTimeMillis, long1))
		{
			this.dateText = TimeFormatter.formatTime(long1);
			return;
		}
		this.dateText = TimeFormatter.formatDate(long1);
	}

	/**
	 * Column 0 is the recipients summary in string 2 and column 1 is string 1; any other column is
	 * empty.
	 */
	public final String getText(final int n)
	{
		if (n == 0)
		{
			return this.getString((byte) 2);
		}
		if (n == 1)
		{
			return this.getString((byte) 1);
		}
		return "";
	}

	public final String getDateText()
	{
		if (this.dateText == null)
		{
			this.updateDateText();
		}
		return this.dateText;
	}

	public final byte getType()
	{
		return (byte) 2;
	}

	/**
	 * Two emails match when their string 0 values are equal and non-empty and their string 3
	 * values are equal ignoring case; any non-Email never matches.
	 */
	public final boolean isSameAs(final PropertyHolder propertyHolder)
	{
		if (!(propertyHolder instanceof Email))
		{
			return false;
		}
		final Email email = (Email) propertyHolder;
		final String string = this.getString((byte) 0);
		final String string2 = email.getString((byte) 0);
		final String string3 = this.getString((byte) 3);
		final String string4 = email.getString((byte) 3);
		return TextUtil.equalsNonEmpty(string2, string) && TextUtil.equalsIgnoreCase(string3, string4);
	}

	/**
	 * Clears the new-mail alert before handing this email to the list screen as the selected item.
	 */
	public final void onDone()
	{
		EmailListScreen.getInstance().setNewMailAlert(false);
		EmailListScreen.getInstance().onItemSelected(this);
	}
}
