/*
 * A chat screen for one ChatConversation. Incoming and outgoing messages become list rows through
 * appendMessage, which picks a name and colour by sender and hands off to addMessageItems. Text
 * from the editor, a smiley or phrase picker, the camera or a chosen file is forwarded to the
 * session. The menu is rebuilt from the contact's features and the screen's state, and the More
 * submenu is filled by updatePeerList. After End chat the session field is null, which several
 * methods check. A typing notice shows for typingTimeoutMs after setTypingState(true). Left and
 * right keys or taps on the tab strip switch to neighbouring conversations in ChatScreen.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatForm extends ListScreen implements ValueSink, ResultCallback, CaptureCallback, DataSink {

	/**
	 * Identity marker: appendMessage compares senders against it by reference to give system
	 * notices no name and a default colour.
	 */
	public static final Object SYSTEM_SENDER = new Object();

	/**
	 * Shown as the name for senders that are neither a String nor SYSTEM_SENDER; its direction
	 * follows Widget.rtl.
	 */
	public static final String ARROW_MARK = Widget.rtl ? " < " : " > ";

	private static Command writeCommand = new Command(Strings.get("Write"), 1,  0);

    private static Command openUrlCommand = new Command(Strings.get("Open URL"), 1,  0);

    private static Command sendPictureCommand = new Command(Strings.get("Send a picture"), 1,  1);

    private static Command sendFileCommand = new Command(Strings.get("Send a file"), 1,  2);

    private static Command smileysCommand = new Command(Strings.get("Smileys"), 1,  3);

    private static Command phrasesCommand = new Command(Strings.get("Common phrases"), 1,  4);

    private static Command jumpToBottomCommand = new Command(Strings.get("Jump to bottom"), 1,  5);

    /**
     * Priorities are derived from backCommand's: End chat is one below it, and the separator is
     * one below End chat.
     */
    private static Command endChatCommand = new Command(Strings.get("End chat"), 1,  backCommand.getPriority() - 1);

    private static Command separatorCommand = new Command("-", 1,  endChatCommand.getPriority() - 1);

    private static Command usersCommand = new Command(Strings.get("User(s)"), 1,  7);

    /**
     * Submenu filled by updatePeerList; it is locked while being rebuilt there and while being
     * read in addCommands.
     */
    private MenuItem moreMenu = new MenuItem(0, Strings.get("More"), 1,  60, null);

    private ChatConversation session;

	public boolean online = true;

	/**
	 * Set once a non-system message is appended or text is sent; it decides whether goBack closes
	 * the session and whether End chat is offered.
	 */
	private boolean messageSent = false;

    private static Command cameraSettingsCommand = new MenuItem(0, Strings.get("Camera settings"), 1,  0, null);

    public String myName;

	/**
	 * When true, goBack closes the session even if messages were exchanged.
	 */
	public boolean closeRequested = false;

	private String typingText = null;

	/**
	 * 1 for a picture, 2 for a file; set before the camera or file picker starts and read by
	 * logFile to choose how the result is sent.
	 */
	private byte uploadType = 0;

	/**
	 * Non-null only while the editor is open; setValue and onLayoutChanged clear it and set
	 * compose state 2.
	 */
	private EditorTextBox writeBox;

	// how long the typing notice stays visible, in milliseconds
	private static final int typingTimeoutMs = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("TypingTimeout", "5000"));

    /**
     * Time of the last typing notice in milliseconds, or 0 when none is pending.
     */
    private long lastTypingTime = 0;

	/**
	 * The typing text is built once from the contact's display name, then initPresence sets the
	 * initial online flag.
	 */
	public ChatForm(ChatConversation m) {
		super(m.contact.getDisplayName(), (Image) null, true);
		typingText = TextUtil.replaceAll(Strings.get("%NAME% is typing..."), "%NAME%", m.contact.getDisplayName());
		session = m;
        initPresence();
	}

	/**
	 * Rebuilds the More submenu from the given items in order. usersCommand is appended at the end
	 * only if no item's payload starts with "mochatroom:ShowPeerList". For example, items A and B
	 * with other payloads give A, B, usersCommand. A null vector leaves the menu unchanged.
	 */
	public final synchronized void updatePeerList(Vector harr) {
        if (harr == null) {
            return;
        }
        synchronized(moreMenu) {
            moreMenu.clearSubItems();
            int i = 0;
            int j = 1;
            do {
                if(i >= harr.size()) {
                    if(j != 0) {
                        moreMenu.addSubItem(usersCommand);
                    }
                    return;
                }
                MenuItem _lr = (MenuItem)harr.elementAt(i);
                if(((String)_lr.payload).startsWith("mochatroom:ShowPeerList")) {
                    j = 0;
                }
                moreMenu.addSubItem(_lr);
                i++;
            } while(true);
        }
    }

    /**
     * Offline only when ChatScreen has no matching item for the contact and the contact is not
     * reachable; otherwise online.
     */
    private void initPresence() {
        if(ChatScreen.getInstance().findMatchingItem((PropertyHolder)session.contact) == null && 
           !session.contact.isReachable()) {
            setOffline();
            return;
        } else {
            setOnline();
            return;
        }
    }

	public final String getTitle() {
		return session == null ? super.getTitle() : session.contact.getDisplayName();
	}

	public final String getSubtitle() {
		if (session == null) {
			return null;
		}
		return online ? session.getSubtitle() : Strings.get("Offline");
	}

	private void leaveSession() {
		ChatScreen.getInstance().removeMessage(session);
		session.close();
	}

	/**
	 * Does nothing unless this screen is current. The session is removed from ChatScreen and
	 * closed if closeRequested is set, or if no message was exchanged and contact.hasValue() is
	 * false.
	 */
	public final void goBack() {
		if(!isCurrent()) {
            return;
        }
        hideBase();
        if(closeRequested || !messageSent && !session.contact.hasValue()) {
            leaveSession();
        }
	}

	private void markMessageSent() {
		if(messageSent) {
            return;
        }
        messageSent = true;
	}

	/**
	 * Ends an open editor with compose state 2 and clears the unread flag before the base layout
	 * handling.
	 */
	public final void onLayoutChanged() {
		if(writeBox != null) {
			session.setComposeState((byte)2);
			writeBox = null;
		}
		session.setUnread(false);
		super.onLayoutChanged();
	}

	public final void onPeerOffline() {
		appendMessage(SYSTEM_SENDER, (new StringBuffer(String.valueOf(session.contact.getDisplayName()))).append(" ").append(Strings.get("is offline.")).toString(), null, null);
        setOffline();
	}

	public final void onPeerOnline() {
		appendMessage(SYSTEM_SENDER, (new StringBuffer(String.valueOf(session.contact.getDisplayName()))).append(" ").append(Strings.get("is online.")).toString(), null, null);
        setOnline();
	}

    /**
     * markDirty and repaint let the subtitle switch to "Offline" at once.
     */
    private void setOffline() {
		online = false;
		markDirty();
		repaintDisplay();
	}

	private void setOnline() {
		online = true;
		markDirty();
        repaintDisplay();
	}

	private static void addMessageItems(ListScreen scr, String name, String msg, int subColor, 
                                        Image smallImage, ListEntry lr) {
        scr.suspendRepaint(false);
		Vector h = ListScreen.splitLinks(msg);
        for (int i = 0; i < h.size(); ) {
            String s = (String)h.elementAt(i);
            ListRow _lr;
            (_lr = new ListRow(scr)).setIntProperty("xMargin", 0);
            _lr.addFlags(0x108);
            if(i == 0) {
                _lr.setRightSideText(TimeFormatter.formatTime(System.currentTimeMillis()));
                _lr.setTitleText(name);
            }
            _lr.setImage(smallImage);
            _lr.setFullText(s);
            _lr.setTextColor(subColor);
            if(TextUtil.startsWithIgnoreCase(s, "http://")) {
                _lr.setUrl(s);
            }
            _lr.setUserData(lr);
            scr.appendItem(_lr);
            i++;
        }

        // keep at most 300 rows
        h = scr.items;
        synchronized(h) {
            // Waits for the list to go idle while holding its lock, before removing rows from the
            // front.
            scr.waitForIdle();
            for(; h.size() > 300;)
                h.removeElementAt(0);
        }

        scr.suspendRepaint(true);
		BaseScreen.repaintDisplay();
	}

	public final void appendMessage(Object o, String s, Image smallImage, ListEntry lr) {
        appendMessage(o, s, 0, smallImage, lr);
	}

	/**
	 * Defaults replace a msgColor of zero or below: 34816 for SYSTEM_SENDER, 3368703 for other
	 * senders, and it stays 0 for own messages. An empty-string sender is compared by reference,
	 * which matches the literal passed by setValue, and shows myName or "Me" if that is empty. A
	 * String sender is shown as its own name, and any other object as ARROW_MARK. A null sender
	 * gets no name and keeps msgColor unchanged.
	 */
	public final void appendMessage(Object sender, String text, int msgColor, Image smallImage, 
                                    ListEntry entry) {
		String name = "";
        int subColor = msgColor;
        if(sender != null) {
            if(sender == SYSTEM_SENDER) {
                if(msgColor < 0 || msgColor == 0) {
                    msgColor = 34816;
                }
                name = "";
                subColor = msgColor;
            } else if(sender == "") {
                if(msgColor < 0 || msgColor == 0) {
                    msgColor = 0;
                }
                name = myName;
                if(TextUtil.isEmpty(name)) {
                    name = Strings.get("Me");
                }
                subColor = msgColor;
            } else {
                if(sender instanceof String) {
                    name = (String)sender;
                    if(msgColor < 0 || msgColor == 0) {
                        msgColor = 3368703;
                    }
                    subColor = msgColor;
                } else {
                    if(msgColor < 0 || msgColor == 0) {
                        msgColor = 3368703;
                    }
                    name = ARROW_MARK;
                    subColor = msgColor;
                }
            }
        }
		addMessageItems(this, name, text, subColor, smallImage, entry);
		// The name and text together are shown as ticker text in the editor if it is open.
		String history = (new StringBuffer(String.valueOf(name))).append(text).toString();
		EditorTextBox txtBox;
		if((txtBox = writeBox) != null) {
			txtBox.setTickerText(history);
		}
		// Neither null-sender nor system notices count as exchanged messages.
		if(sender != null && sender != SYSTEM_SENDER) {
			markMessageSent();
		}
	}

	/**
	 * Refreshes each row's image from the ListEntry stored as its user data. The rows are walked
	 * under the items lock with repaint suspended.
	 */
	public final void clearHandlers() {
		suspendRepaint(false);
		Vector h = items;
		synchronized(h) {
			for(int i = 0; i < items.size(); i++) {
				Widget lr = (Widget)items.elementAt(i);
                Object o = lr.getUserData();
				if(lr instanceof ListRow && lr.getUserData() instanceof ListEntry) {
					((ListRow)lr).setImage(((ListEntry)o).getImage());
				}
			}
		}
		suspendRepaint(true);
	}

	/**
	 * Returns true when the command was handled here and false so that the caller can handle it
	 * otherwise.
	 */
	public final boolean onCustomCommand(Command c) {
		releaseComponent();
		if(c == writeCommand) {
            openWriteBox();
		} else if(c == openUrlCommand) {
			Widget lr;
			if((lr = getSelectedItem()) != null && !TextUtil.isEmpty(lr.getUrl())) {
				super.followLink(lr.getUrl());
			}
		} else if(c == endChatCommand) {
			// The index is read before leaveSession removes the session. The field is then cleared
			// so that later calls see the chat as ended. The screen scrolls to that index if other
			// chats remain, or else goes back.
			int ii;
            ii = ChatScreen.getInstance().indexOfMessage(session);
            leaveSession();
            session = null;
            if (ChatScreen.getInstance().getMessageCount() > 0) {
                ChatScreen.getInstance().scrollTo(ii, this, 1);
            } else {
                super.goBack();
            }
        } else if(c == smileysCommand) {
			Smiley.showSmileyPicker(this);
		} else if(c == phrasesCommand) {
			ChatPhrases.showPicker((ResultCallback)this);
		} else if(c == sendPictureCommand) {
			uploadType = 1;
			startCamera();
		} else if(c == sendFileCommand) {
			uploadType = 2;
			ExportListener files;
			if((files = FileSystemProvider.getProvider(true)) != null) {
				files.selectFile(this, null);
			}
		} else if(c == jumpToBottomCommand) {
			scrollToEnd();
		} else if(c == usersCommand) {
            ChatConversation mpp;
            if((mpp = session) != null && mpp.contact != null) {
                if(mpp.contact.getCommunityId() != null) {
                    ((CommunityInterface)ComponentRegistry.lookup("CommunityInterface")).showProfile(session.contact.getCommunityId());
                } else {
                    ChatScreen.getInstance().showContactInfo(mpp.contact);
                }
            }
        } else if (c instanceof MenuItem && session != null && session.contact != null && 
                   session.contact.hasValue() && ((MenuItem)c).payload instanceof String) {
            String payload = (String)((MenuItem)c).payload;
            if(TextUtil.startsWithIgnoreCase(payload, "mochatroom:SendPicture")) {
                uploadType = 1;
                startCamera();
            }
            ((CommunityInterface)ComponentRegistry.lookup("CommunityInterface")).handleLink(session.contact.getCommunityId(), payload);
        } else if(c == cameraSettingsCommand) {
            CaptureSupport camera;
            if((camera = VideoSnapshot.getCaptureInstance()) != null) {
                camera.selectResolution();
            }
        } else {
            return false;
        }
        return true;
	}

    /**
     * Shows the refusal notice when no capture instance exists or capture fails to start.
     */
    private void startCamera() {
        CaptureSupport camera;
        if((camera = VideoSnapshot.getCaptureInstance()) == null || !camera.startVideoCapture(this)) {
            showWithType(Strings.get("Snapshot not permitted by phone"), 1);
        }
    }

    /**
     * Opens the editor only while current with a live session. It is allowed when the contact has
     * no account or the account status is 2, and it sets compose state 1.
     */
    private void openWriteBox() {
		if(isCurrent() && session != null && session.contact != null) {
            if (session.contact.getAccount() == null || session.contact.getAccount().status == 2) {
                (writeBox = new EditorTextBox((new StringBuffer(String.valueOf(Strings.get("Write to")))).append(" ").append(session.contact.getDisplayName()).toString(), null, 500).showExtraCommands(true)).setCallback(this);
				session.setComposeState((byte)1);
			} else {
                showWithType(Strings.get("You are offline."), 1);
            }
		}
    }

	/**
	 * Rebuilt on every call from the current state. Picture and file commands need device support,
	 * contact.hasValue() false and feature flags 4 or 8. usersCommand is added when there is no
	 * community id, or when the More menu is empty and CommunityInterface is registered.
	 */
	public final void addCommands(Vector v) {
		if (session == null) {
			// the chat was ended
			return;
		}
		if(VideoSnapshot.isSupported() && !session.contact.hasValue() &&
           session.contact.supportsFeature(4)) {
			addCommandSorted(v, sendPictureCommand);
		}
		if(FileSystemProvider.isSupported() && !session.contact.hasValue() && session.contact.supportsFeature(8)) {
			addCommandSorted(v, sendFileCommand);
		}
		Widget lr;
		if((lr = getSelectedItem()) != null && !TextUtil.isEmpty(lr.getUrl())) {
			addCommandSorted(v, openUrlCommand);
		}
		if(!isAtEnd()) {
			addCommandSorted(v, jumpToBottomCommand);
		}
		if(messageSent || session.contact.hasValue()) {
			addCommandSorted(v, endChatCommand);
		}
		addCommandSorted(v, writeCommand);
		if(ImageCache.get(ImageCache.SMILEY_SHEET_ID) != ImageCache.placeholder) {
			addCommandSorted(v, smileysCommand);
		}
		if(ChatPhrases.hasPhrases()) {
			addCommandSorted(v, phrasesCommand);
		}
		if(!session.contact.hasValue()) {
			addCommandSorted(v, separatorCommand);
		}
		if(session.contact.getCommunityId() == null || !moreMenu.hasSubItems() && ComponentRegistry.lookup("CommunityInterface") != null && session.contact.getCommunityId() != null) {
			addCommandSorted(v, usersCommand);
		}
        Vector vv = moreMenu.subItems;
		if(vv != null) {
            synchronized(moreMenu) {
				for(int i = 0; i < vv.size(); i++) {
					addCommandSorted(v, (Command)vv.elementAt(i));
				}
			}
		}
	}

	/**
	 * Pictures over 800000 bytes are not sent; a dialog offers camera settings or cancel instead.
	 */
	public final void onPhotoCaptured(byte[] image, Image smallImage) {
		if(image != null && smallImage != null) {
			if(image.length > 800000) {
                Vector v;
				(v = new Vector()).addElement(cameraSettingsCommand);
				v.addElement(MenuItem.cancelCommand);
				showWithCommands(Strings.get("Picture is too big. Please change camera setting."), null, v, 0);
				return;
			}
			session.sendPicture(image, smallImage);
		}
	}

	/**
	 * Receives the chosen file. For a picture, the bytes must decode to an image and be at most
	 * 800000 bytes. For a file, the bytes are sent as they are with the file name.
	 */
	public final void logFile(String fname, byte[] bytearr) {
		if(uploadType == 1) {
			Image img = ImageLoader.createImage(bytearr);
			if(bytearr != null && img != null) {
				if(bytearr.length > 800000) {
					showWithType(Strings.get("Picture is too big."), 1);
					return;
				}
				session.sendPicture(bytearr, img);
			}
		} else if(uploadType == 2) {
			session.sendFile(bytearr, fname);
		}
	}

    /**
     * DataSink callbacks are not used by this screen: they return null or 0 and do nothing.
     */
    public final byte[] fetchData(int i, int j, Object obj, int[] values) {
        return null;
    }

    public final void onProgress(String s, String s1, int i, long l) {
    }

    public final void onEvent(String s, String s1, byte state) {
    }

    public final byte storeData(String s, String s1, String s2, int i, int j, byte data[], Object obj) {
        return (byte)0;
    }

	/**
	 * Hit-tests the tab strip. The direction is 1 when the tapped index is at or after the current
	 * one, and 2 otherwise.
	 */
	private void switchSessionAt(int x, int y) {
        int i;
		if((i = getSessionIndexAt((Graphics)null, x, y)) >= 0 && ChatScreen.getInstance().getMessageCount() > 1) {
            ChatScreen.getInstance().scrollTo(i, this, ChatScreen.getInstance().
                                              indexOfMessage(session) <= i ? 1 : 2);
        }
	}

	public final void onTap(int x, int y) {
		switchSessionAt(x, y);
		super.onTap(x, y);
	}

	public final void onPointerMovedNoScroll(int x, int y) {
		switchSessionAt(x, y);
		super.onPointerMovedNoScroll(x, y);
	}

    /**
     * Moves y places from the current session's index: at index 2, y of -1 scrolls to 1 with
     * direction 2. It returns false with a single chat, so the key falls through to the base
     * handler.
     */
    private boolean getItemY(int y) {
        if(ChatScreen.getInstance().getMessageCount() > 1) {
            ChatScreen.getInstance().scrollTo(ChatScreen.getInstance().indexOfMessage(session) + y, this, y >= 0 ? 1 : 2);
            return true;
        } else {
            return false;
        }
    }

	// FIRE opens the editor, LEFT and RIGHT switch to the neighbouring session
	public final boolean handleKeyCode(int key) {
        int act;
        if((act = getKeyAction(key)) == 8) {
            openWriteBox();
            return true;
        }
		if(act == 2) {
			if(getItemY(-1)) {
                return true;
            }
		} else if(act == 5) {
			if(getItemY(1)) {
                return true;
            }
		}
        return super.handleKeyCode(key);
	}

	/**
	 * Callback for both the editor and the pickers. It ends the compose state, ignores empty text,
	 * shows the text as an own message and then sends it.
	 */
	public final void setValue(String s, Object obj) {
		if(writeBox != null) {
			writeBox = null;
			session.setComposeState((byte)2);
		}
		if(TextUtil.isEmpty(s)) {
            return;
        }
        markMessageSent();
		appendMessage("", s, session.getAvatar(), session.getEntry());
		session.sendText(s);
	}

	/**
	 * Only the first result is used, and its smiley code is sent as a message.
	 */
	public final void onResults(Vector v) {
		if(v.isEmpty()) {
            return;
        }
        setValue(((Smiley)v.elementAt(0)).code, null);
	}

	public final boolean canSkip() {
		return true;
	}

	/**
	 * Draws the tab strip when more than one chat exists. While the notice is active, the typing
	 * bar is tiled across the width just above the softkey bar and tab area. The first repaint
	 * after it expires resets lastTypingTime to 0.
	 */
	public final void paintContent(Graphics g) {
		super.paintContent(g);
        if (isCurrent()) {
            getSessionIndexAt(g, -1, -1);
            if(isTyping()) {
                int y = (screenHeight - getExtraHeight()) - display.getSoftkeyBarHeight() - ImageCache.typingBar.getHeight() + 1;
                for (int x = 0; x < screenWidth; x++) {
                    g.drawImage(ImageCache.typingBar, x, y, 0);
                }
                g.setColor(0xffffff);
                g.setFont(ImageCache.smallFont);
                g.drawString(typingText, 0, y, 0);
            } else if(lastTypingTime > 0) {
                setTypingState(false);
            }
        }
    }

	/**
	 * True within typingTimeoutMs of lastTypingTime; with lastTypingTime 0 it is false, because
	 * the current time is far past the timeout.
	 */
	private boolean isTyping() {
        if ((System.currentTimeMillis() - lastTypingTime) < typingTimeoutMs) {
            return true;
        } else {
            return false;
        }
	}

	/**
	 * True records the current time and schedules a repaint 100 ms after expiry, so paintContent
	 * sees the notice expired and clears it. With the default 5000, that repaint comes at 5100 ms.
	 */
	public final void setTypingState(boolean flag) {
        long ms = flag ? System.currentTimeMillis() : 0L;
        if(flag) {
            // repaint when the notice runs out, so that it goes away
            MORANGE.instance.timer.schedule(new TimerTask() {
                public final void run() {
                    repaintDisplay();
                }
            }, typingTimeoutMs + 100);
        }
        lastTypingTime = ms;
        repaintDisplay();
	}

	/**
	 * Clears any pending typing notice when the screen is entered.
	 */
	public final void onEnter() {
		if(isTyping()) {
			setTypingState(false);
		}
	}

	/**
	 * Height of the tab strip: the first conversation's default image height when more than one
	 * conversation exists, else 0.
	 */
	public final int getExtraHeight() {
        int extraHeight = 0;
        Vector v = ChatScreen.getInstance().messageList;
		synchronized(v) {
			if(v.size() > 1) {
				Image icon = ((ChatConversation)v.firstElement()).getDefaultImage();
				extraHeight = icon.getHeight();
			}
		}
		return extraHeight;
	}

	/**
	 * Returns -1 after End chat or with a single chat. Otherwise paintTabs draws the tabs when g
	 * is given and returns the index hit at x, y.
	 */
	private int getSessionIndexAt(Graphics g, int x, int y) {
		if(session == null) {
            return -1;
        }
        ChatScreen scr;
        int n;
        if((n = (scr = ChatScreen.getInstance()).getMessageCount()) <= 1) {
			return -1;
		}
		int idx = scr.indexOfMessage(session);
		return ListScreen.paintTabs(scr.messageList, idx, g, x, y);
	}
}
