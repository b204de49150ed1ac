/*
 * Keeps the chat rooms the user has entered, sends room requests over the shared connection as
 * ChatRoomPacket records, and turns the replies and pushed packets into updates on the registered
 * chat interface and on this list screen. A room is entered from a "mochatroom:" link or from a
 * pushed type-45 packet. Entering sends a type-9 join; a successful join reply triggers type-11
 * and type-47 requests, and their replies fill the room's member vector and the chat item. The
 * rooms vector is shared by the packet handler and UI callers, so every access to it locks it. A
 * room's iconKey marks it as entered and is the handle passed to the chat interface.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatRoomManager
    extends ListScreen
    implements StringAcceptor, PacketProcessor {
    /**
     * Single shared manager, built by createInstance or on the first getInstance call.
     */
    public static ChatRoomManager instance;
    /**
     * Rooms entered and not yet left. findRoom matches them by roomId, while enterRoom finds
     * duplicates with indexOf, which uses ChatRoom equality.
     */
    private Vector rooms = new Vector();
    /** The room whose members this screen lists. */
    private ChatRoom shownRoom;

    /**
     * Registering here lets handle and parse receive every packet with this service code, and lets
     * accepts see "mochatroom" links.
     */
    public ChatRoomManager() {
        MORANGE.instance.connection.dispatcher.registerProcessor(ChatRoomPacket.sessionTypeCode, this);
        ListScreen.registerProtocol("mochatroom", this);
    }

    public static void createInstance() {
        // An existing instance is kept, so the registrations in the constructor happen only once.
        if (instance != null) {
            return;
        }
        instance = new ChatRoomManager();
    }

    public static synchronized ChatRoomManager getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    public final void requestRooms() {
        // Type 1 is sent with no values, no request id and no context.
        sendRequest(ChatRoomPacket.sessionTypeCode, (byte)1, null,
                    null, 0, null);

    }

    // ListScreen.registerProtocol() interpreter
    public final boolean accepts(String url) {
        // Returns false only when the prefix is wrong or nothing follows it. Any other mochatroom
        // link is claimed, even if its action is unknown or has no parameters. For example,
        // "mochatroom:EnterRoom" has no text past the 10 characters of "EnterRoom?", so nothing
        // happens but true is returned.
        if (!TextUtil.startsWithIgnoreCase(url, "mochatroom:")) {
            return false;
        }
        url = url.substring("mochatroom:".length());
        if (TextUtil.isEmpty(url)) {
            return false;
        }
        if (TextUtil.startsWithIgnoreCase(url, "EnterRoom")) {
            if (url.length() > "EnterRoom?".length()) {
                enterRoom(new ChatRoom(url.substring("EnterRoom?".length())), true);
            }
        } else if (TextUtil.startsWithIgnoreCase(url, "ShowPeerList")) {
            if (url.length() > "ShowPeerList?".length()) {
                // Parameters after "ShowPeerList?" are tab-separated. roomId is parsed as base 10,
                // and -1 is used when it is missing or not numeric.
                Hashtable params = new Hashtable();
                TextUtil.parseParams(url.substring("ShowPeerList?".length()),
                                     params, "\t");
                ChatRoom room = findRoom(TextUtil.parseIntOr(
                    (String)params.get("roomId"), 10, -1));
                if (room != null) {
                    showRoom(room);
                }
            }
        }
        return true;
    }

    public static void sendRequest(int service, byte type, Vector values, String id,
                            int transport, Object context) {
        // The context is handed to the connection with the request id; handle later gets it back
        // through removeAttribute with that same id.
        MORANGE.instance.connection.
            sendRequest(id,
                 service, transport,
                 new ChatRoomPacket().encode(type, values),
                 context);
    }

    private ChatRoom findRoom(int roomId) {
        // This is a linear scan under the rooms lock, and it returns null when no entered room has
        // the id.
        synchronized (rooms) {
            for (int i = 0; i < rooms.size(); i++) {
                ChatRoom room = (ChatRoom)rooms.elementAt(i);
                if (room.roomId == roomId) {
                    return room;
                }
            }
        }
        return null;
    }

    public final void relayMessage(Object context, byte kind, byte[] data) {
        // Only a ChatRoom context is relayed; anything else is dropped silently.
        if (!(context instanceof ChatRoom)) {
            return;
        }

        ChatRoom room = (ChatRoom)context;
        // The type-12 values are, in order, room id, an empty string, byte 0, the caller's kind,
        // and the payload.
        Vector values = new Vector();
        values.addElement(new Integer(room.roomId));
        values.addElement("");
        values.addElement(new Byte( (byte)0));
        values.addElement(new Byte(kind));
        values.addElement(data);
        sendRequest(room.serviceTypeCode, (byte)12, values, null, 0, null);
    }

    /**
     * Does nothing without a room or without a registered "ChatInterface". When reveal is true the
     * room's chat item is brought into view; pushed type-45 entries pass false.
     */
    private void enterRoom(ChatRoom room, boolean reveal) {
        if (room == null) {
            return;
        }
        ChatUi routers = (ChatUi)ComponentRegistry.lookup("ChatInterface");
        if (routers == null) {
            return;
        }
        int i;
        synchronized (rooms) {
            if ( (i = rooms.indexOf(room)) < 0) {
                rooms.addElement(room);
            } else {
                room = (ChatRoom)rooms.elementAt(i);
            }
        }

        Object avatar = room.iconKey;
        // A null iconKey means not yet entered. Only then is a type-9 join sent with the room id
        // and password (empty when null), tagged with a fresh id and the room as context. The chat
        // item is created and its key saved, so later calls just show the existing item.
        if (avatar == null) {
            Vector values = new Vector();
            values.addElement(new Integer(room.roomId));
            values.addElement(TextUtil.nullToEmpty(room.password));
            sendRequest(room.serviceTypeCode, (byte)9, values,
                        StreamUtil.nextUniqueId(), 0, room);
            avatar = routers.findItem(room.roomName, room);
            room.iconKey = avatar;
            routers.setStatus(avatar,
                              Strings.get("Entered at") + ": " + TimeFormatter.formatDateTimeShort(System.currentTimeMillis()),
                              8224125);
        }
        if (reveal) {
            routers.show(avatar);
        }
    }

    public final void leaveRoom(ChatRoom room) {
        // The room's two browser pages are closed only when a "WebInterface" component is
        // registered.
        WebInterface browser = (WebInterface)ComponentRegistry.lookup(
            "WebInterface");
        if (browser != null) {
            browser.close(room.handle);
            browser.close(room.webPage);
        }

        synchronized (rooms) {
            rooms.removeElement(room);
        }

        Vector values = new Vector();
        values.addElement(new Integer(room.roomId));
        sendRequest(room.serviceTypeCode, (byte)10, values, null, 0, null);

        // Clearing iconKey makes the packet handlers ignore this room, and a later enterRoom sends
        // a fresh join.
        room.iconKey = null;
    }

    public static void showRoom(ChatRoom room) {
        // The room's members are loaded into the singleton list first, and then the list is put on
        // screen.
        getInstance().openRoom(room);
        getInstance().showOnDisplay();
    }

    /** Lists the members of the room on this screen. */
    public final void openRoom(ChatRoom room) {
        shownRoom = room;
        // reset clears the previous room's items. room.messages holds the member ChatUser entries,
        // which onUserJoined and onUserLeft maintain.
        reset();
        setTitleText(room.roomName);
        synchronized (room.messages) {
            for (int i = 0; i < room.messages.size(); i++) {
                appendItem((Widget)room.messages.elementAt(i));
            }
        }
    }

    public final EnvelopeBase parse(int length, InputStream is) throws
        IOException {
        // The length argument is not used; the packet reads its own extent from the stream.
        return new ChatRoomPacket().readFrom(is);
    }

    /**
     * Values are room id at 0, sender key at 1, formatting byte at 4 and payload at 5. Senders not
     * in the member list are dropped, and so are messages whose sender key matches the user's own
     * username ignoring case. Formatting 0 shows UTF-8 text under the sender's name, and 2 shows
     * an image with a blank label.
     */
    private void onRoomMessage(final Vector data) {
        if (data.isEmpty()) {
            return;
        }

        ChatRoom room = findRoom( ((Integer)data.elementAt(0)).intValue());
        if (room == null || room.iconKey == null) {
            return;
        }

        ChatUser user = (ChatUser)ItemListScreen.findItem(room.messages,
            new ChatUser( (String)data.elementAt(1), ""));
        if (user == null || TextUtil.equalsIgnoreCase(MORANGE.instance.username, user.getString((byte)0))) {
            return;
        }

        byte formatting = ( (Byte)data.elementAt(4)).byteValue();
        byte[] rtf = (byte[])data.elementAt(5);

        ChatUi routers = (ChatUi)ComponentRegistry.lookup("ChatInterface");
        if (routers == null) {
            return;
        }

        if (formatting == 0) {
            String text = TextUtil.decodeUtf8(rtf);
            routers.setLabel(room.iconKey, user.getName(), text);
        }
        else if (formatting == 2) { // picture message
            routers.setLabel(room.iconKey, user.getName(), " ");
            Image avatar = ImageLoader.createImageDefault(rtf, 0,
                rtf.length);
            routers.setAvatar(room.iconKey, avatar, rtf, false);
        }
    }

    /**
     * Values are room id, an Integer passed on as the status argument, a formatting byte and the
     * payload. Unlike onRoomMessage, the content is shown as the item's status rather than as a
     * labelled line.
     */
    private void onChatMessage(Vector data) {
        if (data.isEmpty()) {
            return;
        }

        ChatRoom room = findRoom( ((Integer)data.elementAt(0)).intValue());
        if (room == null || room.iconKey == null) {
            return;
        }

        int access = ( (Integer)data.elementAt(1)).intValue();
        byte formatting = ( (Byte)data.elementAt(2)).byteValue();
        byte[] rtf = (byte[])data.elementAt(3);

        ChatUi routers = (ChatUi)ComponentRegistry.lookup("ChatInterface");
        if (routers == null) {
            return;
        }

        if (formatting == 0) {
            String text = TextUtil.decodeUtf8(rtf);
            routers.setStatus(room.iconKey, text, access);
        }
        else if (formatting == 2) { // picture message
            routers.setStatus(room.iconKey, " ", access);
            Image avatar = ImageLoader.createImageDefault(rtf, 0,
                rtf.length);
            routers.setAvatar(room.iconKey, avatar, rtf, false);
        }
    }

    /**
     * Element 1 arrives already decoded as a ChatUser. It is added to the members only when
     * findItem does not find it, then announced with its name in place of %NAME%.
     */
    private void onUserJoined(Vector data) {
        ChatRoom room = findRoom( ((Integer)data.elementAt(0)).intValue());
        if (room == null || room.iconKey == null) {
            return;
        }

        ChatUser user = (ChatUser)data.elementAt(1);

        if (ItemListScreen.findItem(room.messages, user) == null) {
            room.messages.addElement(user);
        }

        ChatUi routers = (ChatUi)ComponentRegistry.lookup("ChatInterface");
        if (routers != null) {
            routers.setStatus(room.iconKey,
                              TextUtil.replaceAll(Strings.get("%NAME% has entered."),
                "%NAME%", user.getName()),
                              8224125);
        }

        if (shownRoom == room) {
            appendItem(user);
        }
    }

    private void onUserLeft(Vector data) {
        ChatRoom room = findRoom( ((Integer)data.elementAt(0)).intValue());
        if (room == null || room.iconKey == null) {
            return;
        }

        // The stored member's name is preferred in the announcement; the packet's user is used
        // when no stored member matches.
        ChatUser user = (ChatUser)data.elementAt(1);

        ChatUser existing = (ChatUser)ItemListScreen.findItem(room.messages, user);
        if (existing != null) {
            room.messages.removeElement(existing);
        }

        ChatUi routers = (ChatUi)ComponentRegistry.lookup("ChatInterface");
        if (routers != null) {
            routers.setStatus(room.iconKey,
                              TextUtil.replaceAll(Strings.get("%NAME% has left."),
                "%NAME%", (existing != null ? existing : user).getName()),
                              8224125);
        }

        if (shownRoom == room) {
            removeItem( (Widget)existing);
        }
    }

    private static void showMessages(ChatRoom room, Vector messages) {
        if (room == null || room.iconKey == null) {
            return;
        }

        // The first value is dropped from the packet's own vector, and the remaining values are
        // passed as the member list.
        messages.removeElementAt(0);
        ChatUi routers = (ChatUi)ComponentRegistry.lookup("ChatInterface");
        if (routers != null) {
            routers.setMembers(room.iconKey, messages);
        }
    }

    public final void handle(String id, EnvelopeBase record) {
        // Returns at once when StreamUtil.handleTransmitResult returns false for this record.
        if (!StreamUtil.handleTransmitResult(record, BaseScreen.display.currentScreen)) {
            return;
        }

        try {
            ChatRoomPacket body = (ChatRoomPacket)record;
            // The context is removed on lookup, so each request's context is used by exactly one
            // reply.
            Object context = MORANGE.instance.connection.removeAttribute(id);
            Vector values = body.values;

            switch (body.type) {
                case 9: {
                    // This is the join reply. On status 0 with a room context, values[1] is sent
                    // back in a type-11 request and the room id in a type-47 request. Both carry
                    // the room as context for cases 11 and 47. Any status other than 0 and 3
                    // re-enables the room's chat item.
                    byte status = ((Byte)values.elementAt(0)).byteValue();
                    if (status == 0) {
                        if (context == null) {
                            return;
                        }
                        Vector users = new Vector();
                        users.addElement(values.elementAt(1));
                        sendRequest(( (ChatRoom)context).serviceTypeCode, (byte)11,
                                    users, StreamUtil.nextUniqueId(), 0,
                                    context);

                        Vector args2 = new Vector();
                        args2.addElement(new Integer( ( (ChatRoom)context).roomId));
                        String id2 = StreamUtil.nextUniqueId();
                        sendRequest(( (ChatRoom)context).serviceTypeCode,
                                    (byte)47, args2, id2,
                                    0, context);
                        break;
                    }
                    if (status != 3) {
                        ChatUi routers = (ChatUi)ComponentRegistry.lookup("ChatInterface");
                        if (routers != null) {
                            routers.setEnabled( ( (ChatRoom)context).iconKey, true);
                        }
                    }
                    break;
                }
                case 11: {
                    ChatRoom room = (ChatRoom)context;
                    if (room != null) {
                        // All reply values are appended to the room's members, and the user's
                        // nickname is found by matching username against getString(0).
                        StreamUtil.copyVectorRange(values, 0, values.size(), room.messages);
                        ChatUi routers;
                        if (!room.messages.isEmpty()
                            && (routers = (ChatUi)ComponentRegistry.lookup("ChatInterface")) != null) {
                            String myNick = null;
                            for (int i = 0; i < room.messages.size(); i++) {
                                ChatUser existing = (ChatUser)room.messages.
                                    elementAt(i);
                                if (TextUtil.equalsOptionalCase(MORANGE.instance.username,
                                    existing.getString( (byte)0), true)) {
                                    myNick = existing.getName();
                                    break;
                                }
                            }
                            if (!TextUtil.isEmpty(myNick)) {
                                routers.setUrl(room.iconKey, myNick);
                            }
                            StringBuffer names = new StringBuffer();
                            names.append(Strings.get(
                                "Users in this chatroom")).
                                append(": ");
                            for (int i = 0; i < room.messages.size(); i++) {
                                names.append( ( (ChatUser)room.messages.
                                               elementAt(i)).getName()).
                                    append(", ");
                            }
                            // Every name is followed by ", ", and the list is known to be
                            // non-empty, so the last two characters are cut. Members Ann and Bob
                            // give "...: Ann, Bob, ", which becomes "...: Ann, Bob".
                            names.delete(names.length() - 2, names.length());
                            routers.setStatus(room.iconKey, names.toString(),
                                              8224125);
                        }
                        if (shownRoom == room) {
                            openRoom(room);
                        }
                    }
                    break;
                }
                case 17: {
                    onRoomMessage(body.values);
                    break;
                }
                case 18: {
                    onUserJoined(body.values);
                    break;
                }
                case 19: {
                    onUserLeft(body.values);
                    break;
                }
                case 44: {
                    onChatMessage(body.values);
                    break;
                }
                case 45: {
                    // The first value has the length of "EnterRoom?" cut from its front, and the
                    // rest builds the room, which is entered without being revealed.
                    enterRoom(new ChatRoom( ( (String)values.firstElement()).
                        substring("EnterRoom?".length())), false);
                    break;
                }
                case 47: {
                    showMessages( (ChatRoom)context, values);
                    break;
                }
            }
        } catch (Exception e) {
            // Casts and index errors from malformed packets land here and are logged with the
            // packet type, or -1 when the record is not a ChatRoomPacket.
            MORANGE.logMessage("processChatRoom: " + e + " " +
                          ( (record instanceof ChatRoomPacket) ? ( (ChatRoomPacket)record).type : - 1));
        }
    }
}
