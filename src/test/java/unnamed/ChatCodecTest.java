package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The IM codecs, where a fault would hide: ListEntry's varint lengths, the stored account, ProtocolMessage both
 * ways. A record's object values (its account, conversation) in merge, copy and clear.
 */
public class ChatCodecTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    private static ListEntry contact(String message) {
        ListEntry e = new ListEntry();
        e.setByte((byte) 0, (byte) 3);
        e.setString((byte) 0, "bob");
        e.setString((byte) 2, message);
        e.setByte((byte) 1, (byte) 2);
        e.setInt((byte) 1, 12);
        return e;
    }

    private static char[] chars(int n) {
        char[] c = new char[n];
        Arrays.fill(c, 'x');
        return c;
    }

    @Test
    public void listEntryLengthsRoundTrip() throws Exception {
        for (int n : new int[] {127, 128, 200, 20000}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            contact(new String(chars(n))).writeTo(out);
            byte[] b = out.toByteArray();
            ListEntry back = new ListEntry(new ByteArrayInputStream(b));
            assertEquals(n, back.getString((byte) 2).length());
            assertEquals("bob", back.getString((byte) 0));
            assertEquals(3, back.getByte((byte) 0));
            assertEquals(2, back.getByte((byte) 1));
            assertTrue(back.supportsFeature(8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        contact(new String(chars(200))).writeTo(out);
        // tag 3, then 200 as 7-bit groups, high group first: 0x81 0x48
        byte[] b = out.toByteArray();
        assertEquals(3, b[6]);
        assertEquals((byte) 0x81, b[7]);
        assertEquals(0x48, b[8]);
    }

    @Test(expected = IOException.class)
    public void cutRecordFails() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        contact(new String(chars(300))).writeTo(out);
        new ListEntry(new ByteArrayInputStream(out.toByteArray(), 0, 8));
    }

    @Test
    public void storedAccountKeepsFlags() {
        ListEntry header = new ListEntry();
        header.setByte((byte) 0, (byte) 10);
        header.setString((byte) 0, "alice");
        header.setInt((byte) 0, 64 | 128 | 32);
        ChatAccount stored = new ChatAccount(0);
        stored.write(new ChatAccount(header).readBytes());
        assertEquals(10, stored.header.getByte((byte) 0));
        assertEquals("alice", stored.header.getString((byte) 0));
        assertTrue(stored.hasFlags(64) && stored.hasFlags(128) && !stored.hasFlags(1));
    }

    /** Requests 1, 21 and 25 have the layout of the notifications the other side reads. */
    @Test
    public void protocolMessageBothWays() throws Exception {
        ListEntry me = new ListEntry();
        me.setByte((byte) 0, (byte) 3);
        me.setString((byte) 0, "alice");
        ChatAccount account = new ChatAccount(me);
        Vector v = new Vector();
        v.addElement(me);
        v.addElement(contact("ignored"));
        v.addElement("file name");
        v.addElement(new byte[] {1, 2, 3});
        ProtocolMessage back = roundTrip(25, v);
        assertEquals("alice", ((ListEntry) back.values.elementAt(0)).getString((byte) 0));
        assertEquals("bob", ((ListEntry) back.values.elementAt(1)).getString((byte) 0));
        assertEquals("", ((ListEntry) back.values.elementAt(1)).getString((byte) 2));
        assertEquals("file name", back.values.elementAt(2));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.values.elementAt(3));

        v.removeElementAt(3);
        v.setElementAt("Hello \u00e9", 2);
        assertEquals("Hello \u00e9", roundTrip(1, v).values.elementAt(2));

        v = new Vector();
        v.addElement(account);
        v.addElement(new Byte((byte) 1));
        v.addElement(contact(""));
        v.addElement(contact(""));
        back = roundTrip(21, v);
        assertEquals(4, back.values.size());
        assertEquals("alice", ((ChatAccount) back.values.elementAt(0)).header.getString((byte) 0));
        assertEquals(1, ((Byte) back.values.elementAt(1)).byteValue());
    }

    private static ProtocolMessage roundTrip(int type, Vector values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ProtocolMessage().encode((byte) type, values).writeTo(out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        ProtocolMessage back = (ProtocolMessage) new ProtocolMessage().readFrom(in);
        assertEquals(type, back.type);
        assertEquals(0, in.available());
        return back;
    }

    /** A friend list's row merged into the kept one brings its account; a copy has it too; a cleared row has none. */
    @Test
    public void objectValuesMergeCopyAndClear() {
        ChatAccount account = new ChatAccount(0);
        ListEntry kept = contact("kept");
        ListEntry listed = contact("listed");
        listed.setAccount(account);
        kept.mergeFrom(listed);
        assertSame(account, kept.getAccount());
        assertEquals("listed", kept.getString((byte) 2));
        ListEntry copy = contact("");
        copy.copyFrom(listed);
        assertSame(account, copy.getAccount());
        listed.finish();
        assertNull(listed.getAccount());
        copy.mergeFrom(listed);
        assertSame("a cleared row sets nothing", account, copy.getAccount());
    }
}
