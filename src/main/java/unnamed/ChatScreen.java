/*
 * Runs the chat contact list: it shows the contacts of one account, all chats or the chats root,
 * and merges friend lists, groups, avatars, typing notices and incoming messages from ChatAccounts
 * protocol messages into its items. Menu entries are rebuilt for the current target by addCommands
 * and dispatched by onCustomCommand. Confirmation dialogs answer back through type 2 MenuItems
 * whose payload is the command that asked. Unread conversations are queued in unreadMessages for
 * the alert methods, and open ones in messageList for scrolling and lookup. The same singleton
 * also serves the ChatUi methods, where each session handle is a ChatConversation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Only one instance is meant to exist: the constructor is private, stores itself in instance, and
 * getInstance hands that object out.
 */
public final class ChatScreen extends ItemListScreen
  implements ValueSink, Refreshable, AlertSource, ChatUi {

  /**
   * These four status items are static and shared by every account, so updateStatusItems must
   * clear all four icons before it marks the current one.
   */
  private static MenuItem invisibleStatus =
    new MenuItem (0, Strings.get ("Invisible"), 1, 1, null);
  private static MenuItem onlineStatus =
    new MenuItem (0, Strings.get ("Online"), 1, 2, null);
  private static MenuItem awayStatus =
    new MenuItem (0, Strings.get ("Away"), 1, 3, null);
  private static MenuItem busyStatus =
    new MenuItem (0, Strings.get ("Busy"), 1, 4, null);

  /**
   * Set inside the private constructor, so it is non-null from the first getInstance call on.
   */
  public static ChatScreen instance;

  private Command accountsCommand;
  private Command profileCommand;
  private Command showNicknamesCommand;
  private Command showIdsCommand;
  private Command loginCommand;
  private Command logoutCommand;
  private MenuItem myStatusItem;
  private Command myProfileCommand;
  private Command buddySeparatorCommand;
  private Command showOfflineCommand;
  private Command hideOfflineCommand;
  /**
   * The account whose contacts are shown, or one of the sentinels allChats and chatsRoot; only
   * showChat assigns it, and it is null until showChat is first called.
   */
  private ChatAccount currentTarget;
  /**
   * Set once by setNotification, because later calls are ignored; its panel becomes tab and its
   * icon flags new messages.
   */
  private GroupEntry notification;
  private MenuItem buddyMoreMenu;

  /**
   * allChats and chatsRoot are only compared by reference; both are built with -1, so identity is
   * what tells them apart in showChat, addCommands and goBack.
   */
  public static final ChatAccount allChats = new ChatAccount (-1);
  public static final ChatAccount chatsRoot = new ChatAccount (-1);

  /**
   * These codes are compared with and written to byte 1 of the account header; values 0 to 3 match
   * the cases in updateStatusItems.
   */
  private static final Byte invisibleCode = new Byte ((byte) 0);
  private static final Byte onlineCode = new Byte ((byte) 1);
  private static final Byte awayCode = new Byte ((byte) 2);
  private static final Byte busyCode = new Byte ((byte) 3);
  /**
   * Conversations with unseen messages, most recent last, because addMessage removes a
   * conversation before appending it again; the synchronized methods guard it through this
   * object's monitor.
   */
  private Vector unreadMessages = new Vector ();
  /**
   * Conversations in the order they were added; callers lock on the vector itself while they
   * iterate it.
   */
  public Vector messageList = new Vector ();
  public boolean showNicknames = true;

  /**
   * Rows are added through insertItem, not built by index, so no item is ever produced here.
   */
  public final PropertyHolder createItemAt (final int index) {
    return null;
  }

  public final void refreshIcon () {
    if (currentTarget != null) setIcon (currentTarget.getIcon ());
  }

  /**
   * Reads the status code from byte 1 of the current account's header and gives only the matching
   * item the selected icon. For an unknown code all four items stay cleared.
   */
  private void updateStatusItems () {
    invisibleStatus.icon = null;
    onlineStatus.icon = null;
    awayStatus.icon = null;
    busyStatus.icon = null;
    final MenuItem status;
    switch (currentTarget.header.getByte ((byte) 1)) {
      case 0:
        status = invisibleStatus;
        break;
      case 1:
        status = onlineStatus;
        break;
      case 2:
        status = awayStatus;
        break;
      case 3:
        status = busyStatus;
        break;
      default:
        return;
    }
    status.icon = ImageCache.get (ImageCache.selectedKey);
  }

  /**
   * Rebuilds the menu for the current target on each call. Add and Delete leave the top level and
   * go into the More submenu, which is cleared first so repeated calls do not stack entries.
   * Example: a connecting account with showOffline false and flag 2 gets Add, Delete and Show
   * offline under More, plus Logout and My Status with four sub-items at the top.
   */
  public final void addCommands (final Vector v) {
    // Accounts is offered only on the chats root, and only after a notification has been attached.
    if (currentTarget == chatsRoot && notification != null) {
      addCommandSorted (v, accountsCommand);
      // a tab of the home portal is the root (Left/Right switch tabs); a tab of a page opened by a link has Back
      if (isActive) v.removeElement (backCommand2);
    }
    v.removeElement (addCommand);
    v.removeElement (deleteCommandSlot);
    addCommandSorted (v, buddyMoreMenu);
    buddyMoreMenu.clearSubItems ();
    buddyMoreMenu.addSubItem (addCommand);
    buddyMoreMenu.addSubItem (deleteCommandSlot);
    ChatAccount account;
    if ((account =
          currentTarget) != null && currentTarget != allChats &&
        account != chatsRoot) {
      // With isConnecting true, showOffline false offers Show and showOffline true offers Hide;
      // while not connecting, neither is offered.
      if (!account.showOffline &&
          account.isConnecting ()) {
        buddyMoreMenu.addSubItem (showOfflineCommand);
      } else if (account.isConnecting ()) {
        buddyMoreMenu.addSubItem (hideOfflineCommand);
      }
      // Login and Logout are mutually exclusive, and isConnecting picks between them.
      addCommandSorted (v, account.isConnecting () ?
                  logoutCommand : loginCommand);
      if (account.isConnecting ()) {
        // Flag 2 enables the status submenu and flag 1 the own-profile entry; an account can have
        // either, both or neither.
        if (account.hasFlags (2)) {
          addCommandSorted (v, myStatusItem);
          myStatusItem.clearSubItems ();
          myStatusItem.addSubItem (onlineStatus);
          myStatusItem.addSubItem (awayStatus);
          myStatusItem.addSubItem (busyStatus);
          myStatusItem.addSubItem (invisibleStatus);
          updateStatusItems ();
        }
        if (account.hasFlags (1)) {
          addCommandSorted (v, myProfileCommand);
        }
      }
    }
    // Profile is only offered while a row is selected, because its handler reads the selected
    // item.
    if (getSelectedItem2() != null)
      addCommandSorted (v, profileCommand);
    addCommandSorted (v, buddySeparatorCommand);
    // The toggle offers the opposite of the current mode: while nicknames are shown it offers Show
    // IDs.
    buddyMoreMenu.addSubItem (showNicknames ? showIdsCommand : showNicknamesCommand);
  }

  /**
   * The result is b, which each branch sets. Logout and Login return true directly, Add and Delete
   * return true only when isPremium is false, and the confirmation answers arrive later as type 2
   * MenuItems.
   */
  public final boolean onCustomCommand (final Command command) {
    boolean b = false;
    if (command == accountsCommand) {
      ChatAccounts.getInstance ().setTypeFilter ((Byte) null);
      ChatAccounts.getInstance ().showOnDisplay ();
    } else if (command == myProfileCommand) {
      final ChatAccount currentTarget;
      // Without a current account or a registered WebInterface component, the command is left
      // unhandled.
      if ((currentTarget = this.currentTarget) == null) return false;
      final ListEntry header = this.currentTarget.header;
      WebInterface webInterface;
      if ((webInterface = (WebInterface) ComponentRegistry.lookup ("WebInterface"))
          == null) return false;

      // The open call gets the account's previous tag and its result is stored back in tag. The
      // query carries header string 0 as accountId and header byte 0 as accountType, both
      // URL-encoded.
      this.currentTarget.tag = webInterface.open (this.currentTarget.tag,
          ("moim:MyProfile?accountId=") +
          TextUtil.urlEncode (header.getString ((byte) 0)) +
          "&accountType=" +
          TextUtil.urlEncode (String.valueOf (header.getByte ((byte) 0))));
    } else if (command == logoutCommand) {
      // Logout only asks for confirmation here; the disconnect happens when the answer comes back
      // carrying logoutCommand as its payload.
      showWithData (Strings.get ("Confirm to logout?"), 12, logoutCommand);
      return true;
    }
    else if (command == addCommand || command == deleteCommandSlot)
      b = !isPremium ();
    else if (command == loginCommand) {
      // Login is consumed even when isPremium is false, in which case nothing connects.
      if (isPremium ()) {
        ChatAccounts.getInstance ().connect (currentTarget);
      }
      return true;
    }
    else if (command == showOfflineCommand) {
      // When isPremium is false this branch falls through and the method returns false.
      if (isPremium ()) {
        showWithData (Strings.get ("Confirm to get offline contacts?"), 12, showOfflineCommand);
        return true;
      }
    } else if (command == hideOfflineCommand) {
      // Hiding only drops rows on this device: deleteItem is called with false, so no removal
      // request goes out. Rows that are groups, enabled, or have an open chat stay.
      b = true;
      currentTarget.showOffline = false; {
        final Vector v;
        int n = 0;
        v = new Vector ();
        // Matching rows are collected under the items2 lock and deleted only after the lock is
        // released, so the scan never runs while entries are being removed.
        synchronized (this.items2) {
          for (int i = 0; i < this.items2.size (); ++i) {
            final ListEntry listEntry;
            if (!((listEntry = (ListEntry)items2.elementAt(i))
                  instanceof BuddyGroup) &&
                !listEntry.isEnabled () &&
                listEntry.getChat() == null ) {
              v.addElement (listEntry);
            }
          }
        }
        while (n < v.size()) {
          deleteItem ((ListEntry) v.elementAt (n), false);
          ++n;
        }
      }
    } else if (command == profileCommand) {
      b = true;
      showContactInfo((ListEntry)getSelectedItem2());
    } else if (command == showNicknamesCommand) {
      showNicknames = true;
      super.markDirty();
      repaintDisplay ();
    } else if (command == showIdsCommand) {
      showNicknames = false;
      super.markDirty();
      repaintDisplay ();
    } else if (command instanceof MenuItem) {
      final MenuItem item;
      if ((item = (MenuItem) command) == invisibleStatus)
        setStatus (invisibleCode);
      else if (item == onlineStatus)
        setStatus (onlineCode);
      else if (item == awayStatus)
        setStatus (awayCode);
      else if (item == busyStatus)
        setStatus (busyCode);
      else if (item.type == 2) {
        // type 2 items carry the answer of a confirmation dialog
        if (item.payload == logoutCommand) {
          // goBack runs while the account still counts as connecting, so its own check keeps the
          // contacts; disconnect follows afterwards.
          b = true;
          goBack();
          ChatAccounts.getInstance ().disconnect (currentTarget);
        }
        else if (item.payload == showOfflineCommand) {
          b = true;
          // The flag is set before the request so that handleFriendList inserts offline contacts
          // when the reply arrives.
          currentTarget.showOffline = true; {
            final Vector v;
            (v = new Vector ()).addElement (currentTarget);
            ChatAccounts.getInstance ().sendRequest ((byte) 3, v,
              null, 0, null);
          }
        }
      }
    }
    return b;
  }

  /**
   * Does nothing if the code equals header byte 1. Otherwise it sends request 23 with the account
   * and the code, then writes the code into the header at once, so the next menu marks the new
   * status without waiting for a reply. Example: current 1, Away chosen, so byte 2 is sent and
   * stored.
   */
  private void setStatus (final Byte b) {
    if (currentTarget.header.getByte ((byte) 1) == b.byteValue ()) {
      return;
    }
    final Vector v;
    (v = new Vector ()).addElement (currentTarget);
    v.addElement (b);
    ChatAccounts.getInstance ().sendRequest ((byte) 23, v,
      null, 0, null); {
      currentTarget.header.setByte ((byte) 1, b.byteValue ());
    }
  }

  /**
   * Builds the text from entry string 1 as the name and string 0 as the ID, plus string 2 as a
   * personal message when it is not empty. Example: "Name: Bob\nID: bob1\n". It is shown on
   * whichever screen is current, so it works without this instance.
   */
  public static void showContactInfo(final ListEntry listEntry) {
    if (listEntry == null) return;
    final StringBuffer sb;
    (sb = new StringBuffer ()).append (Strings.get ("Name")).append (": ")
                              .append (listEntry.getString ((byte) 1))
                              .append ("\n");
    sb.append (Strings.get ("ID")).append (": ")
                              .append (listEntry.getString ((byte) 0))
                              .append ("\n");

    final String s;
    if (!TextUtil.isEmpty (s = listEntry.getString ((byte) 2)))
      sb.append (Strings.get ("Personal Message")).append (": ")
        .append (s)
        .append ("\n");

    BaseScreen.display.currentScreen.showWithType (sb.toString (), 1);
  }

  /**
   * Always removes the row and closes and disposes its open conversation. A removal request with
   * code 13 is sent only when b is true and the entry has both an account and a non-empty ID.
   */
  public final void deleteItem (final PropertyHolder propertyHolder,
      final boolean b) {
    removeItem ((Widget) propertyHolder);
    final ListEntry listEntry;
    final ChatConversation chat;
    if ((chat = (listEntry = (ListEntry) propertyHolder).getChat())
        != null) markRead (chat);
    if (!b || listEntry.getAccount() == null ||
        TextUtil.isEmpty (listEntry.getString ((byte) 0))) return;
    final Vector v;
    (v = new Vector ()).addElement (listEntry.getAccount());
    v.addElement (listEntry.getString ((byte) 0));
    ChatAccounts.getInstance ().sendRequest ((byte) 13, v,
      null, 0, null);
  }

  /**
   * Removing the entry and inserting it again lets insertItem choose its position; entries not in
   * items are ignored. Repaint is suspended around the move so the gap is never drawn.
   */
  public final void reorderContact (final ListEntry listEntry) {
    if (listEntry == null || !items.contains (listEntry)) return;
    suspendRepaint (false);
    removeItem ((Widget) listEntry);
    insertItem (listEntry);
    suspendRepaint (true);
  }

  /**
   * A contact without a conversation gets a new one with its form, which is shown and takes its
   * online flag from isEnabled; the contact is then reinserted. An existing conversation is just
   * shown.
   */
  public final void onItemSelected (final PropertyHolder propertyHolder) {
    final ListEntry itemData;
    if (!(propertyHolder instanceof ListEntry)) return;
    final ChatConversation chat;
    if ((chat = (itemData = (ListEntry) propertyHolder).getChat()) == null) {
      final ChatConversation conversation;
      (conversation = new ChatConversation (itemData)).createForm ();
      conversation.show ();
      conversation.setOnline(itemData.isEnabled());
      reorderContact (itemData);
    } else
      chat.show ();
  }

  /**
   * Priorities count back from the Back command's priority P: Profile is P-10, My Status P-9, My
   * Profile P-8, the separator P-7, More P-6 and Logout P-1. The screen also registers for the
   * moim:ShowAllContacts link and with ComponentRegistry.
   */
  private ChatScreen () {
    super (Strings.get ("Chat"), -1);
    instance = this;
    filter = new AccountSearch();
    super.showCount = false;
    accountsCommand = new Command(Strings.get ("Accounts"), 1, 0);
    loginCommand = new Command(Strings.get ("Login"), 1, 1);
    profileCommand = new Command (Strings.get ("Profile"), 1, backCommand2.getPriority() - 10);
    myStatusItem = new MenuItem(0, Strings.get ("My Status"), 1, backCommand2.getPriority() - 9, null);
    myProfileCommand = new Command (Strings.get ("My Profile"), 1, backCommand2.getPriority() - 8);
    buddySeparatorCommand = new Command("-", 1, backCommand2.getPriority() - 7);
    buddyMoreMenu = new MenuItem (0, Strings.get ("More"), 1, buddySeparatorCommand.getPriority() + 1, null);
    logoutCommand = new Command(Strings.get ("Logout"), 1, backCommand2.getPriority() - 1);
    addCommand = new Command(Strings.get ("Add friend"), 1, 0);
    // The inherited delete command's label is read before the field is replaced with a command of
    // priority 10.
    deleteCommandSlot = new Command(deleteCommandSlot.getLabel(), 1, 10); {
      showNicknamesCommand = new Command (Strings.get ("Show nicknames"),
                                    1, 20);
      showIdsCommand = new Command (Strings.get ("Show IDs"), 1, 20);
      showOfflineCommand = new Command (Strings.get ("Show offline contacts"),
                                  1, 30);
      hideOfflineCommand = new Command (Strings.get ("Hide offline contacts"),
                                  1, 30);
      GroupEntry.register ("moim:ShowAllContacts", this);
    }
    ComponentRegistry.register (this);
  }

  /**
   * Synchronized so that concurrent first calls cannot build two screens.
   */
  public static synchronized ChatScreen getInstance () {
    if (instance == null) new ChatScreen ();
    return instance;
  }

  /**
   * The ID typed into this editor reaches setValue, because the screen is its callback.
   */
  public final void onInit() {
    final EditorTextBox editor;
    (editor = new EditorTextBox (Strings.get ("New Contact"), "", 500, 524289)).setCallback (this);
  }

  /**
   * Acts only while chatForm is the current screen. The index wraps: negative means the last
   * conversation and one past the end means the first. Example: with 3 conversations, n = -1 gives
   * 2 and n = 3 gives 0. It navigates only when that conversation's form differs from chatForm.
   */
  public final void scrollTo (final int n, final ChatForm chatForm, final int i) {
    if (!(BaseScreen.display.currentScreen instanceof ChatForm) || BaseScreen.display.currentScreen != chatForm) return;
    int size;
    if ((size = n) < 0)
      size = messageList.size() - 1;
    if (size >= messageList.size()) size = 0;
    final ChatConversation conversation;
    final ChatForm form;
    if ((form = (conversation = (ChatConversation) messageList.elementAt (size)).form) !=
        chatForm) {
      chatForm.navigateTo (form, i);
    }
  }

  /**
   * A probe entry with the account and ID is matched against the list, so duplicates only show a
   * message. A new contact is inserted locally first, and then request 12 goes out with the
   * account and the ID.
   */
  private void addFriend (final ChatAccount chatAccount, final String s) {
    if (chatAccount == null || TextUtil.isEmpty (s)) return;
    final ListEntry listEntry;
    (listEntry = new ListEntry ()).setAccount (chatAccount);
    listEntry.setString ((byte) 0, s);
    if (findMatchingItem (listEntry) != null) {
      showWithType (Strings.get ("This friend is already in your list."), 1);
      return;
    }
    insertItem (listEntry);
    refreshIfCurrent ();
    final Vector v;
    (v = new Vector ()).addElement (chatAccount);
    v.addElement (s);
    ChatAccounts.getInstance ().sendRequest ((byte) 12, v,
      null, 0, null);
  }

  /**
   * The entered ID always goes to the current target; empty input is ignored.
   */
  public final void setValue(final String s, final Object payload) {
    if (TextUtil.isEmpty (s)) return;
    addFriend (currentTarget, s);
  }

  public final void goBack() {
    // Leaving an account that is not connecting drops its contacts from the list.
    if (currentTarget != null &&
        !currentTarget.isConnecting ()) removeContactsOf (currentTarget);
    if (currentTarget == chatsRoot) {
      // not back to the page holding the tab (it shows the tab again), but to where that page was opened from
      if (!isActive) previousState = ((BrowserPage) notification.screen).tab.currentDisplay;
      super.goBack();
      isActive = false;
      return;
    }
    super.goBack();
  }

  public final String getEmptyMessage() {
    // Without a target the inherited message is used; otherwise the account's status label is
    // shown in its place.
    if (currentTarget == null) return super.getEmptyMessage();
    return currentTarget.getStatusLabel();
  }

  /**
   * Closes and then disposes the conversation; deleteItem calls it for every row that had one.
   */
  private static void markRead (final ChatConversation conversation) {
    conversation.close();
    conversation.dispose();
  }

  /**
   * The lock is held only while reading one element, so deleteItem runs outside it. Example: items
   * A1, A2, B1 with account A: A1 is deleted and i drops back to -1, then A2 is found at 0 and
   * deleted, B1 is skipped, and i = 1 reaches the size and stops.
   */
  public final void removeContactsOf (final ChatAccount chatAccount) {
    suspendRepaint (false);
    int i = -1;
    do {
      final ListEntry listEntry;
      synchronized (items) {
        if (++i >= items.size()) break;
        listEntry = (ListEntry) items.elementAt(i);
      }
      if (listEntry.getAccount() != chatAccount) continue;
      deleteItem (listEntry, false);
      // the entry was removed, so the next one moved into this slot
      --i;
    } while (true);
    suspendRepaint (true);
  }

  /**
   * Nothing is removed here, so unlike removeContactsOf the index never steps back; each matching
   * contact gets byte 1 set to 0 and its open chat marked offline.
   */
  public final void resetContactsOf (final ChatAccount chatAccount) {
    suspendRepaint (false);
    int i = -1;
    do {
      final ListEntry listEntry;
      synchronized (items) {
        if (++i >= items.size()) break;
        listEntry = (ListEntry) items.elementAt(i);
      }
      if (listEntry.getAccount() != chatAccount) continue;
      listEntry.setByte ((byte) 1, (byte) 0);
      final ChatConversation chat;
      if ((chat = listEntry.getChat()) == null) continue;
      chat.setOnline (false);
    } while (true);
    suspendRepaint (true);
  }

  public final void selectChat (final ChatAccount chatAccount,
      final byte b) {
    if (chatAccount != currentTarget) {
      // A pending selection belongs to the previous account, so it is cleared when the account
      // changes.
      pendingSelect = 0;
    }
    // shown first: showing the screen in a tab resets it to "Chats"
    navigateWithMode (b);
    showChat (chatAccount);
  }

  /**
   * The two sentinels get fixed titles and no icon, while a real account shows header string 0 and
   * its icon. Passing the account to the filter and refiltering limits the rows to it.
   */
  private void showChat (final ChatAccount chatAccount) {
    this.currentTarget = chatAccount;
    if (chatAccount == allChats) {
      setTitleAndIcon (Strings.get ("All Chats"), (Image) null);
      this.setIcon ((Image) null);
    } else if (chatAccount == chatsRoot) {
      setTitleAndIcon (Strings.get ("Chats"), (Image) null);
      this.setIcon ((Image) null);
    } else {
      setTitleAndIcon (chatAccount.header.getString ((byte) 0), chatAccount.getIcon ());
      this.setIcon (chatAccount.getIcon());
    }
    filter.setValue (chatAccount);
    refilterItems ();
  }

  /**
   * The values are the contact, the account header, the text and, for type 24, image bytes at
   * index 3. Messages for an unknown account are dropped. The contact is found or inserted, and a
   * conversation is created when none is open. Type 25 shows the text after a "File: " prefix.
   */
  public final void handleMessage (final ProtocolMessage message) {
    final Vector params = message.values;
    final ListEntry listEntry = (ListEntry) params.elementAt(0);
    final ListEntry listEntry2 = (ListEntry) params.elementAt(1);
    final String text = (String) params.elementAt(2);
    final ChatAccount chatAccount;
    if ((chatAccount = (ChatAccount) ChatAccounts.getInstance ().findMatchingItem (
            (PropertyHolder) new ChatAccount (listEntry2))) == null) return;
    listEntry.setAccount (chatAccount);
    ListEntry listEntry3;
    if ((listEntry3 = (ListEntry) findMatchingItem (listEntry))
        == null) {
      listEntry3 = listEntry;
      insertItem (listEntry3);
    }
    ChatConversation chat;
    if ((chat = listEntry3.getChat()) == null) {
      chat = new ChatConversation (listEntry3);
      reorderContact (listEntry3);
    }
    if (message.type == 24)
      chat.receivePicture (ImageLoader.createImage ((byte[]) params.elementAt (3)), true);
    else if (message.type == 25)
      chat.receive (Strings.get ("File") + ": " + text);
    else
      chat.receive (text);
    refreshIfCurrent ();
  }

  /**
   * The values are the account, a state byte, and then contacts; only contacts that are listed and
   * have an open conversation receive the state.
   */
  public final void handleTyping (final ProtocolMessage message) {
    final Vector params = message.values;
    final ChatAccount chatAccount;
    if ((chatAccount = (ChatAccount) ChatAccounts.getInstance ().findMatchingItem (
          (PropertyHolder) (ChatAccount) params.elementAt(0))) == null) return;
    final byte state = ((Byte) params.elementAt(1)).byteValue();
    for (int i = 2; i < params.size(); ++i) {
      final ListEntry listEntry2;
      final ListEntry listEntry3;
      final ChatConversation chat;
      (listEntry2 = (ListEntry) params.elementAt (i))
          .setAccount (chatAccount);
      if ((listEntry3 =
            (ListEntry) findMatchingItem (listEntry2))
          == null) continue;
      if ((chat = listEntry3.getChat())
          == null) continue;
      chat.setTyping (state);
    }
  }

  /**
   * The values are the account and then groups. A group whose name is new for the account is
   * registered, while a known one takes the new data by mergeFrom. A repaint happens only when
   * that account is on screen.
   */
  public final void handleGroups (final ProtocolMessage message) {
    final Vector params = message.values;
    final ChatAccount chatAccount;
    if ((chatAccount = (ChatAccount) ChatAccounts.getInstance ().findMatchingItem (
           (PropertyHolder) (ChatAccount) params.elementAt(0))) == null) return;
    for (int i = 1; i < params.size(); ++i) {
      final BuddyGroup contact;
      final BuddyGroup existing;
      (contact = (BuddyGroup) params.elementAt (i)).setAccount (chatAccount);
      if ((existing = BuddyGroup.findByName (contact.groupName, chatAccount))
          == null) BuddyGroup.register (contact);
      else
        existing.mergeFrom (contact);
    }
    if (currentTarget == chatAccount) {
      super.markDirty();
      repaintDisplay ();
    }
  }

  /**
   * Element 0 names the account, and the rest are entries. The entry equal to the account header
   * updates the header itself. New contacts are inserted only if showOffline is set or they are
   * enabled. Existing ones are merged and reordered, then dropped again when they are hidden
   * offline contacts without a chat.
   */
  public final void handleFriendList (final ProtocolMessage message) {
    final Vector params;
    final ListEntry listEntry;
    final ChatAccount chatAccount;
    if ((params = message.values).size() <= 0 || (chatAccount = (ChatAccount) ChatAccounts.getInstance ()
            .findMatchingItem ((PropertyHolder) new ChatAccount (listEntry =
            (ListEntry) params.elementAt (0)))) == null)
      return;
    suspendRepaint (false);
    // The selection is saved before rows move, so that it can be restored.
    pendingItem = getSelectedItem();
    for (int size = params.size(), i = 1; i < size; ++i) {
      final ListEntry listEntry2;
      final ListEntry listEntry3;
      if ((listEntry3 = (ListEntry) params.elementAt (i))
          .isSameAs (chatAccount.header)) {
        chatAccount.header.mergeFrom (listEntry3);
      }
      else {
        listEntry3.setAccount (chatAccount);
        if ((listEntry2 = (ListEntry) findMatchingItem (
              (PropertyHolder) listEntry3)) == null) {
          if (chatAccount.showOffline || listEntry3.isEnabled()) insertItem (listEntry3);
        }
        else {
          final ChatConversation chat;
          // The online comparison must happen before mergeFrom, which would make both entries
          // agree.
          if ((chat = listEntry2.getChat()) != null &&
              listEntry2.isEnabled() != listEntry3.isEnabled()) {
            chat.setOnline (listEntry3.isEnabled());
          }
          if (chat != null) chat.updateContact();
          listEntry2.mergeFrom (listEntry3);
          reorderContact (listEntry2);
          // Example: showOffline false and a contact goes offline: with no chat it is deleted
          // locally, and with an open chat it is kept.
          if (chatAccount.showOffline || listEntry2.isEnabled() || chat != null) continue;
          deleteItem (listEntry2, false);
        }
      }
    }
    suspendRepaint (true);
  }

  public final void handleAvatarUpdate (final ProtocolMessage message) {
    final Vector params;
    if ((params = message.values).isEmpty()) return;
    final ChatAccount chatAccount;
    if ((chatAccount = (ChatAccount) ChatAccounts.getInstance ().findMatchingItem (
            (PropertyHolder) (ChatAccount) params.elementAt(0))) == null) return;
    suspendRepaint (false);
    pendingItem = getSelectedItem();
    // parameters come in pairs of contact and image
    for (int i = 1; i < params.size(); i += 2) {
      final ListEntry entry = (ListEntry) params.elementAt(i);
      final Image image = (Image) params.elementAt(i + 1);
      // An image for the account's own header also refreshes the avatar of every open conversation
      // of that account, and repaints everything when the accounts screen is current.
      if (entry.isSameAs (chatAccount.header)) {
        chatAccount.header.setImage (image);
        synchronized (messageList) {
          for (int n = 0; n < messageList.size(); ++n) {
            final ChatConversation conversation;
            if ((conversation = (ChatConversation) messageList.elementAt (n)).contact.getAccount()
                == chatAccount) {
              conversation.refreshAvatar ();
            }
          }
        }
        if (ChatAccounts.getInstance ().isCurrent()) {
          markAllDirty ();
          repaintDisplay ();
        }
      }
      else {
        entry.setAccount (chatAccount);
        final ListEntry listEntry2;
        // Images for contacts that are not listed are skipped.
        if ((listEntry2 = (ListEntry) findMatchingItem ((PropertyHolder) entry))
            == null) continue;
        listEntry2.setImage (image);
      }
    }
    suspendRepaint (true);
  }

  public final void activate () {
    // Opens the most recent unread conversation, which is skipped while a chat form is shown
    // because hasUnread is then false.
    if (hasUnread ()) {
      onItemSelected (((ChatConversation) unreadMessages
          .elementAt (unreadMessages.size() - 1)).contact);
    }
  }

  public final String getLabel () {
    if (hasUnread ()) {
      // Any failure while reading the last entry falls back to the generic notice below.
      try {
        return ((ChatConversation) unreadMessages
            .elementAt (unreadMessages.size() - 1)).lastText;
      } catch (Exception ex) {
      }
    }
    return Strings.get ("You have a new chat message.");
  }

  public final Image getImage () {
    return ChatImages.get (ChatImages.indicatorKey);
  }

  private synchronized boolean hasUnread () {
    // A chat form on screen counts as nothing unread, so the alert does not open or label over it.
    return !unreadMessages.isEmpty() && !(BaseScreen.display.currentScreen instanceof ChatForm);
  }

  public final synchronized void addMessage (final ChatConversation conversation) {
    // Nothing is queued while this list or a chat form is visible. Removing before adding moves a
    // conversation to the end without a duplicate. Example: A, B plus A gives B, A.
    if (isCurrent () || BaseScreen.display.currentScreen instanceof ChatForm) return;
    unreadMessages.removeElement (conversation);
    unreadMessages.addElement (conversation);
    repaintDisplay ();
    ChatNotifier.getInstance ().notifyChatChanged (conversation);
    markDirty();
    repaintDisplay ();
    // The notification icon is switched to the new-message image only while this screen is not
    // current.
    if (!isCurrent () &&
        notification != null) {
      notification.icon = ImageCache.get (ImageCache.newMessageKey);
      repaintDisplay ();
    }
  }

  public final synchronized boolean openLatestMessage () {
    if (unreadMessages.isEmpty ()) return false;
    ((ChatConversation) unreadMessages.lastElement ()).show ();
    return true;
  }

  public final synchronized void removeMessage (final ChatConversation conversation) {
    // Once the queue is empty, this screen also leaves the alert panel.
    unreadMessages.removeElement (conversation);
    ChatNotifier.getInstance ().refreshNotification ();
    markDirty();
    if (unreadMessages.isEmpty ()) AlertPanel.getInstance ().remove (this);
  }

  public final void clearMessages () {
    unreadMessages.removeAllElements ();
    AlertPanel.getInstance ().remove (this);
  }

  public final synchronized void addMessageEntry (
      final ChatConversation conversation) {
    // A repaint is forced only when a chat form is showing, since that form can display the list
    // of conversations.
    messageList.addElement (conversation);
    if (BaseScreen.display.currentScreen instanceof ChatForm) repaintDisplay ();
    markDirty();
  }

  public final synchronized void removeMessageEntry (
      final ChatConversation conversation) {
    messageList.removeElement (conversation);
    if (BaseScreen.display.currentScreen instanceof ChatForm) repaintDisplay ();
    markDirty();
  }

  public final int indexOfMessage (final ChatConversation conversation) {
    return messageList.indexOf (conversation);
  }

  public final int getMessageCount () {
    return messageList.size();
  }

  public final boolean isTransient () {
    return true;
  }

  public final void setNotification (final GroupEntry notification) {
    // The first notification wins; later calls leave the tab unchanged.
    if (this.notification != null) return;
    this.notification = notification;
    tab = notification.panel;
  }

  public final void onLayoutChanged () {
    super.onLayoutChanged();
    final GroupEntry notification;
    if ((notification = this.notification) ==
          null) return;
    // When attached to a notification, the screen takes its tab, its listener and isActive from
    // the panel's current page, clears the new-message icon, and returns to the chats root.
    tab = notification.panel;
    setCommandListener ((CommandListener) this);
    isActive = notification.panel.currentPage.isActive;
    notification.icon = null;
    showChat (chatsRoot);
  }

  public final int getContentHeight () {
    // Adds room for the search field panel below the list.
    return super.getContentHeight() + SearchField.getPanelHeight();
  }

  public final boolean canHandleBack () {
    return true;
  }

  /**
   * Puts the entry inside its group's block, which starts at n, one past the group row. Past the
   * end it is appended, and if the next row is a group it goes at n. Otherwise the block ends
   * before the next group and insertSorted orders it there. Example: G1, a, c, G2 gives the range
   * 1 to 2.
   */
  private void insertContact(final ListEntry listEntry,
      final BuddyGroup group) {
    final int n;
    if ((n = items.indexOf (group) +
          1) >= items.size()) {
      items.addElement (listEntry);
      super.updateItemState (listEntry);
      return;
    } else if (items.elementAt (n) instanceof BuddyGroup) {
      items.insertElementAt (listEntry, n);
      super.updateItemState (listEntry);
      return;
    } else {
      int i = n;
      for (int j = n; j < items.size(); ++j) {
        if (items.elementAt (j) instanceof BuddyGroup) break;
        i = j;
      }
      StreamUtil.insertSorted (items, listEntry,
        sortMode, n, i);
      super.updateItemState (listEntry);
    }
  }

  public final void insertItem (final PropertyHolder propertyHolder) {
    if (!(propertyHolder instanceof ListEntry)) {
      super.insertItem (propertyHolder);
      return;
    }
    final ListEntry listEntry;
    final StateBuffer storeSnapshot;
    final Vector categories;
    synchronized (items) {
      // The store is read before anything else, so that copies for further groups can share it.
      storeSnapshot = (listEntry = (ListEntry) propertyHolder).store;
      // Contacts without categories are placed with a null group.
      if ((categories = listEntry.getCategories()) == null) {
        insertContact (listEntry, null);
        return;
      }
      // a contact in several groups gets one entry under each group
      synchronized (categories) {
        for (int i = 0; i < categories.size(); ++i) {
          final ListEntry listEntry2;
          // The first group reuses the given entry and later groups get new entries built from the
          // same store.
          if (i > 0)
            listEntry2 = new ListEntry(storeSnapshot);
          else
            listEntry2 = listEntry;
          BuddyGroup group;
          // Groups that are not known yet are created and registered for the account, and a group
          // row is added to the list the first time it is needed.
          if ((group = BuddyGroup.findByName ((String) categories.elementAt (i), listEntry2.getAccount()))
              == null) BuddyGroup.register (group = new BuddyGroup (listEntry2.
                                                      getAccount(),
                                                      (String) categories.
                                                      elementAt (i), null));
          if (!items.contains (group)) {
            super.insertItem (group);
          }
          insertContact (listEntry2, group);
        }
      }
    }
  }


  // ChatUi ("ChatInterface"): the conversations of community friends and chat rooms.
  // A conversation handle is its ChatConversation; its contact carries the ChatSession or ChatRoom.

  public final String getInterfaceName () {
    return "ChatInterface";
  }

  /**
   * Handles that are not conversations give null, so every ChatUi method below ignores them.
   */
  private static ChatConversation chatOf (final Object session) {
    return session instanceof ChatConversation ? (ChatConversation) session : null;
  }

  /**
   * The new entry gets id as string 0, name as string 1, byte 1 set to 1 and target as its
   * community id. The conversation and its form are built at once, and the conversation itself is
   * the returned handle.
   */
  public final Object createItem (final String name, final String id,
      final boolean highlight, final Object target) {
    final ListEntry entry = new ListEntry ();
    entry.setString ((byte) 0, id);
    entry.setString ((byte) 1, name);
    entry.setByte ((byte) 1, (byte) 1);
    entry.setCommunityId (target);
    final ChatConversation chat = new ChatConversation (entry);
    chat.highlighted = highlight;
    chat.createForm ();
    return chat;
  }

  /**
   * Conversations are matched by equality of target with the contact's community id. A null target
   * never matches, so a new one is created with name used as both name and ID.
   */
  public final Object findItem (final String name, final Object target) {
    synchronized (messageList) {
      for (int i = 0; i < messageList.size (); ++i) {
        final ChatConversation chat = (ChatConversation) messageList.elementAt (i);
        if (target != null && target.equals (chat.contact.getCommunityId ())) return chat;
      }
    }
    return createItem (name, name, false, target);
  }

  public final void setLabel (final Object session, final String sender, final String text) {
    final ChatConversation chat;
    if ((chat = chatOf (session)) != null) chat.receiveFrom (sender, text);
  }

  /**
   * Text goes into string 2, the slot showContactInfo shows as the personal message. A ChatSession
   * target with a photo also sets the contact's image before the contact view is refreshed.
   */
  public final void setText (final Object session, final String text) {
    final ChatConversation chat;
    if ((chat = chatOf (session)) == null) return;
    if (text != null) chat.contact.setString ((byte) 2, text);
    final Object target = chat.contact.getCommunityId ();
    if (target instanceof ChatSession && ((ChatSession) target).getPhoto () != null)
      chat.contact.setImage (((ChatSession) target).getPhoto ());
    chat.updateContact ();
  }

  public final void setAvatar (final Object session, final Image image,
      final byte[] data, final boolean withName) {
    final ChatConversation chat;
    if ((chat = chatOf (session)) != null) chat.receivePicture (image, withName);
  }

  public final Image getAvatar (final Object session) {
    final ChatConversation chat;
    return (chat = chatOf (session)) == null ? null : chat.getDefaultImage ();
  }

  public final void setFlag (final Object session, final boolean flag) {
    final ChatConversation chat;
    if ((chat = chatOf (session)) == null) return;
    // The flag is stored on the conversation and the display is repainted so that it shows.
    chat.highlighted = flag;
    repaintDisplay ();
  }

  public final void show (final Object session) {
    final ChatConversation chat;
    if ((chat = chatOf (session)) != null) chat.show ();
  }

  public final void hide (final Object session) {
    final ChatConversation chat;
    // Only a form that is currently shown is hidden; otherwise nothing happens.
    if ((chat = chatOf (session)) != null && chat.form != null && chat.form.isCurrent ())
      chat.form.hideBase ();
  }

  public final void setStatus (final Object session, final String text, final int color) {
    final ChatConversation chat;
    // The text appears as a system line in the given color on the form that createForm returns.
    if ((chat = chatOf (session)) != null)
      chat.createForm ().appendMessage (ChatForm.SYSTEM_SENDER, text, color, null, null);
  }

  /** The menu of a room: pairs of label and link. */
  public final void setMembers (final Object session, final Vector links) {
    final ChatConversation chat;
    if ((chat = chatOf (session)) == null || links == null) return;
    final Vector items = new Vector ();
    // Labels and links come in pairs, so an odd last label is dropped. Example: five elements give
    // two items with priorities 60 and 61.
    for (int i = 0; i + 1 < links.size (); i += 2)
      items.addElement (new MenuItem (0, (String) links.elementAt (i), Command.SCREEN, 60 + i / 2,
                                      links.elementAt (i + 1)));
    chat.createForm ().updatePeerList (items);
  }

  /** My nickname in the conversation. */
  public final void setUrl (final Object session, final String nick) {
    final ChatConversation chat;
    if ((chat = chatOf (session)) != null) chat.createForm ().myName = nick;
  }

  /** The conversation cannot go on: leaving its window ends it. */
  public final void setEnabled (final Object session, final boolean ended) {
    final ChatConversation chat;
    if ((chat = chatOf (session)) != null) chat.createForm ().closeRequested = ended;
  }

  /** My picture, shown by my messages. */
  public final void setImage (final Object session, final Image image) {
    final ChatConversation chat;
    if ((chat = chatOf (session)) == null) return;
    // The picture is stored before refreshAvatar so that the refresh can use it.
    chat.myImage = image;
    chat.refreshAvatar ();
  }

  /** The icon in the title of the conversation's window. */
  public final void setIcon (final Object session, final Image image) {
    final ChatConversation chat;
    if ((chat = chatOf (session)) != null) chat.createForm ().setIcon (image);
  }

  /** Typing notice: 1 writing, 2 stopped. */
  public final void setCode (final Object session, final byte code) {
    final ChatConversation chat;
    if ((chat = chatOf (session)) != null) chat.setTyping (code);
  }
}
