package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 4: rules the jobs rest on: framing past an undersized frame, and the config store's records. Issue 28: streams
 * cut short or still arriving.
 */
public class CoreRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startAtHome();
    }

    @Test
    public void undersizedFrameIsDroppedAndTheNextOneRead() throws Exception {
        standin.Session session = Harness.server.session("alice");
        session.send(0, 1, null, new byte[0]); // a bare 12-byte header: the client drops frames under 13 bytes
        Harness.server.sysinfo("alice", "After", "the short frame");
        Harness.waitFor("the message screen", () -> "After".equals(Harness.screen().getTitle()));
        assertSame(session, Harness.server.session("alice"));
        assertEquals(true, MORANGE.instance.isConnected());
    }

    @Test
    public void configKeysAreWholeAndValuesKept() throws Exception {
        ConfigStore.saveConfig("NOTE", "a=b \u00fc");
        ConfigStore.saveConfig("NOTE_2", "other");
        ConfigStore.saveConfig("NOTE", "c");
        assertEquals("c", ConfigStore.loadConfig("NOTE"));
        assertEquals("other", ConfigStore.loadConfig("NOTE_2"));
        ConfigStore.saveConfig("NOTE_2", "x=y \u00fc");
        assertEquals("x=y \u00fc", ConfigStore.loadConfig("NOTE_2"));
        assertEquals("c", ConfigStore.loadConfig("NOTE"));
        assertEquals("fallback", ConfigStore.loadConfigWithDefault("NOTE_3", "fallback"));
    }

    /** A packet cut short by the connection: its reads end (-1) where the bytes end, before the announced length. */
    @Test(timeout = 60000)
    public void cutPacketEnds() throws Exception {
        ProgressInputStream in = new ProgressInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 9, 1, 2, 3, 4, 5}));
        in.readLength(); // 9 announced, 5 came
        assertEquals(2, in.skip(2));
        assertEquals(3, in.skip(7));
        assertEquals(-1, in.read(new byte[4]));
        // all announced bytes read: the end of the stream, not the next packet's bytes
        in = new ProgressInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 2, 7, 8, 0, 0, 0, 1}));
        in.readLength();
        assertArrayEquals(new byte[] {7, 8}, StreamUtil.readAll(in));
        assertEquals(-1, in.read(new byte[4]));
        // a reply whose message was cut: the packet is read up to the cut
        in = new ProgressInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 20, 0, 0, 0, 1, 0, 0, 0, 5, 0, 0, 0, 0, 5, 'N', 'o'}));
        in.readLength();
        assertEquals(1, new Packet(in).getInt((byte) 0));
    }

    /** Bytes that come in two parts: available() tells only of the first, the readers wait for the rest. */
    @Test
    public void readersWaitForTheRest() throws Exception {
        assertEquals("abcd", new String(StreamUtil.readIntLengthBytes(parts(new byte[] {0, 0, 0, 4, 'a', 'b'}, new byte[] {'c', 'd'})), "UTF-8"));
        assertEquals(0x0102, StreamUtil.readIntFromStream(parts(new byte[] {0, 0}, new byte[] {1, 2})));
        assertEquals("xyz", new String(StreamUtil.readCompressedBytes(parts(new byte[] {0, 'x'}, new byte[] {'y', 'z'})), "UTF-8"));
    }

    private static SequenceInputStream parts(byte[] first, byte[] rest) {
        return new SequenceInputStream(new ByteArrayInputStream(first), new ByteArrayInputStream(rest));
    }
}
