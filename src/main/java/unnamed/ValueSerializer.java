package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The class of envelopes containing values.
 */
public final class ValueSerializer extends EnvelopeBase
{
	public EnvelopeBase readFrom(InputStream is) throws IOException
	{
		type = (byte) is.read();
		values = new Vector();
		switch (type)
		{
			case 4:
			{
				values.addElement(TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(is)));
				values.addElement(TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(is)));
				values.addElement(new Byte((byte) is.read()));
				break;
			}
			case 5:
			{
				values.addElement(TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(is)));
				values.addElement(TextUtil.decodeUtf8(StreamUtil.readIntLengthBytes(is)));
				break;
			}
			case 7:
			{
				values.addElement(TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(is)));
				break;
			}
			default:
			{
				break;
			}
		}
		return this;
	}

	public void writeTo(OutputStream os) throws IOException
	{
		os.write(type);
		switch (type)
		{
			case 7:
			{
				StreamUtil.writeByteLengthBytes(os, TextUtil.toUtf8Bytes((String) values.elementAt(0)));
				StreamUtil.writeBytes(os, (byte[]) values.elementAt(1));
				break;
			}
			case 3:
			{
				os.write(1);
				StreamUtil.writeByteLengthBytes(os, TextUtil.toUtf8Bytes(Strings.appVersion + "." + TextUtil.nullToEmpty(MORANGE.instance.subVersion) + "." + TextUtil.nullToEmpty(MORANGE.instance.versionTag)));
				StreamUtil.writeByteLengthBytes(os, TextUtil.toUtf8Bytes(TextUtil.language));
				StreamUtil.writeByteLengthBytes(os, TextUtil.toUtf8Bytes(MORANGE.instance.systemInfo));
				break;
			}
			default:
			{
				break;
			}
		}
	}
}
