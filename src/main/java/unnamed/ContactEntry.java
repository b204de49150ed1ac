/*
 * Holds a contact as six indexed strings on a PropertyHolder bound to the ContactsList singleton,
 * and moves it between two byte layouts. readFrom and writeTo use a keyed form: string 0 with a
 * byte-length prefix, a one-byte field count, then key/value pairs where wire keys 2 to 6 map to
 * strings 1 to 5. readBytes and write use a DataOutput form holding all six strings plus dataSlot.
 * Sorting, matching and display read the name from strings 2 and 1.
 */
package unnamed;

public final class ContactEntry extends PropertyHolder implements ByteBuffer {
	
	/**
	 * Wire keys a caller can pass to writeTo; writeField maps each to a string, for example key 5
	 * to string 4.
	 */
	public static final byte[] fieldOrder = new byte[] { 2, 5, 4, 3, 6 };

	public int slot = -1;
	/**
	 * Set by setDataId or by write's trailing int; -1 means unset. readBytes writes this raw
	 * field, so -1 round-trips as -1.
	 */
	private int dataSlot = -1;
	
	public final byte stringCount() {
		return 6;
	}
	
	public ContactEntry(int slot) {
		super(ContactsList.getInstance());
		this.slot = slot;
	}
	
	public ContactEntry(java.io.InputStream entry) {
		super(ContactsList.getInstance());
		this.readFrom(entry);
	}

	/**
	 * Concatenates strings 2, 1, 3, 4 and 5 in that order; string 0 is not part of the key.
	 */
	public final String buildKey() {
		return new StringBuffer().append(this.getString((byte) 2)).append(
				this.getString((byte) 1)).append(this.getString((byte) 3))
				.append(this.getString((byte) 4)).append(this.getString((byte) 5)).toString();
	}
	
	private void readField(java.io.InputStream is) throws Exception {
		// At end of stream read returns -1, which casts to byte -1 and falls to the default
		// branch.
		byte key = (byte) is.read();
		// The value is read before the switch, so an unknown key still consumes its bytes and the
		// next field stays aligned.
		byte[] value = unnamed.StreamUtil.readShortLengthBytes(is);
		switch (key) {
		case 2:
			this.setString((byte) 1, unnamed.TextUtil.decodeUtf8(value));
			break;
		case 3:
			this.setString((byte) 2, unnamed.TextUtil.decodeUtf8(value));
			break;
		case 4:
			// Keys 4 to 6 keep only plus signs and digits, so "+1 234-56" is stored as "+123456".
			this.setString((byte) 3, unnamed.TextUtil.retainChars(unnamed.TextUtil.decodeUtf8(value), "+0123456789"));
			break;
		case 5:
			this.setString((byte) 4, unnamed.TextUtil.retainChars(unnamed.TextUtil.decodeUtf8(value), "+0123456789"));
			break;
		case 6:
			this.setString((byte) 5, unnamed.TextUtil.retainChars(unnamed.TextUtil.decodeUtf8(value), "+0123456789"));
			break;
		default: // ignore
		}
	}
	
	private void writeField(java.io.OutputStream os, byte key) throws Exception {
		os.write(key);
		byte[] value;
		switch (key) {
		case 2:
			value = unnamed.TextUtil.toUtf8Bytes(this.getString((byte) 1));
			break;
		case 3:
			value = unnamed.TextUtil.toUtf8Bytes(this.getString((byte) 2));
			break;
		case 4:
			value = unnamed.TextUtil.toUtf8Bytes(this.getString((byte) 3));
			break;
		case 5:
			value = unnamed.TextUtil.toUtf8Bytes(this.getString((byte) 4));
			break;
		case 6:
			value = unnamed.TextUtil.toUtf8Bytes(this.getString((byte) 5));
			break;
		default: return;
		}
		unnamed.StreamUtil.writeShortLengthBytes(os, value);
	}

	private void readFrom(java.io.InputStream entry) {
		try {
			// String 0 has a one-byte length prefix, unlike field values, which use a short
			// length.
			this.setString((byte) 0, unnamed.TextUtil.decodeUtf8(unnamed.StreamUtil.readByteLengthBytes(entry)));
			// A missing count byte yields -1, so the loop never runs; an exception part way leaves
			// the fields read so far set and is only logged.
			int fieldCount = entry.read();
			for (int i = 0; i < fieldCount; ++i) {
				this.readField(entry);
			}
		} catch (Exception e) {
			Main.MORANGE.logMessage((new StringBuffer("Contact.fromBytes: ")
					.append(e)).toString());
		}
	}
	
	public final void writeTo(java.io.OutputStream os, byte[] fields) {
		try {
			unnamed.StreamUtil.writeByteLengthBytes(os, unnamed.TextUtil.toUtf8Bytes(this.getString((byte) 0)));
			// A null field list still writes string 0 and a zero count, which readFrom reads back
			// as an entry with no fields.
			if (fields == null) {
				os.write(0);
				return;
			}
			os.write(fields.length);
			for (int i = 0; i < fields.length; ++i) {
				this.writeField(os, fields[i]);
			}
		} catch (Exception e) {
			Main.MORANGE.logMessage((new StringBuffer("Contact.toBytes: ")
					.append(e)).toString());
		}
	}

	private String getFullName() {
		return unnamed.TextUtil.orDefault(this.getString((byte) 2), this.getString((byte) 1)); 
	}
	

	public final void setIndex(int i) {
		this.slot = i;
	}
	
	public final int getIndex() {
		return this.slot;
	}
	
	public final void setDataId(int dataId) {
		this.dataSlot = dataId;
	}
	
	public final int getDataId() {
		// Falls back to the list slot when no data id was set.
		if (dataSlot == -1) return slot;
		return dataSlot;
	}
	
