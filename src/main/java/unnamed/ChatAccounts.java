/*
 * Keeps the single list of chat accounts and its menu, and exchanges protocol messages about those
 * accounts with the server over the midlet connection. Outgoing requests go through sendRequest,
 * which encodes a type byte and a vector of values into a ProtocolMessage. Replies come back
 * through parse and handle, which pass account lists to processAccounts here and most other
 * message types to ChatScreen. processAccounts matches the stored list to the server's list and
 * connects accounts that have flag 64. onDisconnected puts connecting accounts into
 * hiddenAccounts, and onConnected reconnects them when autoLogin is off.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class ChatAccounts
  extends ItemListScreen
  implements UiCallback, PacketProcessor
{
  /**
   * Set by the constructor; getInstance creates it on first use.
   */
  public static ChatAccounts instance;
  private MORANGE midlet;
  private Command editAccountCommand;
  private Command accountSeparatorCommand;
  private MenuItem invisibleLoginItem;
  private MenuItem accountMoreMenu;
  private Command refreshListCommand;
  /**
   * The "add account" entry in the list; connect, disconnect and the account matching all skip it.
   */
  public static final AccountAddMenu addAccountItem = new AccountAddMenu();
  public static String alertSoundPath = "/chat/alert.amr";
  public static String autoLoginKey = "CHAT_AUTO_LOGIN";
  public static int alertDelay;
  /**
   * Read once when the class loads; only the stored value "1" turns it on, and the default is "0".
   */
  public static boolean autoLogin = ConfigStore.loadConfigWithDefault(autoLoginKey, "0").equals("1");
  /**
   * Accounts that were connecting when the connection dropped; onConnected reconnects them when
   * autoLogin is off, and disconnect removes an account from it.
   */
  private Vector hiddenAccounts = new Vector();

  static
  {
    alertDelay = 1500;
  }

  private ChatAccounts()
  {
    super(Strings.get("Accounts"), -1);
    // Assigned before the rest of the constructor runs, so getInstance returns this object from
    // here on.
    instance = this;
    this.midlet = MORANGE.instance;
    this.filter = new AccountSearch();
    this.showCount = false;

    // The right side reads the inherited addCommand's priority before the field is replaced, so
    // the new command keeps that slot.
    this.addCommand = new Command(Strings.get("Add account"), 1, this.addCommand.getPriority());

    // Priorities are offsets from backCommand2, so the order stays fixed: with a back priority of
    // 100, Edit is 92, Invisible 93, the separator 94 and More 95.
    this.editAccountCommand = new Command(Strings.get("Edit account"), 1, this.backCommand2.getPriority() - 8);
    this.invisibleLoginItem = new MenuItem(0, Strings.get("Invisible login"), 1, this.backCommand2.getPriority() - 7, null);
    this.accountSeparatorCommand = new Command("-", 1, this.backCommand2.getPriority() - 6);
    this.accountMoreMenu = new MenuItem(0, Strings.get("More"), 1, this.accountSeparatorCommand.getPriority() + 1, null);
    this.refreshListCommand = new Command(Strings.get("Refresh list"), 1, 10);
    this.deleteCommandSlot = new Command(Strings.get("Delete"), 1, 20);

    ChatScreen.getInstance();
    ChatImages.load();
    // Registers for ProtocolMessage.messageCode so replies reach parse and handle.
    this.midlet.connection.dispatcher.registerProcessor(ProtocolMessage.messageCode, this);
    SettingsScreen.ensureInstance().addCallback("chat", this, getTitle2());
    ChatNetwork.loadDefaults();
  }
  
  public static synchronized ChatAccounts getInstance()
  {
    if (instance == null)
      new ChatAccounts();

    return instance;
  }
  


  public PropertyHolder createItemAt(int i)
  {
    return new ChatAccount(i);
  }

  private void updateInvisibleIcon(ChatAccount chataccount)
  {
    // Bit 128 is the one toggled by the invisible-login command; the item shows a check mark only
    // while it is set.
    this.invisibleLoginItem.icon = chataccount.hasFlags(128) ? ImageCache.get(ImageCache.CHECKED) : null;
  }



/**
 * The More submenu is cleared first because this method runs again each time commands are rebuilt.
 * Edit needs flag 32 and Invisible needs flag 16. When no active mode is set, Delete moves from
 * the main list into More.
 */
