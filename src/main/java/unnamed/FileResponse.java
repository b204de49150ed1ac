/*
 * Reads and writes replies to file-service commands, keeping their results in the inherited values
 * Vector. readFrom reads the command name first and picks the payload layout from it. "ls -root"
 * and "ls" read entries from a possibly gunzipped stream. The get variants read a status byte,
 * then compressed data only when the status is zero. "ln" reads just a status, and "quota" reads
 * four ints. writeTo sends the command followed by each value.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class FileResponse
extends EnvelopeBase {
	/**
	 * getStatusText indexes this array by status, so zero maps to "Done".
	 */
	public static final String[] statusMessages = new String[] {
		Strings.get("Done"),
		Strings.get("Invalid file."),
		Strings.get("Not found."),
		Strings.get("Denied."),
		Strings.get("Failed."),
		Strings.get("Quota exceeded.")
	};
	
	public byte status;
	public String command;
	public byte mode;
    private byte[] payload; //? outgoing data

	public FileResponse(byte type, String cmd, Vector items) {
		mode = type;//? specify what mode we're in
		command = cmd;//? specify the command
		this.values = items;
	}

	public FileResponse(int type, InputStream is)
	throws IOException {
		// This constructor only sets mode to 1 or 0. The mode == 2 branch in readFrom is reached
		// only through the three-argument constructor.
		this.mode = (byte)(type == MoSpaceBrowser.SERVICE ? 1 : 0);
        readFrom(is);
    }

	public final String getStatusText() {
		return StreamUtil.getStringAt(statusMessages, status);
	}
	
    public final EnvelopeBase readFrom(InputStream is)
	throws IOException {	
        command = TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(is));
        this.values = new Vector();
        if (TextUtil.equalsIgnoreCase(command, "ls -root")) {
			InputStream sIS = StreamUtil.maybeGunzipStream(is);
			// The loop ends when available() reports zero, so entries are read only while bytes
			// are available.
			while(sIS.available() > 0) {
				String kind = TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(sIS));
				// by
				String by = TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(sIS));
				// kindtitle
				String kindTitle = TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(sIS));
				String title;
				FileItem item = new FileItem();
				byte[] limitB;
				// A null title field gives the default title and sets boolean flag 0 on the item.
				if ((limitB = StreamUtil.readShortLengthBytes(sIS)) == null) {
					title = Strings.get("MoSpace");
					item.setBoolean((byte)0, true);
				}
				else {
					title = TextUtil.decodeUtf8(limitB);
				}
				if (mode == 2) {
					by = MORANGE.instance.username;
				}
				// kindTitle falls back to by before by is replaced with ".". With by "bob" as the
				// current user and an empty kindTitle, the entry gets kindTitle "bob" and by ".".
				if (TextUtil.isEmpty(kindTitle)) {
					kindTitle = by;
				}
				if (TextUtil.equalsIgnoreCase(by, MORANGE.instance.username)) {
					by = ".";
				}
				// kind falls back to the title, which may itself be the default title.
				if (TextUtil.isEmpty(kind)) {
					kind = title;
				}
				item.setString((byte)0, kind);
				item.setString((byte)1, title);
				item.setByte((byte)0, (byte)1);
				item.setString((byte)3, by);
				item.setString((byte)4, kindTitle);
				this.values.addElement(item);
			}
        }
		else if (TextUtil.equalsIgnoreCase(command, "ls")) {
			InputStream sIS = StreamUtil.maybeGunzipStream(is);
			while(sIS.available() > 0) {
				FileItem fileItem = new FileItem();
				fileItem.readFrom(sIS);
				this.values.addElement(fileItem);
			}
        }
		else {
			// Check for errors if it's a get*.
			if (TextUtil.equalsIgnoreCase(command, "getPartial") || TextUtil.equalsIgnoreCase(command, "getPartial -c") || TextUtil.equalsIgnoreCase(command, "get -c")) {
				// status
		        status = (byte)is.read();
		        // A nonzero status returns with values left empty, so callers must check status
		        // before reading values.
		        if (status != 0) {
					return this;
		        }
				values.addElement(StreamUtil.readCompressedBytes(is));
			}
			else if (TextUtil.equalsIgnoreCase(command, "ln")) {
				// read status
		        status = (byte)is.read();
			}
			else if (TextUtil.equalsIgnoreCase(command, "quota")) {
				values.addElement(new Integer(StreamUtil.readIntFromStream(is)));
				values.addElement(new Integer(StreamUtil.readIntFromStream(is)));
				values.addElement(new Integer(StreamUtil.readIntFromStream(is)));
				values.addElement(new Integer(StreamUtil.readIntFromStream(is)));
			}
		}
		return this;
    }

	public final void writeTo(OutputStream os)
	throws IOException {
		StreamUtil.writeByteLengthBytes(os, TextUtil.toUtf8Bytes(command));
		if (values != null) {
			for (int i = 0; i < values.size(); i++) {
				// Every element must be a String at this point, so the Integers and FileItems that
				// readFrom stores cannot be written back this way.
				StreamUtil.writeShortLengthBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(i)));
			}
		}
		if (payload != null) {
			os.write(payload);
		}
	}
}