	public final void write(byte[] databytes) {
		if (databytes == null)
			return;
		java.io.DataInputStream bytes = new java.io.DataInputStream(new java.io.ByteArrayInputStream(databytes));
		try {
			// Each read is guarded by available, so a shorter record fills a prefix: three UTF
			// strings set strings 0 to 2 and leave the rest and dataSlot unchanged.
			if (bytes.available() > 0) this.setString((byte) 0, bytes.readUTF());
			if (bytes.available() > 0) this.setString((byte) 1, bytes.readUTF());
			if (bytes.available() > 0) this.setString((byte) 2, bytes.readUTF());
			if (bytes.available() > 0) this.setString((byte) 3, unnamed.TextUtil.retainChars(bytes.readUTF(), "+0123456789"));
			if (bytes.available() > 0) this.setString((byte) 4, unnamed.TextUtil.retainChars(bytes.readUTF(), "+0123456789"));
			if (bytes.available() > 0) this.setString((byte) 5, unnamed.TextUtil.retainChars(bytes.readUTF(), "+0123456789"));
			if (bytes.available() > 0) this.dataSlot = (bytes.readInt());
		} catch (Exception e) {
			Main.MORANGE.logMessage((new StringBuffer("Contact.setHeaderBytes: ").append(e)).toString());
		}
	}
	
	public final byte[] readBytes() {
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream bytes = new java.io.DataOutputStream(baos);
		try {	
			bytes.writeUTF(this.getString((byte) 0));
			bytes.writeUTF(this.getString((byte) 1));
			bytes.writeUTF(this.getString((byte) 2));
			bytes.writeUTF(this.getString((byte) 3));
			bytes.writeUTF(this.getString((byte) 4));
			bytes.writeUTF(this.getString((byte) 5));
			
			bytes.writeInt(dataSlot);
			
			bytes.flush();
			bytes.close();
		} catch (Exception e) {
			Main.MORANGE.logMessage((new StringBuffer("Contact.getHeaderBytes: ").append(e)).toString());
		}
		return baos.toByteArray();
	}
	
	public final void fill(byte[] databytes) {
		if (databytes == null)
			return;
		java.io.DataInputStream bytes = new java.io.DataInputStream(
				new java.io.ByteArrayInputStream(databytes));
		try {
			// Only skips the empty-buffer block that toArray writes; nothing is stored.
			if (bytes.available() > 0) bytes.skip(ByteBuffer.emptyBuffer.length);
		} catch (Exception e) {
			Main.MORANGE.logMessage((new StringBuffer("Contact.setDataBytes: ").append(e)).toString());
		}
	}
	
	public final byte[] toArray() {
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream bytes = new java.io.DataOutputStream(baos);
		try {	
			bytes.write(ByteBuffer.emptyBuffer);
			bytes.flush();
			bytes.close();
		} catch (Exception e) {
			Main.MORANGE.logMessage((new StringBuffer("Contact.getDataBytes: ").append(e)).toString());
		}
		return baos.toByteArray();
	}
	
	public final int compareWith(ListItem other) {
		ContactEntry that = (ContactEntry) other;
		String thisName = this.getFullName();
		String thatName = that.getFullName();
		
		String query;
		// With a non-empty filter query, names starting with it sort first; ties fall back to
		// case-insensitive order.
		if (!unnamed.TextUtil.isEmpty(query = ContactsList.getInstance().getFilter().query)) {
			// The prefix test covers only the shorter length: for query "an", "Anna" compares two
			// characters and matches, "A" compares one and also matches, while "Bob" fails, so
			// Anna against Bob returns -1.
			boolean ddcL = thisName.regionMatches(true, 0, query, 0, Math.min(thisName.length(), query.length()));
			boolean ddcR = thatName.regionMatches(true, 0, query, 0, Math.min(thatName.length(), query.length()));
			if (ddcL == ddcR) {
				return unnamed.TextUtil.compareIgnoreCase(thisName, thatName);
			} else {
				if (ddcL && !ddcR) {
					return -1;
				} else {
					return 1;
				}
			}
		} else {
			return unnamed.TextUtil.compareIgnoreCase(thisName, thatName);
		}
	}

	public final javax.microedition.lcdui.Image getIcon() {
		return unnamed.ImageCache.get(unnamed.ImageCache.contactIcon);
	}

	public final String getText(int column) {
		// Only column 0 has text; other columns get an empty string.
		return (column == 0) ? getFullName() : "";
	}

	public final byte getSortGroup() {
		return 1;
	}

	public final boolean isSameAs(PropertyHolder e) {
		if (!(e instanceof ContactEntry)) 
			return false;
		
		ContactEntry that = (ContactEntry) e;
		// Decided by the first field with data: string 0 exactly when both sides have it, else
		// string 1 ignoring case if either has it, then string 2 the same way, else false.
		if (!unnamed.TextUtil.isEmpty(that.getString((byte) 0)) &&
				!unnamed.TextUtil.isEmpty(this.getString((byte) 0))) {
			return that.getString((byte) 0).equals(this.getString((byte) 0));
		} else if (!unnamed.TextUtil.isEmpty(that.getString((byte) 1)) || !unnamed.TextUtil.isEmpty(this.getString((byte) 1))) {
			return unnamed.TextUtil.equalsIgnoreCase(that.getString((byte) 1), this.getString((byte) 1));
		} else if (!unnamed.TextUtil.isEmpty(that.getString((byte) 2)) || !unnamed.TextUtil.isEmpty(this.getString((byte) 2))) {
			return unnamed.TextUtil.equalsIgnoreCase(that.getString((byte) 2), this.getString((byte) 2));
		} else {
			return false;
		}
		
	}

	public final boolean matches(AccountSearch filter) {
		return super.matchesAny(filter, true);
	}
	
}
