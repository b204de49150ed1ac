package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the other tests rest on: framing past an undersized frame, and the config store's records. Streams
 * cut short or still arriving, record stores that fill up.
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

    /** An account updated when its data store is full: its data record is added again, and the header kept names it. */
    @Test
    public void recordUpdatedInAFullStore() throws Exception {
        DualRecordStore store = new DualRecordStore("Rules", "alice");
        EmailAccount account = new EmailAccount(-1);
        account.setString((byte) 0, "a@localhost");
        Vector items = new Vector();
        store.addRecord(account, items);
        int dataId = account.getDataId();
        limit("Rulesdat_alice", 1); // the data store has no byte more to give
        store.updateRecord(account, items);
        assertTrue(account.getDataId() != dataId);
        EmailAccount back = new EmailAccount(account.getIndex());
        assertTrue(store.loadRecordHeader(back));
        assertEquals("a@localhost", back.getString((byte) 0));
        assertEquals(account.getDataId(), back.getDataId());
    }

    /** A page's images kept in a store that fills up: one that can't be kept leaves nothing behind, later ones read back. */
    @Test
    public void imageStoreFills() throws Exception {
        String page = "http://127.0.0.1:1/rules.html";
        byte[] small = image(1);
        limit(IndexedRecordStore.nameFor(page, new Hashtable(), "I_"), 2 * (1 + small.length) + 10);
        images(page, "a", small, "b", image(12)); // "b" does not fit
        images(page, "c", small);
        Vector got = new Vector();
        IndexedRecordStore.open(page).readRecords(new Vector(Arrays.asList("a", "c")), got);
        assertEquals(4, got.size());
        assertTrue(got.contains("a") && got.contains("c") && got.elementAt(1) != null && got.elementAt(3) != null);
    }

    /** A type 9 record (the images of a page), read as the page's store is pending: its images are kept there. */
    private static void images(String page, Object... keysAndImages) throws IOException {
        RecordCodec.pendingEntries.addElement("f");
        RecordCodec.pendingEntries.addElement(page);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(9);
        o.writeShort(1);
        o.write('f');
        o.writeShort(keysAndImages.length / 2);
        o.write(0); // not compressed
        for (int i = 0; i < keysAndImages.length; i += 2) {
            o.writeShort(1);
            o.write(((String) keysAndImages[i]).charAt(0));
            o.writeInt(((byte[]) keysAndImages[i + 1]).length);
            o.write((byte[]) keysAndImages[i + 1]);
        }
        new RecordCodec().readFrom(new ByteArrayInputStream(b.toByteArray()));
    }

    /** A PNG of size x size noisy pixels after the 4 header bytes the server puts before an image. */
    private static byte[] image(int size) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.util.Random r = new java.util.Random(size);
        for (int i = 0; i < size * size; i++) {
            img.setRGB(i % size, i / size, r.nextInt());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[4]);
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** The phone's record store name holds no more than room bytes of records from now on. */
    static void limit(String name, int room) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        java.lang.reflect.Field manager = org.microemu.util.RecordStoreImpl.class.getDeclaredField("recordStoreManager");
        manager.setAccessible(true);
        manager.set(rs, new org.microemu.util.MemoryRecordStoreManager() {
            @Override
            public int getSizeAvailable(org.microemu.util.RecordStoreImpl store) {
                try {
                    return room - store.getSize();
                } catch (Exception e) {
                    return 0;
                }
            }
        });
        rs.closeRecordStore();
    }
}
