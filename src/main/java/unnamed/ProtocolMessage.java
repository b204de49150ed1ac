package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ProtocolMessage extends EnvelopeBase
{
  public static final int messageCode = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("IMSI", "5"), 16);

  public EnvelopeBase readFrom(InputStream input)
    throws IOException
  {
    subType = (byte) input.read();
    responseData = new Vector();
    switch (subType) {
      case 18:
        responseData.addElement(new Byte((byte) input.read()));
        responseData.addElement(TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(input)));
        responseData.addElement(StreamUtil.readIntLengthBytes(input));
        break;
      case 10:
        responseData.addElement(new ChatAccount(new ListEntry(input)));
        byte flagToggle = (byte)(input.read());
        responseData.addElement(new Byte(flagToggle));
        break;
      case 12:
      case 13:
        input.skip(input.available());
        break;
      case 1:
        responseData.addElement(new ListEntry(input));
        responseData.addElement(new ListEntry(input));
        String addrLabel = TextUtil.decodeUtf8(StreamUtil.readIntLengthBytes(input));
        responseData.addElement(addrLabel);
        break;
      case 4:
        responseData.addElement(new ListEntry(input));
        responseData.addElement(new Byte((byte) input.read()));
        break;
      case 2:
      case 3:
      case 6:
      case 7:
      case 26:
        while (input.available() > 0) {
          responseData.addElement(new ListEntry(input));
        }
        break;
      case 19:
      case 27:
        responseData.addElement(new ChatAccount(new ListEntry(input)));
        int count = StreamUtil.readShortFromStream(input);
        for (int i = 0; i < count; i++) {
          responseData.addElement(new ListEntry(input));
          responseData.addElement(ImageLoader.decode(StreamUtil.readIntLengthBytes(input)));
        }
        break;
      case 21:
        responseData.addElement(new ChatAccount(new ListEntry(input)));
        responseData.addElement(new Byte((byte) input.read()));

        int entries = StreamUtil.readShortFromStream(input);
        for (int i = 0; i < entries; i++) {
          responseData.addElement(new ListEntry(input));
        }

        break;
      case 22:
        responseData.addElement(new ChatAccount(new ListEntry(input)));

        int count21 = StreamUtil.readShortFromStream(input);
        for (int i = 0; i < count21; i++) {
          Object record = new EmailContact(input);
          responseData.addElement(record);
        }
        break;
      case 5:
      case 8:
      case 9:
      case 11:
      case 14:
      case 15:
      case 16:
      case 17:
      case 20:
      case 23:
      case 24:
      case 25: }
    return this;
  }

  public void writeTo(OutputStream rawOut)
    throws IOException
  {
    rawOut.write(subType);
    switch (subType) {
      case 18:
        rawOut.write(((Byte)requestData.elementAt(0)).byteValue());
        break;
      case 12:
      case 13:
        ChatAccount user4 = (ChatAccount)requestData.elementAt(0);
        user4.header.writeHeader(rawOut, 0);
        String targetName3 = (String)requestData.elementAt(1);
        byte[] encoded3 = TextUtil.toUtf8Bytes(targetName3);
        StreamUtil.writeByteLengthBytes(rawOut, encoded3);
        break;
      case 1:
        ListEntry user2 = (ListEntry)requestData.elementAt(0);
        user2.writeHeader(rawOut, 0);
        ListEntry target2 = (ListEntry)requestData.elementAt(1);
        target2.writeHeader(rawOut, 0);
        String suffix2 = (String)requestData.elementAt(2);
        byte[] suffixBytes2 = TextUtil.toUtf8Bytes(suffix2);
        StreamUtil.writeBytes(rawOut, suffixBytes2);
        break;
      case 6:
        break;
      case 2:
      case 3:
      case 5:
      case 11:
        ChatAccount user = (ChatAccount)requestData.elementAt(0);
        user.header.writeHeader(rawOut, 0);
        break;
      case 4:
        ChatAccount user1 = (ChatAccount)requestData.elementAt(0);
        user1.header.writeTo(rawOut);
        break;
      case 21:
        ChatAccount user3 = (ChatAccount)requestData.elementAt(0);
        user3.header.writeHeader(rawOut, 0);

        rawOut.write(((Byte)requestData.elementAt(1)).byteValue());
        int entries = requestData.size() - 2;
        StreamUtil.writeShort(rawOut, entries);
        for (int i = 2; i < requestData.size(); i++) {
          ListEntry entry = (ListEntry)requestData.elementAt(i);
          entry.writeHeader(rawOut, 0);
        }
        break;
      case 23:
        ChatAccount chatUser = (ChatAccount)requestData.elementAt(0);
        chatUser.header.writeHeader(rawOut, 0);
        rawOut.write(((Byte)requestData.elementAt(1)).byteValue());
        break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 14:
      case 15:
      case 16:
      case 17:
      case 19:
      case 20:
      case 22:
      case 24:
      case 25:
      case 26:
      case 27:
    }
  }
}