public void addCommands(Vector vector)
  {
    addCommandSorted(vector, this.accountSeparatorCommand);
    addCommandSorted(vector, this.accountMoreMenu);
    this.accountMoreMenu.clearSubItems();
    ChatAccount chataccount = (ChatAccount)getSelectedItem2();
    if (chataccount != null)
    {
      if (chataccount.hasFlags(32))
        addCommandSorted(vector, this.editAccountCommand);
      if (chataccount.hasFlags(16))
      {
        addCommandSorted(vector, this.invisibleLoginItem);
      }

      updateInvisibleIcon(chataccount);
    }

    if (this.activeMode == null)
    {
      vector.removeElement(this.deleteCommandSlot);
      this.accountMoreMenu.addSubItem(this.deleteCommandSlot);
    }

    this.accountMoreMenu.addSubItem(this.refreshListCommand);
  }
  
  public boolean onCustomCommand(Command command)
  {
    // True means the command is handled here. Add and Delete are swallowed when isPremium is
    // false; Edit leaves the flag false and passes on.
    boolean flag = false;
    if ((command == this.addCommand) || (command == this.deleteCommandSlot))
      flag = !isPremium();
    if (command == this.editAccountCommand)
    {
      ChatAccount chataccount1 = (ChatAccount)getSelectedItem2();
      // Builds a URL from header string 0 as accountId and header byte 0 as accountType, both
      // URL-encoded.
      if (!(chataccount1 instanceof AccountAddMenu))
        ListScreen.dispatchProtocol(new StringBuffer().append("moapp:moim:EditAccount?accountId=").append(TextUtil.urlEncode(chataccount1.header.getString((byte) 0))).append("&accountType=").append(TextUtil.urlEncode(String.valueOf(chataccount1.header.getByte((byte) 0)))).toString());

    }
    else if (command == this.invisibleLoginItem)
    {
      ChatAccount chataccount = (ChatAccount)getSelectedItem2();
      if (chataccount != null)
      {
        // XOR flips only bit 128, so 144 becomes 16 and 16 becomes 144.
        chataccount.header.setInt((byte) 0, chataccount.header.getInt((byte) 0) ^ 128);
        updateInvisibleIcon(chataccount);

      }
      flag = true; // handled: not passed on to ListScreen, which would toggle it back

    }

    else if (command == this.refreshListCommand)
    {
      // The refresh is consumed even when isPremium is false and nothing loads.
      if (isPremium())
        loadAccounts();
      flag = true;
    }

    return flag;
  }


  public void showOnDisplay()
  {
    super.showOnDisplay();
    if (MORANGE.instance.connection.loginState == 1) {
      boolean flag = true;
      // Locks items2 so the scan does not race with list changes.
      synchronized (this.items2)
      {
        for (int i = 0; i < this.items2.size(); i++)
          if (!(this.items2.elementAt(i) instanceof AccountAddMenu))
          {
            flag = false;
            break;
          }
      }
      // only the "add account" entry is listed, so offer to add one
      if (flag)
      {
        onInit();
      }
    }
  }


  public void setTypeFilter(Byte type)
  {
    // A null type clears the filter and shows the title "Accounts" with the default icon.
    // Otherwise the title is the network's name, falling back to "Chat", and the icon falls back
    // to the default.
    getFilter().setValue(type);
    refilterItems();

    Image image = type == null ? null : ChatAccount.getNetworkIcon(type.byteValue());
    if (image == null)
      image = ImageCache.defaultIcon;
    setTitleAndIcon(type == null ? Strings.get("Accounts") : TextUtil.orDefault(ChatAccount.getNetworkName(type.byteValue()), Strings.get("Chat")), image);
  }



  public void redisplay()
  {
    // Calls the parent version directly, so the check for an empty list in showOnDisplay is
    // skipped.
    super.showOnDisplay();
  }



  public void deleteItem(PropertyHolder entity, boolean flag)
  {
    // Anything that is not a ChatAccount, null included, is ignored.
    if ((entity == null) || (!(entity instanceof ChatAccount)))
      return;
    ChatAccount chataccount = (ChatAccount)entity;
    removeFromStore(chataccount);
    removeItem(chataccount);
    // The server is sent a type 11 request on transport 1 only when flag is true; processAccounts
    // passes false to drop accounts locally.
    if (flag)
    {
      Vector vector = new Vector();
      vector.addElement(entity);
      sendRequest((byte) 11, vector, null, 1, null);
    }
  }




  public void onItemSelected(PropertyHolder entity)
  {
    if (!(entity instanceof ChatAccount))
      return;
    // Nothing happens while isPremium is false.
    if (!isPremium())
      return;
    if (entity == addAccountItem)
    {
      onInit();
      return;
    }
    ChatAccount chataccount = (ChatAccount)entity;
    // connect is skipped for an account already connecting, but the chat is opened in both cases.
    if (!chataccount.isConnecting())
      connect(chataccount);
    ChatScreen.getInstance().selectChat(chataccount, (byte) 1);
  }
  
  public void onInit()
  {
    Object obj = this.filter.value;
    // A Byte filter of 3 gives "moapp:moim:AddAccount3?iconWidth=16"; with no Byte filter it is
    // "moapp:moim:AddAccount?iconWidth=16".
    String s = obj instanceof Byte ? ((Byte)obj).toString() : "";
    ListScreen.dispatchProtocol(new StringBuffer().append("moapp:moim:AddAccount").append(s).append("?iconWidth=").append(16).toString());
  }


  public void sendRequest(byte type, Vector values, String requestId, int transport, Object context)
  {
    this.midlet.connection.sendRequest(requestId, ProtocolMessage.messageCode, transport, new ProtocolMessage().encode(type, values), context);
  }




  public void disconnect(ChatAccount chataccount)
  {
    // Returns for null and for the add entry.
    if ((chataccount == null) || ((chataccount instanceof AccountAddMenu)))
    {
      return;
    }
    Vector vector = new Vector();
    vector.addElement(chataccount);
    // Local state is updated at once without waiting for a reply: status 0, errorCode 3, and the
    // account's contacts are cleared.
    sendRequest((byte) 5, vector, null, 0, null);
    chataccount.status = 0;
    chataccount.errorCode = 3;
    ChatScreen.getInstance().removeContactsOf(chataccount);
    this.hiddenAccounts.removeElement(chataccount);
  }

  public void connect(ChatAccount chataccount)
  {
    if ((!isPremium()) || ((chataccount instanceof AccountAddMenu)))
    {

      return;
    }
    Vector vector = new Vector();
    vector.addElement(chataccount);
    // Header byte 1 is set before encoding, so the request carries it: 0 when bit 128 is set, 1
    // otherwise.
    chataccount.header.setByte((byte) 1, chataccount.hasFlags(128) ? (byte)0 : (byte)1);
    // A fresh request id, with the account as context; status 1 is then set locally.
    sendRequest((byte) 4, vector, StreamUtil.nextUniqueId(), 0, chataccount);
    chataccount.status = 1;
    chataccount.errorCode = 3;
    chataccount.showOffline = false;
  }

  public void onSelect(String s)
  {
    ChatScreen.getInstance().clearMessages();

    // The list is reset and a new store opened that is keyed by the current username.
    reset();
    setStore(new DualRecordStore("ChatAccount", this.midlet.username));
  }

  public void loadFromStore()
  {
    super.loadFromStore();
    // Inserted after the stored accounts load, so the list also holds the add entry.
    insertItem(addAccountItem);
  }

  private void processAccounts(ProtocolMessage protocolmessage)
  {
    // Replies are dropped while the list is dirty.
    if (this.dirty)
      return;
    clearActiveMode();
    try
    {
      // Paired with suspendRepaint(true) on both the success and the exception paths.
      suspendRepaint(false);
      Vector vector = protocolmessage.values;
      this.store.openStores();
      synchronized (this.items)
      {
        waitForIdle();

        // drop accounts the server no longer reports
        for (int i = 0; i < this.items.size(); i++)
        {
          ChatAccount chataccount2 = (ChatAccount)this.items.elementAt(i);
          if ((chataccount2 instanceof AccountAddMenu)) {
              continue;
          }
          if (findItem(vector, chataccount2.header) != null) {
              continue;
          }


          // Passes false, so no delete request goes back to the server.
          deleteItem(chataccount2, false);
          // deleteItem removed the element at i, so the next one shifted into i and must be
          // checked again.
          i--;
        }
      }
      for (int j = 0; j < vector.size(); j++)
      {
        ListEntry listentry = (ListEntry)vector.elementAt(j);
        ChatAccount chataccount = new ChatAccount(listentry);
        ChatAccount chatAccountItem;
        // New accounts are added; known ones take the server header and are stored again.
        if ((chatAccountItem = (ChatAccount)findMatchingItem(chataccount)) == null)
        {
          chatAccountItem = chataccount;
          addItem(chataccount);
        }
        else
        {

          chatAccountItem.header.mergeFrom(chataccount.header);
          super.storeItem(chatAccountItem, false);
        }
        // Accounts with flag 64 connect at once unless already connecting.
        if ((chatAccountItem.hasFlags(64)) && (!chatAccountItem.isConnecting()))
        {
          connect(chatAccountItem);
        }
      }

      this.store.closeStores();
      suspendRepaint(true);
      clearTitle();
    }
    catch (Exception exception)
    {
      // On failure, repaint resumes and the stores close, but the title is left as it was.
      suspendRepaint(true);
      this.store.closeStores();
      this.midlet.log.logMessage(new StringBuffer().append("ChatAccounts.processResponse: ").append(exception).toString());
    }
  }


  public void loadAccounts()
  {
    showWithCallbackOnly(Strings.get("Loading chat accounts"), MORANGE.instance.connection);
    // A type 6 request with no values; the reply is handled by processAccounts.
    sendRequest((byte) 6, null, null, 0, null);
  }


  private void refreshAccounts(Vector vector)
  {
    int i = 0;
    int j = 0;
    synchronized (vector)
    {
      // In special mode at most one real account connects. For [add entry, A, B], j starts at 1,
      // rises to 2 when the add entry is met, and only A is connected.
      j = this.midlet.isSpecialMode() ? Math.min(1, vector.size()) : vector.size();
      for (i = 0; i < j; i++)
      {
        ChatAccount chataccount = (ChatAccount)vector.elementAt(i);
        if ((chataccount instanceof AccountAddMenu) && (j < vector.size()))
          j++; // the "Add account" row is no account
        connect(chataccount);
      }
    }
  }


  public void onConnected()
  {
    loadAccounts();
    // Reconnects either every listed account or only those hidden by the last disconnect.
    refreshAccounts(autoLogin ? this.items : this.hiddenAccounts);
  }


  public void onDisconnected()
  {
    synchronized (this.items)
    {
      for (int i = 0; i < this.items.size(); i++)
      {
        ChatAccount chataccount = (ChatAccount)this.items.elementAt(i);
        if (chataccount.isConnecting())
        {
          // disconnect removes the account from hiddenAccounts first, so the next line adds it
          // back only once.
          disconnect(chataccount);
          this.hiddenAccounts.addElement(chataccount);
        }
      }
    }
  }

  public String getTitle2()
  {
    return Strings.get("Chat");
  }

  public void showSettings()
  {
    new ChatSettings().showOnDisplay();
  }

  public boolean isTransient()
  {
    return false;
  }

  public EnvelopeBase parse(int i, InputStream inputstream)
    throws IOException
  {
    // The int argument is ignored; each stream is read as a ProtocolMessage.
    return new ProtocolMessage().readFrom(inputstream);
  }

  public void handle(String s, EnvelopeBase envelopebase)
  {
    // Replies that StreamUtil.handleTransmitResult rejects stop here.
    if (!StreamUtil.handleTransmitResult(envelopebase, this))
      return;
    try
    {
      ProtocolMessage protocolmessage = (ProtocolMessage)envelopebase;
      // Removes the connection attribute keyed by the reply's request id.
      this.midlet.connection.removeAttribute(s);
      switch (protocolmessage.type)
      {
        // A connect reply: values[0] is the account entry and values[1] its result byte. Status
        // becomes 2 when that byte is 0 and 3 otherwise.
        case 4:
          Vector vector1 = protocolmessage.values;
          ListEntry listentry = (ListEntry)vector1.elementAt(0);
          ChatAccount chataccount1 = (ChatAccount)findMatchingItem(new ChatAccount(listentry));
          Byte byte1 = (Byte)vector1.elementAt(1);
          if (chataccount1 != null)
          {
            chataccount1.header.mergeFrom(listentry);
            chataccount1.errorCode = byte1.byteValue();
            chataccount1.status = (byte1.byteValue() == 0? (byte) 2 : (byte) 3);
            ChatScreen.getInstance().refreshIcon();
            refreshIfCurrent();

          }



          break;
        // Affects only an account that is still connecting: status 4, errorCode 3, and its
        // contacts are reset.
        case 10:
          Vector vector = protocolmessage.values;
          ChatAccount chataccount = (ChatAccount)vector.elementAt(0);
          ChatAccount chataccount2 = (ChatAccount)findMatchingItem(chataccount);

          if (chataccount2 != null)
          {
          if (chataccount2.isConnecting())
          {
            chataccount2.status = 4;
            chataccount2.errorCode = 3;
            ChatScreen.getInstance().resetContactsOf(chataccount2);
          ChatScreen.getInstance().refreshIcon();
              ChatScreen.getInstance().refreshDisplay();
            refreshIfCurrent();

          }


          }
          break;
    case 18:
        ChatNetwork.saveNetwork(protocolmessage.values);
        break;
     case 27:
     case 19:
        ChatScreen.getInstance().handleAvatarUpdate(protocolmessage);
        break;
     case 22:
        ChatScreen.getInstance().handleGroups(protocolmessage);
        break;
     case 7:
     case 2:
     case 3:
     case 26:
        ChatScreen.getInstance().handleFriendList(protocolmessage);
        break;
     case 6:
        processAccounts(protocolmessage);
        break;
    case 21:
    ChatScreen.getInstance().handleTyping(protocolmessage);
        break;
    case 1:
    case 24:
    case 25:

            ChatScreen.getInstance().handleMessage(protocolmessage);
        break;
    // These types, and any unknown type, are ignored.
    case 5:
    case 8:
    case 9:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 20:
    case 23:
     default:



              break;
      }
    }
    catch (Exception exception)
    {
      // Logs any failure while handling, such as values that are not of the expected types.
      MORANGE.logMessage(new StringBuffer().append("processChat: ").append(exception).toString());
    }
  }
}
