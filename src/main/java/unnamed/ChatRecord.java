package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class ChatRecord
    extends EnvelopeBase {

    public final void writeTo(OutputStream os) throws IOException {
        os.write(type);
        switch (type) {
            case 1: {
                StreamUtil.writeByteLengthBytes(os,
                                                TextUtil.toUtf8Bytes(
                    TextUtil.nullToEmpty((String)values.elementAt(0))));
                os.write(
                    ( (Byte)values.elementAt(1)).byteValue());
                StreamUtil.writeShortLengthBytes(os,
                                                 TextUtil.toUtf8Bytes(
                    TextUtil.nullToEmpty((String)values.elementAt(2))));
                StreamUtil.writeLong(os,
                                     ( (Long)values.elementAt(3)).longValue());
                break;
            }
            case 2: {
                StreamUtil.writeByteLengthBytes(os,
                                                TextUtil.toUtf8Bytes(
                    TextUtil.nullToEmpty((String)values.elementAt(0))));
                StreamUtil.writeLong(os,
                                     ( (Long)values.elementAt(1)).longValue());
                break;
            }
            case 3: {
                StreamUtil.writeByteLengthBytes(os,
                                                TextUtil.toUtf8Bytes(
                    TextUtil.nullToEmpty((String)values.elementAt(0))));
                StreamUtil.writeShortLengthBytes(os,
                                                 TextUtil.toUtf8Bytes(
                    TextUtil.nullToEmpty((String)values.elementAt(1))));
                os.write(
                    ( (Byte)values.elementAt(2)).byteValue());
                StreamUtil.writeLong(os,
                                     ( (Long)values.elementAt(3)).longValue());
                break;
            }
        }
    }


}
