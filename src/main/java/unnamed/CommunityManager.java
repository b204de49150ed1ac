/*
 * Tracks one-to-one chat sessions in a shared Vector and connects them to the chat UI, the web
 * view and the network. Every read or change of that Vector happens under a lock on the Vector
 * itself. The constructor registers the object with ComponentRegistry and as ListScreen's handler
 * for "mochat" links, so accepts turns a mochat:StartChat link into an openSession call. Outgoing
 * text, bytes and flags all pass through sendPacket. Each session's store holds the UI item
 * created by openSession in slot 1 and the web page handle used by showProfile in slot 2.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CommunityManager implements CommunityInterface, StringAcceptor {
    /**
     * Set by ensureInstance on first use. getInstance is the synchronized way to read it.
     */
    public static CommunityManager instance;
    private Vector sessions = new Vector();
    private static final byte[] OPEN = new byte[]{1};
    private static final byte[] CLOSE = new byte[]{2};

    public CommunityManager() {
        ComponentRegistry.register(this);
        ListScreen.registerProtocol("mochat", this);
    }

    /**
     * Lazily creates the single instance. The class lock keeps two concurrent getInstance callers
     * from each building one.
     */
    public static synchronized CommunityManager getInstance() {
        if (instance == null) {
            ensureInstance();
        }
        return instance;
    }

    public final String getInterfaceName() {
        return "CommunityInterface";
    }

    public static void ensureInstance() {
        if (instance != null) return;
        instance = new CommunityManager();
    }
    /**
     * Scans the list for a matching session id under the list lock, and returns null when no
     * session has that id.
     */
    public final ChatSession findSession(int id) {
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); ++i) {
                ChatSession sess = (ChatSession) sessions.elementAt(i);
                if (sess.getId() == id) {
                    return sess;
                }
            }
        }
        return null;
    }
    /**
     * Does nothing, not even add to the list, when session is null or no ChatInterface component
     * is registered. If an equal session is already listed, that stored instance replaces the
     * argument, so its existing UI item and store are reused. A new UI item is shown and flagged
     * with the highlight state when open is true, and created hidden otherwise. An existing item
     * is only shown again when open is true.
     */
    public final void openSession(ChatSession session, boolean open, boolean inScreen) {
        if (session == null) return;
        ChatUi ui = (ChatUi) ComponentRegistry.lookup("ChatInterface");
        if (ui == null) return;

        synchronized (sessions) {
            int i = sessions.indexOf(session);
            if (i < 0) {
                sessions.addElement(session);
            } else {
                session = (ChatSession) sessions.elementAt(i);
            }
            // A session that has no title yet triggers a member request.
            if (session.getTitle() == null) {
                requestMembers(session);
            }
        }

        Object uiSess = session.getUiItem();
        if (uiSess == null) {
            uiSess = ui.createItem(session.getName(),
                    session.getUserId(),
                    session.isHighlighted(),
                    session);
            session.store.setObject((byte) 1, uiSess);

            if (open) {
                ui.show(uiSess);
                ui.setFlag(uiSess, session.isHighlighted());
            } else {
                ui.hide(uiSess);
            }
        } else if (open) {
            ui.show(uiSess);
        }
        // Runs for both new and existing items. The title is set only once it is known, and the
        // friend icon only when FriendManager has one.
        if (session.getUiItem() != null) {
            if (session.getTitle() != null) {
                ui.setText(session.getUiItem(), session.getTitle());
            }
            FriendManager fm = FriendManager.getInstance();
            if (fm.icon != null) {
                ui.setImage(session.getUiItem(), fm.icon);
            }
        }
    }
    /**
     * Text goes out as UTF-8 with packet kind 0.
     */
    public final void sendText(Object session, String text) {
        sendPacket(session, (byte) 0, TextUtil.toUtf8Bytes(text));
    }

    public final void sendBytes(Object session, byte[] data) {
        sendPacket(session, (byte) 2, data);
    }

    /**
     * Only direct sessions get flags. State 1 sends OPEN and any other value sends CLOSE, both as
     * kind 4.
     */
    public final void sendFlag(Object session, byte state) {
        if (session instanceof ChatSession) {
            sendPacket(session, (byte) 4, state == 1 ? OPEN : CLOSE);
        }
    }
    /**
     * A ChatSession packet is the list [Integer id, Byte kind, data], sent as request type 1 with
     * the remaining arguments null or 0. A ChatRoom target is relayed by ChatRoomManager, and any
     * other target is dropped.
     */
    private static void sendPacket(Object target, byte kind, byte[] data) {
        if (target instanceof ChatSession) {
            Vector v = new Vector();
            v.addElement(new Integer(((ChatSession) target).getId()));
            v.addElement(new Byte(kind));
            v.addElement(data);
            FriendManager.sendRequest((byte) 1, v, null, 0, null);
        } else if (target instanceof ChatRoom) {
            ChatRoomManager.getInstance().relayMessage(target, kind, data);
        }
    }
    /**
     * The web handle stored in slot 2 is passed to open, and whatever open returns is stored back,
     * so each call hands the previous handle to the next. Rooms are shown through ChatRoomManager
     * instead.
     */
    public final void showProfile(Object session) {
        if (session instanceof ChatSession) {
            ChatSession comSession = (ChatSession) session;
            WebInterface web = (WebInterface) ComponentRegistry.lookup("WebInterface");
            if (web != null) {
                comSession.store.setObject((byte) 2, web.open(comSession.store.getObject((byte) 2),
                        new StringBuffer().append("mochat:ViewFriendHomepage?userId=").append(((ChatSession) session).getId())
                        .toString()));
            }
        }
        if (session instanceof ChatRoom) {
            ChatRoomManager.getInstance().showRoom((ChatRoom) session);
        }
    }
    /**
     * Clears the UI item slot. If a web page was opened for the session, it closes that page and
     * clears slot 2. The session itself stays in the list. Rooms are left through ChatRoomManager.
     */
    public final void closeTarget(Object session) {
        if (session instanceof ChatSession) {
            ChatSession comSession = (ChatSession) session;

            comSession.store.setObject((byte) 1, null);
            if (comSession.store.getObject((byte) 2) != null) {
                WebInterface web = (WebInterface) ComponentRegistry.lookup("WebInterface");
                if (web != null) {
                    web.close(comSession.store.getObject((byte) 2));
                }
                comSession.store.setObject((byte) 2, null);
            }
        } else if (session instanceof ChatRoom) {
            ChatRoomManager.getInstance().leaveRoom((ChatRoom) session);
        }
    }

    /**
     * Only rooms handle links. A URL whose protocol handler is the WebInterface component opens in
     * the room's own page, with the handle kept in room.webPage. Every other URL goes to
     * ListScreen's dispatcher.
     */
    public final void handleLink(Object session, String url) {
        if (session instanceof ChatRoom) {
            StringAcceptor handler = ListScreen.getProtocolHandler(url);
            if (handler == ComponentRegistry.lookup("WebInterface")) {
                ChatRoom room = (ChatRoom) session;
                WebInterface web = (WebInterface) ComponentRegistry.lookup("WebInterface");
                if (web != null) {
                    room.webPage = web.open(room.webPage, url);
                }
            } else {
                ListScreen.dispatchProtocol(url);
            }
        }
    }
    /**
     * Applies one image to every listed session that already has a UI item. Does nothing when no
     * ChatInterface is registered.
     */
    public final void refreshAvatars(Image image) {
        ChatUi ui = (ChatUi) ComponentRegistry.lookup("ChatInterface");
        if (ui == null) return;
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); ++i) {
                ChatSession session = (ChatSession) sessions.elementAt(i);
                Object o = session.getUiItem();
                if (o != null) {
                    ui.setImage(o, image);
                }
            }
        }
    }
    public static void updateTitle(ChatSession session) {
        Object o = session.getUiItem();
        if (o != null) {
            ChatUi ui = (ChatUi) ComponentRegistry.lookup("ChatInterface");
            if (ui != null) {
                ui.setText(o, session.getTitle());
            }
        }
    }
    /**
     * Adds the session only if no equal one is listed, and leaves the UI untouched.
     */
    public final void addSession(ChatSession session) {
        synchronized (sessions) {
            if (!sessions.contains(session)) {
                sessions.addElement(session);
            }
        }
    }
    /**
     * Request type 28 carries the session id and two short values. It is sent with a fresh id from
     * StreamUtil and the session as extra arguments.
     */
    public static void requestMembers(ChatSession session) {
        Vector data = new Vector();
        data.addElement(new Integer(session.getId()));
        data.addElement(new Short((short) 32));
        data.addElement(new Short((short) 0));
        FriendManager.sendRequest((byte) 28, data, StreamUtil.nextUniqueId(), 0, session);
    }
    /**
     * Claims every URL that starts with mochat:, in any case, and has something after the prefix,
     * even when it is not a StartChat link. For example, mochat:StartChat?123&inScreen=1 builds a
     * ChatSession from "123&inScreen=1" and opens it with inScreen true. A bare mochat:StartChat
     * is accepted but opens nothing.
     */
    public final boolean accepts(String url) {
        if (!TextUtil.startsWithIgnoreCase(url, "mochat:")) return false;
        url = url.substring("mochat:".length());
        if (TextUtil.isEmpty(url)) return false;

        if (TextUtil.startsWithIgnoreCase(url, "StartChat") && url.length() > "StartChat?".length()) {
            boolean inScreen = TextUtil.indexOfIgnoreCase(url, "inScreen=1", 0) >= 0;
            openSession(new ChatSession(url.substring("StartChat?".length())), true, inScreen);
        }
        return true;
    }
}
