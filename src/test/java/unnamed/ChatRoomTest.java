package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** A room entered from the stand-in's room list; talk with another client, its entering and leaving, the member list; leave. */
public class ChatRoomTest {
    @Test
    public void lobby() throws Exception {
        Harness.startAtHome();
        Harness.follow("Chat rooms");
        ChatKit.page("Chat rooms", "Lobby");
        Harness.follow("Lobby");
        Harness.waitFor("the room", () -> Harness.screen() instanceof ChatForm
                && Harness.text((ListScreen) Harness.screen()).contains("Users in this chatroom: alice"));
        ChatForm room = (ChatForm) Harness.screen();
        try (Harness.Peer bob = new Harness.Peer("bob", "bob1")) {
            bob.send(0x10, 0, "r", packet(9, 1, ""));
            assertArrayEquals(new byte[] {9, 0, 0, 0, 0, 1}, bob.read(0x10));
            Harness.waitFor("bob entering", () -> Harness.text(room).contains("bob has entered."));
            bob.send(0x10, 0, "", packet(12, 1, "", new byte[] {0, 0, 0, 0, 0, 6}, "Hi all".getBytes("UTF-8")));
            Harness.waitFor("bob's line", () -> Harness.text(room).contains("bob Hi all"));

            Harness.command("Write");
            ChatKit.type("Hello room");
            byte[] got = bob.read(0x10);
            assertEquals(17, got[0]);
            assertTrue(new String(got, "UTF-8").endsWith("alice\0\0\0\0\0\0\0\nHello room"));

            Harness.command("Members");
            Harness.waitFor("the member list", () -> Harness.screen() instanceof ChatRoomManager);
            assertEquals("alice | alice; bob | bob; ", ChatKit.rows((ListScreen) Harness.screen()));
            ChatKit.backTo(room);
            bob.send(0x10, 0, "", packet(10, 1));
            Harness.waitFor("bob leaving", () -> Harness.text(room).contains("bob has left."));

            Harness.command("End chat");
            Harness.waitFor("the room closed", () -> !room.isCurrent());
            // the stand-in's member list of the room is empty now
            Harness.waitFor("alice out of the room", () -> {
                bob.send(0x10, 0, "m", packet(11, 1));
                return bob.read(0x10)[2] == 0;
            });
        }
    }

    /** A room request: type, room, then S-str for each String, byte[] as it is. */
    private static byte[] packet(int type, int room, Object... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(type);
        o.writeInt(room);
        for (Object p : parts) {
            if (p instanceof String) {
                o.writeUTF((String) p);
            } else {
                o.write((byte[]) p);
            }
        }
        return b.toByteArray();
    }
}
