/*
 * Envelope whose type byte picks the body layout. readFrom fills values in a fixed order for each
 * type, and writeTo writes values back in that type's order. The read and write layouts differ for
 * many types; type 18, for example, is read as a byte, a string and bytes but written as one byte.
 * A type with no arm reads into an empty vector and writes only its type byte.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ProtocolMessage extends EnvelopeBase
{
  /**
   * The property is parsed as base 16, so the default "5" gives 5.
   */
  public static final int messageCode = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("IMSI", "5"), 16);

  public EnvelopeBase readFrom(InputStream input)
    throws IOException
  {
    // At end of stream read() returns -1, which becomes type -1; no arm matches it, so values
    // stays empty.
    type = (byte) input.read();
    values = new Vector();
    switch (type) {
      case 18:
        values.addElement(new Byte((byte) input.read()));
        values.addElement(TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(input)));
        values.addElement(StreamUtil.readIntLengthBytes(input));
        break;
      case 10:
        values.addElement(new ChatAccount(new ListEntry(input)));
        // Type 10 values are an account followed by a single flag byte.
        byte flagToggle = (byte)(input.read());
        values.addElement(new Byte(flagToggle));
        break;
      case 12:
      case 13:
        // Types 12 and 13 discard whatever bytes are available and leave values empty.
        input.skip(input.available());
        break;
      case 1:
        values.addElement(new ListEntry(input));
        values.addElement(new ListEntry(input));
        String addrLabel = TextUtil.decodeUtf8(StreamUtil.readIntLengthBytes(input));
        values.addElement(addrLabel);
        break;
      case 4:
        values.addElement(new ListEntry(input));
        values.addElement(new Byte((byte) input.read()));
        break;
      case 24:
      case 25:
        values.addElement(new ListEntry(input));
        values.addElement(new ListEntry(input));
        // Type 24 stores an empty string, so the bytes always sit at index 3 for both types.
        values.addElement(type == 25 ? TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(input)) : "");
        values.addElement(StreamUtil.readIntLengthBytes(input));
        break;
      case 2:
      case 3:
      case 6:
      case 7:
      case 26:
        // Entries are read for as long as the stream reports available bytes, so the count comes
        // from the body length.
        while (input.available() > 0) {
          values.addElement(new ListEntry(input));
        }
        break;
      case 19:
      case 27:
        values.addElement(new ChatAccount(new ListEntry(input)));
        // Each of the count items adds two values, an entry and an image, so 2 items give 5 values
        // after the account.
        int count = StreamUtil.readShortFromStream(input);
        for (int i = 0; i < count; i++) {
          values.addElement(new ListEntry(input));
          values.addElement(ImageLoader.createImage(StreamUtil.readIntLengthBytes(input)));
        }
        break;
      case 21:
        values.addElement(new ChatAccount(new ListEntry(input)));
        values.addElement(new Byte((byte) input.read()));

        // Values are the account, a flag byte, and then the counted entries.
        int entries = StreamUtil.readShortFromStream(input);
        for (int i = 0; i < entries; i++) {
          values.addElement(new ListEntry(input));
        }

        break;
      case 22:
        values.addElement(new ChatAccount(new ListEntry(input)));

        // Values are the account followed by the counted groups.
        int groupCount = StreamUtil.readShortFromStream(input);
        for (int i = 0; i < groupCount; i++) {
          Object record = new BuddyGroup(input);
          values.addElement(record);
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
      case 23: }
    return this;
  }

  public void writeTo(OutputStream rawOut)
    throws IOException
  {
    rawOut.write(type);
    switch (type) {
      case 18:
        rawOut.write(((Byte)values.elementAt(0)).byteValue());
        break;
      case 12:
      case 13:
        ChatAccount user4 = (ChatAccount)values.elementAt(0);
        user4.header.writeHeader(rawOut, 0);
        String targetName3 = (String)values.elementAt(1);
        byte[] encoded3 = TextUtil.toUtf8Bytes(targetName3);
        // The name is written as UTF-8 with a byte-sized length prefix.
        StreamUtil.writeByteLengthBytes(rawOut, encoded3);
        break;
      case 1:
        ListEntry user2 = (ListEntry)values.elementAt(0);
        user2.writeHeader(rawOut, 0);
        ListEntry target2 = (ListEntry)values.elementAt(1);
        target2.writeHeader(rawOut, 0);
        String suffix2 = (String)values.elementAt(2);
        byte[] suffixBytes2 = TextUtil.toUtf8Bytes(suffix2);
        StreamUtil.writeBytes(rawOut, suffixBytes2);
        break;
      case 6:
        break;
      case 2:
      case 3:
      case 5:
      case 11:
        ChatAccount user = (ChatAccount)values.elementAt(0);
        user.header.writeHeader(rawOut, 0);
        break;
      case 4:
        ChatAccount user1 = (ChatAccount)values.elementAt(0);
        // Type 4 writes the header with writeTo rather than writeHeader.
        user1.header.writeTo(rawOut);
        break;
      case 21:
        ChatAccount user3 = (ChatAccount)values.elementAt(0);
        user3.header.writeHeader(rawOut, 0);

        rawOut.write(((Byte)values.elementAt(1)).byteValue());
        // The entries follow the account and the flag, so 5 values mean 3 entries, written from
        // index 2.
        int entries = values.size() - 2;
        StreamUtil.writeShort(rawOut, entries);
        for (int i = 2; i < values.size(); i++) {
          ListEntry entry = (ListEntry)values.elementAt(i);
          entry.writeHeader(rawOut, 0);
        }
        break;
      case 24:
      case 25:
        ((ListEntry)values.elementAt(0)).writeHeader(rawOut, 0);
        ((ListEntry)values.elementAt(1)).writeHeader(rawOut, 0);
        if (type == 25) {
          // Only type 25 writes the string at index 2; both types write the bytes at index 3.
          StreamUtil.writeShortLengthBytes(rawOut, TextUtil.toUtf8Bytes((String)values.elementAt(2)));
        }
        StreamUtil.writeBytes(rawOut, (byte[])values.elementAt(3));
        break;
      case 23:
        ChatAccount chatUser = (ChatAccount)values.elementAt(0);
        chatUser.header.writeHeader(rawOut, 0);
        rawOut.write(((Byte)values.elementAt(1)).byteValue());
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
      case 26:
      // These types, like type 6 above, write the type byte alone.
      case 27:
    }
  }
}
