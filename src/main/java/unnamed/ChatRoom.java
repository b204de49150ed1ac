/*
 * Builds a chat room from a tab-separated attribute string, reading ROOMID, ROOMNAME, PASSWORD and
 * SERVICETYPE. A SERVICETYPE value also registers the ChatRoomManager singleton with the
 * connection dispatcher for that code. Rooms compare equal by roomId alone. getImage asks the
 * registered chat interface for an avatar and otherwise falls back to the cached room icon.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatRoom {
    public String roomName;
    public Object iconKey;
    public int roomId;
    public String password;
    public Vector messages = new Vector();
    public Object handle;
    public Object webPage;
    /**
     * Default service code, replaced only when the attributes carry SERVICETYPE.
     */
    public int serviceTypeCode = ChatRoomPacket.sessionTypeCode;

    public ChatRoom(String attr) {
        Hashtable ht = new Hashtable();

        TextUtil.parseParamsWith(attr, ht, "\t", true);

        if (ht.containsKey("ROOMID")) {
            roomId = Integer.parseInt((String) ht.get("ROOMID"));
        }
        roomName = (String) ht.get("ROOMNAME");
        password = (String) ht.get("PASSWORD");

        if (ht.containsKey("SERVICETYPE")) {
            serviceTypeCode = Integer.parseInt((String) ht.get("SERVICETYPE"));
            MORANGE.instance.connection.dispatcher.registerProcessor(serviceTypeCode, ChatRoomManager.getInstance());
        }
    }

    public final boolean equals(Object obj) {
        if (obj instanceof ChatRoom) {
            return ((ChatRoom) obj).roomId == roomId;
        }
        // Objects that are not rooms fall back to identity comparison.
        return super.equals(obj);
    }

    public final Image getImage() {
        if (iconKey != null) {
            ChatUi ui = (ChatUi) ComponentRegistry.lookup("ChatInterface");
            if (ui != null) {
                return ui.getAvatar(iconKey);
            }
        }
        return ImageCache.get(ImageCache.roomIcon);
    }
}
