package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;

/** MessageEnvelope, service 3: request layouts as the stand-in reads them; account and count replies read back. */
public class EmailEnvelopeTest {
    @Test
    public void requestsAndReplies() throws Exception {
        Harness.start();
        Vector v = new Vector();
        v.addElement("box@x");
        v.addElement("m7");
        v.addElement(new Integer(0));
        v.addElement(new Integer(1500));
        assertEquals("0305626f784078026d3700000000000005dc", hex(new MessageEnvelope().encode((byte) 3, v)));
        v.setSize(2);
        assertEquals("0405626f784078026d37", hex(new MessageEnvelope().encode((byte) 4, v)));
        v.removeAllElements();
        v.addElement(new Integer(3));
        v.addElement(new Integer(1000));
        assertEquals("0b00000003000003e8", hex(new MessageEnvelope().encode((byte) 11, v)));

        // reply 8: two accounts, fields in any order; state "1" marks the second as removed
        byte[] reply = bytes("08 03616140 02 02000130 01000141 03626240 02 01000142 02000131");
        MessageEnvelope accounts = (MessageEnvelope) new MessageEnvelope().readFrom(new ByteArrayInputStream(reply));
        assertEquals(2, accounts.values.size());
        EmailAccount a = (EmailAccount) accounts.values.elementAt(0);
        EmailAccount b = (EmailAccount) accounts.values.elementAt(1);
        assertEquals("aa@ A 0 bb@ B 1", a.getString((byte) 0) + " " + a.getString((byte) 1) + " " + a.getByte((byte) 1) + " "
                + b.getString((byte) 0) + " " + b.getString((byte) 1) + " " + b.getByte((byte) 1));
        MessageEnvelope waiting = (MessageEnvelope) new MessageEnvelope().readFrom(new ByteArrayInputStream(bytes("68 0000000c")));
        assertEquals(new Integer(12), waiting.values.elementAt(0));
    }

    static String hex(EnvelopeBase e) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        e.writeTo(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b.toByteArray()) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static byte[] bytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
