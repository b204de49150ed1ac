/*
 * Reads and writes a message whose first byte is a type code that selects the payload layout,
 * keeping the payload in the inherited values vector by position. readFrom fills the vector for
 * types 1, 2, 3, 6, 8, 101 and 104, and writeTo casts it back for types 1 to 4, 6 to 8 and 11,
 * each direction by its own layout. Any other code leaves values empty on read and writes only the
 * type byte.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class MessageEnvelope
extends EnvelopeBase {
    public final EnvelopeBase readFrom(InputStream inputStream) throws IOException {
        // At end of stream read() returns -1, which casts to byte -1 and matches no case, so
        // values stays empty.
        this.type = (byte)inputStream.read();
        // A fresh vector on each call, so reusing an instance drops earlier values.
        this.values = new Vector();
        switch (this.type) {
            case 1: 
            case 2: {
                byte by = (byte)inputStream.read();
                this.values.addElement(new Byte(by));
                break;
            }
            case 3: {
				// The stream is swapped for a possibly unzipped one before the two length-prefixed
				// UTF-8 strings and the body are read, so all three come from the same source.
				inputStream = StreamUtil.maybeGunzipStream(inputStream);
                this.values.addElement(TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(inputStream)));
                this.values.addElement(TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(inputStream)));
                this.values.addElement(new EmailBody(inputStream));
                break;
            }
            case 6: 
            case 8: {
                // Accounts are read until available() reports 0; an empty stream gives no
                // accounts.
                while (inputStream.available() > 0) {
                    this.values.addElement(new EmailAccount(inputStream));
                }
                break;
            }
            case 101: {
            	inputStream = StreamUtil.maybeGunzipStream(inputStream);
                this.values.addElement(new Email(inputStream));
                break;
            }
            case 104: {
                int n = StreamUtil.readIntFromStream(inputStream);
                this.values.addElement(new Integer(n));
                break;
            }
        }
        return this;
    }

    public final void writeTo(OutputStream outputStream) throws IOException {
        // write(int) sends only the low 8 bits of type.
        outputStream.write(this.type);
        switch (this.type) {
            case 1: {
                Email email = (Email)this.values.elementAt(0);
                email.writeTo(outputStream);
                break;
            }
            case 2: {
                StreamUtil.writeByteLengthBytes(outputStream, TextUtil.toUtf8Bytes((String)this.values.elementAt(0)));
                Email email = (Email)this.values.elementAt(1);
                email.writeTo(outputStream);
                break;
            }
            case 3: {
                StreamUtil.writeByteLengthBytes(outputStream, TextUtil.toUtf8Bytes((String)this.values.elementAt(0)));
                StreamUtil.writeByteLengthBytes(outputStream, TextUtil.toUtf8Bytes((String)this.values.elementAt(1)));
                // Type 3 on write expects Integers at indices 2 and 3 after the two strings.
                StreamUtil.writeInt(outputStream, ((Integer)this.values.elementAt(2)).intValue());
                StreamUtil.writeInt(outputStream, ((Integer)this.values.elementAt(3)).intValue());
                break;
            }
            case 4: {
                StreamUtil.writeByteLengthBytes(outputStream, TextUtil.toUtf8Bytes((String)this.values.elementAt(0)));
                StreamUtil.writeByteLengthBytes(outputStream, TextUtil.toUtf8Bytes((String)this.values.elementAt(1)));
                break;
            }
            case 6: 
            case 7: {
                EmailAccount emailAccount = (EmailAccount)this.values.elementAt(0);
                // Both types take the account at index 0; type 6 writes it with
                // EmailAccount.fieldOrder and type 7 with a null array.
                if (this.type == 6) {
                    emailAccount.writeTo(outputStream, EmailAccount.fieldOrder);
                    break;
                }
                emailAccount.writeTo(outputStream, (byte[])null);
                break;
            }
            case 8: {
                StreamUtil.writeByteLengthBytes(outputStream, TextUtil.toUtf8Bytes((String)this.values.elementAt(0)));
                break;
            }
// Type 11 writes two ints taken from Integers at indices 0 and 1.
case 11:
	StreamUtil.writeInt(outputStream, ((Integer)this.values.elementAt(0)).intValue());
	StreamUtil.writeInt(outputStream, ((Integer)this.values.elementAt(1)).intValue());
	break;
        }
    }
}
