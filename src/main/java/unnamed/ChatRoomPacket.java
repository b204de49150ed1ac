package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Codec of the chat room service (ChatRoomManager). Body = byte type, then by type
 * (int = 4 bytes, S-str = 2-byte length + UTF-8, I-bytes = 4-byte length + data,
 * user = S-str id + S-str nickname):
 *
 * Requests: 1 nothing (rooms I am in); 9 int room, S-str password (join);
 * 11 int room (members); 47 int room (room menu); 10 int room (leave);
 * 12 int room, S-str to ("" all), byte 0, byte format (0 UTF-8 text, 2 picture), I-bytes data.
 *
 * Replies: 9 byte status (0 ok, 3 already in), int room; 11 short n, n x user;
 * 47 int room, byte n, n x (S-str label, S-str url) as Strings label, url...;
 * 17 int room, S-str sender id, S-str to, byte 0, byte format, I-bytes data;
 * 18 / 19 int room, user (entered / left); 44 int room, int colour, byte format, I-bytes data;
 * 45 S-str "EnterRoom?ROOMID=..TAB ROOMNAME=..".
 */
public final class ChatRoomPacket extends EnvelopeBase {
	/** The service code of the chat rooms (app property CRSI, hex, default 0x10). */
	public static final int sessionTypeCode = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("CRSI", "10"), 16);

	private static String readString(InputStream in) throws IOException {
		return TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(in));
	}

	private static void writeString(OutputStream out, Object value) throws IOException {
		StreamUtil.writeShortLengthBytes(out, TextUtil.toUtf8Bytes((String) value));
	}

	private static int intAt(Vector v, int i) {
		return ((Integer) v.elementAt(i)).intValue();
	}

	private static byte byteAt(Vector v, int i) {
		return ((Byte) v.elementAt(i)).byteValue();
	}

	public EnvelopeBase readFrom(InputStream in) throws IOException {
		type = (byte) in.read();
		values = new Vector();
		switch (type) {
			case 9:
				values.addElement(new Byte((byte) in.read()));
				values.addElement(new Integer(StreamUtil.readIntFromStream(in)));
				break;
			case 11: {
				int count = StreamUtil.readShortFromStream(in);
				for (int i = 0; i < count; i++) {
					values.addElement(new ChatUser(readString(in), readString(in)));
				}
				break;
			}
			case 47: {
				values.addElement(new Integer(StreamUtil.readIntFromStream(in)));
				int count = in.read();
				for (int i = 0; i < count; i++) {
					values.addElement(readString(in));
					values.addElement(readString(in));
				}
				break;
			}
			case 17:
				values.addElement(new Integer(StreamUtil.readIntFromStream(in)));
				values.addElement(readString(in));
				values.addElement(readString(in));
				values.addElement(new Byte((byte) in.read()));
				values.addElement(new Byte((byte) in.read()));
				values.addElement(StreamUtil.readIntLengthBytes(in));
				break;
			case 18:
			case 19:
				values.addElement(new Integer(StreamUtil.readIntFromStream(in)));
				values.addElement(new ChatUser(readString(in), readString(in)));
				break;
			case 44:
				values.addElement(new Integer(StreamUtil.readIntFromStream(in)));
				values.addElement(new Integer(StreamUtil.readIntFromStream(in)));
				values.addElement(new Byte((byte) in.read()));
				values.addElement(StreamUtil.readIntLengthBytes(in));
				break;
			case 45:
				values.addElement(readString(in));
				break;
			default:
				break;
		}
		return this;
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(type);
		switch (type) {
			case 9:
				StreamUtil.writeInt(out, intAt(values, 0));
				writeString(out, values.elementAt(1));
				break;
			case 10:
			case 11:
			case 47:
				StreamUtil.writeInt(out, intAt(values, 0));
				break;
			case 12:
				StreamUtil.writeInt(out, intAt(values, 0));
				writeString(out, values.elementAt(1));
				out.write(byteAt(values, 2));
				out.write(byteAt(values, 3));
				StreamUtil.writeBytes(out, (byte[]) values.elementAt(4));
				break;
			default:
				break;
		}
	}
}
