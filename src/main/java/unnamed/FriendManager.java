package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FriendManager
implements UiCallback, ResponseHandler
{
  public static FriendManager instance;
  public Image icon = null;

  private FriendManager()
  {
    FriendManager.instance = this;
    CommunityManager.ensureInstance();
    ChatRoomManager.createInstance();
    MORANGE.instance.connection.responseHandlers.register(14, this);
  }

  public static synchronized FriendManager getInstance()
  {
    if (instance == null) {
      new FriendManager();
    }
    return instance;
  }

  @Override
public final void onShow2()
  {
    ChatRoomManager.getInstance().requestRooms();
    if (icon == null) {
      Vector params = new Vector();
      params.addElement(new Integer(0));
      params.addElement(new Short((short)32));
      params.addElement(new Short((short)0));
      FriendManager.sendRequest((byte)28, params, StreamUtil.nextUniqueId(), 0, null);
    }
  }

  @Override
public final void onHide2()
  {
  }

  @Override
public final void onUpdate()
  {
  }

  @Override
public final void onSelect(String item)
  {
  }

  @Override
public final void onClose2()
  {
  }

  public static void sendRequest(byte subType, Vector data, String correlationId, int timeout, Object callback)
  {
    int msgCode = 14;
    byte[] payload = new FriendMessage().encode(subType, data);
    MORANGE.instance.connection.send(correlationId, msgCode, timeout, payload, callback);
  }

  @Override
public EnvelopeBase readResponse(int msgCode, InputStream input)
  throws IOException
  {
    return new FriendMessage().readFrom(input);
  }

  private void applyFriendUpdate(Vector data)
  {
    if (data.isEmpty()) {
      return;
    }
    int friendId = ((Integer)data.elementAt(0)).intValue();
    FriendRecord record = CommunityManager.getInstance().findSession(friendId);
    byte code = ((Byte)data.elementAt(1)).byteValue();
    byte[] avatar = (byte[])data.elementAt(2);

    if ((code == 4) && ((record == null) || (record.getChatKey() == null))) {
      return;
    }

    // code 3 carries a full record; the other codes are events for an open chat
    if (code == 3) {
      FriendRecord updated = new FriendRecord(TextUtil.decodeUtf8(avatar));
      updated.attributes.putFlag((byte) 1, (byte) 1);
      if (record == null) {
        record = updated;
        CommunityManager.getInstance().addRecord(record);
      } else {
        record.merge(updated);
      }
      if (record.getDetails() == null) {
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

    if (record.getChatKey() == null) {
      CommunityManager.getInstance().openChat(record, false, false);
      if (record.getChatKey() != null) {
        if (record.getDetails() != null) {
          display.showText(record.getChatKey(), record.getDetails());
        }
        if (icon != null) {
          display.setIcon(record.getChatKey(), icon);
        }
      }
    }

    if (record.getChatKey() == null) {
      return;
    }

    if (code == 0) {
      String message = TextUtil.decodeUtf8(avatar);
      display.showText(record.getChatKey(), message);
    } else if (code == 2) {
      Image img = ImageLoader.createImage(avatar, 0, avatar.length);
      display.addImage(record.getChatKey(), img, avatar, true);
    } else if (code == 4) {
      if (avatar != null) {
        if (avatar.length > 0) {
          display.setState(record.getChatKey(), avatar[0]);
        }
      }
    }
  }

  public final void processFriend(String responseId, EnvelopeBase raw)
  {
    if (!StreamUtil.handleTransmitResult(raw, BaseScreen.display.commandListener)) {
      return;
    }

    try {
      FriendMessage message = (FriendMessage)raw;
      Object requestArg = MORANGE.instance.connection.takeRequestContext(responseId);

      Vector data = message.responseData;
      switch (message.subType) {
        case 28:
          if ((requestArg instanceof FriendRecord)) {
            FriendRecord record = (FriendRecord)requestArg;
            record.attributes.putImage((byte) 0, ImageLoader.decode((byte[])data.elementAt(1)));
            CommunityManager.getInstance();
            CommunityManager.updateTitle(record);
          }
          else if (requestArg == null) {
            int avatarId = ((Integer)data.elementAt(0)).intValue();
            icon = ImageLoader.decode((byte[])data.elementAt(1));
            CommunityManager.getInstance().refreshAvatars(icon);
          }
          break;
        case 1:
          applyFriendUpdate(data);
          break;
        case 35:
        case 9:
          FriendRecord unpacked = (FriendRecord)data.firstElement();
          FriendRecord existing = CommunityManager.getInstance().findSession(unpacked.getId());
          if (existing != null) {
            existing.merge(unpacked);
            Object chatKey = existing.getChatKey();
            if (chatKey != null) {
              ChatUi display = (ChatUi)ComponentRegistry.lookup("ChatInterface");
              if (display != null) {
                display.showText(chatKey, existing.getSummary());
              }
            }
          } else {
            existing = unpacked;
            CommunityManager.getInstance().addRecord(existing);
          }
          if ((unpacked.attributes.getFlag((byte) 1) != 0) && (message.subType == 35)) {
            if (TextUtil.isEmpty(existing.getName()) == true) {
              return;
            }
            MORANGE.instance.alert(200, MORANGE.bringToForeground, MORANGE.vibrationEnabled, MORANGE.flashBacklightEnabled, MORANGE.audioAlertEnabled == true ? "/misc/fonline.amr" : null);
            AlertPanel.getInstance().show(new FriendStatusItem(existing), true);
          }
      }
    } catch (Exception ex) {
      MORANGE.logMessage("processFriend: " + ex);
    }
  }
}
