/*
 * Single handler for message code 14. It is built once, and building it also makes sure the
 * community and chat room managers exist. On connect it asks for the room list and, until an icon
 * is loaded, sends a subtype 28 request. handle() routes replies by type: 28 stores an image,
 * either on a session or as the shared icon; 1 applies a friend event; 9 and 35 merge session
 * records. A type 35 record with flag 1 set also sounds an alert and forces a banner. Any
 * exception during routing is caught and logged.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FriendManager
implements UiCallback, PacketProcessor
{
  public static FriendManager instance;
  public Image icon = null;

  private FriendManager()
  {
    FriendManager.instance = this;
    CommunityManager.ensureInstance();
    ChatRoomManager.createInstance();
    // Registers for code 14, the same code sendRequest uses, so replies come back to parse and
    // handle.
    MORANGE.instance.connection.dispatcher.registerProcessor(14, this);
  }

  public static synchronized FriendManager getInstance()
  {
    if (instance == null) {
      new FriendManager();
    }
    return instance;
  }

  @Override
public final void onConnected()
  {
    ChatRoomManager.getInstance().requestRooms();
    // The request repeats on each connect until a type 28 reply with no stored attribute sets the
    // icon.
    if (icon == null) {
      Vector params = new Vector();
      params.addElement(new Integer(0));
      params.addElement(new Short((short)32));
      params.addElement(new Short((short)0));
      FriendManager.sendRequest((byte)28, params, StreamUtil.nextUniqueId(), 0, null);
    }
  }

  @Override
public final void loadFromStore()
  {
  }

  @Override
public final void onDisconnected()
  {
  }

  @Override
public final void onSelect(String item)
  {
  }

  @Override
public final void showSettings()
  {
  }

  /**
   * Encodes the subtype and values into one envelope and sends it under code 14 with the given id,
   * timeout and callback.
   */
  public static void sendRequest(byte subType, Vector data, String correlationId, int timeout, Object callback)
  {
    int msgCode = 14;
    EnvelopeBase payload = new EnvelopeCodec().encode(subType, data);
    MORANGE.instance.connection.sendRequest(correlationId, msgCode, timeout, payload, callback);
  }

  @Override
public EnvelopeBase parse(int msgCode, InputStream input)
  throws IOException
  {
    return new EnvelopeCodec().readFrom(input);
  }

  /**
   * Data holds the friend id, an event code and a byte array, in that order.
   */
  private void applyFriendUpdate(Vector data)
  {
    if (data.isEmpty()) {
      return;
    }
    int friendId = ((Integer)data.elementAt(0)).intValue();
    ChatSession record = CommunityManager.getInstance().findSession(friendId);
    byte code = ((Byte)data.elementAt(1)).byteValue();
    byte[] avatar = (byte[])data.elementAt(2);

    // Code 4 is dropped unless the friend's chat is already open on screen, so it never reaches
    // the session-opening step below.
    if ((code == 4) && ((record == null) || (record.getUiItem() == null))) {
      return;
    }

    // code 3 carries a full record; the other codes are events for an open chat
    if (code == 3) {
      // Code 3 decodes the bytes as UTF-8 into a session record, marks flag 1, and then either
      // adds it or merges it into the known one.
      ChatSession updated = new ChatSession(TextUtil.decodeUtf8(avatar));
      updated.putBoolean((byte) 1, true);
      if (record == null) {
        record = updated;
        CommunityManager.getInstance().addSession(record);
      } else {
        record.merge(updated);
      }
      if (record.getTitle() == null) {
        CommunityManager.getInstance();
        CommunityManager.requestMembers(record);
      }
      return;
    }

    if (record == null) {
      return;
    }

    ChatUi display = (ChatUi)ComponentRegistry.lookup("ChatInterface");
    if (display == null) {
      return;
    }

    // Opens a chat item for the friend if needed and, once it exists, applies the known title and
    // the shared icon.
    if (record.getUiItem() == null) {
      CommunityManager.getInstance().openSession(record, false, false);
      if (record.getUiItem() != null) {
        if (record.getTitle() != null) {
          display.setText(record.getUiItem(), record.getTitle());
        }
        if (icon != null) {
          display.setIcon(record.getUiItem(), icon);
        }
      }
    }

    if (record.getUiItem() == null) {
      return;
    }

    // Code 0 shows the decoded text with the friend's name, code 2 turns the bytes into an avatar
    // image, and code 4 passes the first byte on.
    if (code == 0) {
      String message = TextUtil.decodeUtf8(avatar);
      display.setLabel(record.getUiItem(), record.getName(), message);
    } else if (code == 2) {
      Image img = ImageLoader.createImage(avatar, 0, avatar.length);
      display.setAvatar(record.getUiItem(), img, avatar, true);
    } else if (code == 4) {
      if (avatar != null) {
        if (avatar.length > 0) {
          display.setCode(record.getUiItem(), avatar[0]);
        }
      }
    }
  }

  public final void handle(String responseId, EnvelopeBase raw)
  {
    // Processing stops whenever handleTransmitResult reports false.
    if (!StreamUtil.handleTransmitResult(raw, BaseScreen.display.currentScreen)) {
      return;
    }

    try {
      EnvelopeCodec message = (EnvelopeCodec)raw;
      // The attribute stored under the reply id decides where a type 28 image goes.
      Object requestArg = MORANGE.instance.connection.removeAttribute(responseId);

      Vector data = message.values;
      switch (message.type) {
        case 28:
          if ((requestArg instanceof ChatSession)) {
            ChatSession record = (ChatSession)requestArg;
            record.store.setObject((byte) 0, ImageLoader.createImage((byte[])data.elementAt(1)));
            CommunityManager.getInstance();
            CommunityManager.updateTitle(record);
          }
          else if (requestArg == null) {
            int avatarId = ((Integer)data.elementAt(0)).intValue();
            icon = ImageLoader.createImage((byte[])data.elementAt(1));
            CommunityManager.getInstance().refreshAvatars(icon);
          }
          break;
        case 1:
          applyFriendUpdate(data);
          break;
        case 35:
        case 9:
          // An unknown session is added as is; a known one is merged and its open chat title
          // updated.
          ChatSession unpacked = (ChatSession)data.firstElement();
          ChatSession existing = CommunityManager.getInstance().findSession(unpacked.getId());
          if (existing != null) {
            existing.merge(unpacked);
            Object chatKey = existing.getUiItem();
            if (chatKey != null) {
              ChatUi display = (ChatUi)ComponentRegistry.lookup("ChatInterface");
              if (display != null) {
                display.setText(chatKey, existing.getTitle());
              }
            }
          } else {
            existing = unpacked;
            CommunityManager.getInstance().addSession(existing);
          }
          // An alert for a type 35 reply needs flag 1 and a non-empty name; an empty name returns
          // before the sound and the banner.
          if (unpacked.getBoolean((byte) 1) && (message.type == 35)) {
            if (TextUtil.isEmpty(existing.getName()) == true) {
              return;
            }
            // The online sound path is passed only when audio alerts are enabled; otherwise null
            // is passed.
            MORANGE.instance.alert(200, MORANGE.bringToForeground, MORANGE.vibrationEnabled, MORANGE.flashBacklightEnabled, MORANGE.audioAlertEnabled == true ? "/misc/fonline.amr" : null);
            AlertPanel.getInstance().show(new FriendStatusItem(existing), true);
          }
      }
    } catch (Exception ex) {
      MORANGE.logMessage("processFriend: " + ex);
    }
  }
}
