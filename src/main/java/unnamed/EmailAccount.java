package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An email account of the user (a row of EmailAccountList, kept in RMS).
 * Slots: str0 address (the key), str1 display name; byte1 state (not 0 = removed or failed).
 * Wire: u8s address, u8 n, then n x (u8 field id, u16s value); field 1 = name, 2 = state (decimal).
 */
public final class EmailAccount extends PropertyHolder implements ByteBuffer {

	public static final byte[] fieldOrder = new byte[] { 1, 2 };

	private int slot = -1;
	private int dataSlot = -1;

	public final byte stringCount() {
		return 2;
	}

	public final byte byteCount() {
		return 2;
	}

	public EmailAccount(int slot) {
		super(EmailAccountList.getInstance());
		this.slot = slot;
	}

	public EmailAccount(InputStream in) {
		super(EmailAccountList.getInstance());
		readFrom(in);
	}

	private void readFrom(InputStream in) {
		try {
			setString((byte) 0, TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(in)));
			int fieldCount = in.read();
			for (int i = 0; i < fieldCount; i++) {
				byte field = (byte) in.read();
				String value = TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(in));
				if (field == 1) {
					setString((byte) 1, value);
				} else if (field == 2) {
					setByte((byte) 1, (byte) Integer.parseInt(value.trim()));
				}
			}
		} catch (Exception e) {
			MORANGE.logMessage("EmailAccount.fromBytes: " + e);
		}
	}

	/** Writes the address and the given fields (only the address if fields is null). */
	public final void writeTo(OutputStream out, byte[] fields) {
		try {
			StreamUtil.writeByteLengthBytes(out, TextUtil.toUtf8Bytes(getString((byte) 0)));
			if (fields == null) {
				out.write(0);
				return;
			}
			out.write(fields.length);
			for (int i = 0; i < fields.length; i++) {
				String value = fields[i] == 1 ? getString((byte) 1) : String.valueOf(getByte((byte) 1));
				out.write(fields[i]);
				StreamUtil.writeShortLengthBytes(out, TextUtil.toUtf8Bytes(value));
			}
		} catch (Exception e) {
			MORANGE.logMessage("EmailAccount.toBytes: " + e);
		}
	}

	public final String getText(int column) {
		return column == 0 ? getString((byte) 0) : getString((byte) 1);
	}

	public final boolean isSameAs(PropertyHolder other) {
		return other instanceof EmailAccount
				&& TextUtil.equalsIgnoreCase(getString((byte) 0), other.getString((byte) 0));
	}

	public final void setIndex(int index) {
		slot = index;
	}

	public final int getIndex() {
		return slot;
	}

	public final void setDataId(int dataId) {
		dataSlot = dataId;
	}

	public final int getDataId() {
		return dataSlot;
	}

	public final void write(byte[] header) {
		if (header == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
		try {
			setString((byte) 0, in.readUTF());
			setString((byte) 1, in.readUTF());
			setByte((byte) 1, in.readByte());
			dataSlot = in.readInt();
		} catch (Exception e) {
			MORANGE.logMessage("EmailAccount.setHeaderBytes: " + e);
		}
	}

	public final byte[] readBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(getString((byte) 0));
			out.writeUTF(getString((byte) 1));
			out.writeByte(getByte((byte) 1));
			out.writeInt(dataSlot);
			out.close();
		} catch (Exception e) {
			MORANGE.logMessage("EmailAccount.getHeaderBytes: " + e);
		}
		return bytes.toByteArray();
	}

	/** The whole account is in the header; the data record stays empty. */
	public final void fill(byte[] data) {
	}

	public final byte[] toArray() {
		return ByteBuffer.emptyBuffer;
	}
}
