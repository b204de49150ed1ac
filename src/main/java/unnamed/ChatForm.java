package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatForm extends ListScreen implements ValueSink, ResultCallback, MediaListener, DataSink {

	public static final Object SYSTEM_SENDER = new Object();

	public static final String ARROW_MARK = Widget.rtl ? " < " : " > ";

	private static Command writeCommand = new Command(Strings.get("Write"), 1,  0);

    private static Command openUrlCommand = new Command(Strings.get("Open URL"), 1,  0);

    private static Command sendPictureCommand = new Command(Strings.get("Send a picture"), 1,  1);

    private static Command sendFileCommand = new Command(Strings.get("Send a file"), 1,  2);

    private static Command smileysCommand = new Command(Strings.get("Smileys"), 1,  3);

    private static Command phrasesCommand = new Command(Strings.get("Common phrases"), 1,  4);

    private static Command jumpToBottomCommand = new Command(Strings.get("Jump to bottom"), 1,  5);

    private static Command endChatCommand = new Command(Strings.get("End chat"), 1,  backCommand.getPriority() - 1);

    private static Command separatorCommand = new Command("-", 1,  endChatCommand.getPriority() - 1);

    private static Command usersCommand = new Command(Strings.get("User(s)"), 1,  7);

    private MenuItem moreMenu = new MenuItem(0, Strings.get("More"), 1,  60, null);

    private ChatMessage session;

	public boolean online = true;

	private boolean messageSent = false;

    private static Command cameraSettingsCommand = new MenuItem(0, Strings.get("Camera settings"), 1,  0, null);

    public String myName;

	public boolean closeRequested = false;

	private String typingText = null;

	private byte uploadType = 0;

	private EditorTextBox writeBox;

	// how long the typing notice stays visible, in milliseconds
	private static final int typingTimeoutMs = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("TypingTimeout", "5000"));

    private long lastTypingTime = 0;

	public ChatForm(ChatMessage m) {
		super(m.contact.getTitle(), m.getSubtitle(), true);
		typingText = TextUtil.replaceAll(Strings.get("%NAME% is typing..."), "%NAME%", m.contact.getTitle());
		session = m;
        initPresence();
	}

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

    private void initPresence() {
        if(ChatScreen.getInstance().lookupContact((PropertyHolder)session.contact) == null && 
           !session.contact.isReachable()) {
            setOffline();
            return;
        } else {
            setOnline();
            return;
        }
    }

	private void leaveSession() {
		ChatScreen.getInstance().removeMessage(session);
		session.close();
	}

	public final void goBack() {
		if(!isActive()) {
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

	public final void onLayoutChanged() {
		if(writeBox != null) {
			session.setComposeState((byte)2);
			writeBox = null;
		}
		session.setFocused(false);
		super.onLayoutChanged();
	}

	public final void lockUpdate() {
		appendMessage(SYSTEM_SENDER, (new StringBuffer(String.valueOf(session.contact.getTitle()))).append(" ").append(Strings.get("is offline.")).toString(), null, null);
        setOffline();
	}

	public final void onPeerOnline() {
		appendMessage(SYSTEM_SENDER, (new StringBuffer(String.valueOf(session.contact.getTitle()))).append(" ").append(Strings.get("is online.")).toString(), null, null);
        setOnline();
	}

    private void setOffline() {
		online = false;
		findCommand(getHeading(), session.getSubtitle());
		requestRepaint();
	}

	private void setOnline() {
		online = true;
		findCommand(getHeading(), session.getSubtitle());
        requestRepaint();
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
                _lr.setTitle2(name);
            }
            _lr.setImage(smallImage);
            _lr.setFullText(s);
            _lr.setTextColor(subColor);
            if(TextUtil.startsWithIgnoreCase(s, "http://")) {
                _lr.setUrl(s);
            }
            _lr.setEntry(lr);
            scr.appendItem(_lr);
            i++;
        }

        // keep at most 300 rows
        h = scr.items;
        synchronized(h) {
            scr.waitForIdle();
            for(; h.size() > 300;)
                h.removeElementAt(0);
        }

        scr.suspendRepaint(true);
		ListScreen.requestRepaint();
	}

	public final void appendMessage(Object o, String s, Image smallImage, ListEntry lr) {
        appendMessage(o, s, 0, smallImage, lr);
	}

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
		String history = (new StringBuffer(String.valueOf(name))).append(text).toString();
		EditorTextBox txtBox;
		if((txtBox = writeBox) != null) {
			txtBox.setTickerText(history);
		}
		if(sender != null && sender != SYSTEM_SENDER) {
			markMessageSent();
		}
	}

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

	public final boolean onCustomCommand(Command c) {
		dismissMenu();
		if(c == writeCommand) {
            openWriteBox();
		} else if(c == openUrlCommand) {
			Widget lr;
			if((lr = getSelectedItem()) != null && !TextUtil.isEmpty(lr.getUrl())) {
				super.openUrl2(lr.getUrl());
			}
		} else if(c == endChatCommand) {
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
			CameraCapture.start(this);
		} else if(c == sendFileCommand) {
			uploadType = 2;
			FileSystemProvider.getInstance().openFileBrowser(this, null);
		} else if(c == jumpToBottomCommand) {
			scrollToBottom();
		} else if(c == usersCommand) {
            ChatMessage mpp;
            if((mpp = session) != null && mpp.contact != null) {
                if(mpp.contact.getCommunityId() != null) {
                    ((CommunityInterface)ComponentRegistry.get("CommunityInterface")).showMembers(session.contact.getCommunityId());
                } else {
                    ChatScreen.getInstance().showContactInfo(mpp.contact);
                }
            }
        } else if (c instanceof MenuItem && session != null && session.contact != null && 
                   session.contact.hasValue() && ((MenuItem)c).payload instanceof String) {
            String payload = (String)((MenuItem)c).payload;
            if(TextUtil.startsWithIgnoreCase(payload, "mochatroom:SendPicture")) {
                uploadType = 1;
                CameraCapture.start(this);
            }
            ((CommunityInterface)ComponentRegistry.get("CommunityInterface")).handleAction(session.contact.getCommunityId(), payload);
        } else {
            return false;
        }
        return true;
	}

    private void openWriteBox() {
		if(isCurrent()) {
            if (session == null || session.contact == null || 
                session.contact.getAccount() == null || session.contact.getAccount().isConnected()) {
                (writeBox = new EditorTextBox((new StringBuffer(String.valueOf(Strings.get("Write to")))).append(" ").append(session.contact.getTitle()).toString(), null, 500).showExtraCommands(true)).setCallback(this);
				session.setComposeState((byte)1);
			} else {
                showAlert(Strings.get("You are offline."), 1);
            }
		}
    }

	public final void addCommands(Vector v) {
		if(CameraCapture.isAvailable() && !session.contact.hasValue() &&
           session.contact.supportsFeature(4)) {
			addCommand(v, sendPictureCommand);
		}
		if(FileSystemProvider.isAvailable() && !session.contact.hasValue() && session.contact.supportsFeature(8)) {
			addCommand(v, sendFileCommand);
		}
		addCommand(v, optionsCommand);
		Widget lr;
		if((lr = getSelectedItem()) != null && !TextUtil.isEmpty(lr.getUrl())) {
			addCommand(v, openUrlCommand);
		}
		if(!isAtBottom()) {
			addCommand(v, jumpToBottomCommand);
		}
		if(messageSent || session.contact.hasValue()) {
			addCommand(v, endChatCommand);
		}
		addCommand(v, writeCommand);
		if(Resources.load(Resources.SMILEYS) != Resources.EMPTY) {
			addCommand(v, smileysCommand);
		}
		if(ChatPhrases.hasPhrases()) {
			addCommand(v, phrasesCommand);
		}
		if(!session.contact.hasValue()) {
			addCommand(v, separatorCommand);
		}
		if(session.contact.getCommunityId() == null || !moreMenu.hasSubItems() && ComponentRegistry.get("CommunityInterface") != null && session.contact.getCommunityId() != null) {
			addCommand(v, usersCommand);
		}
        Vector vv = moreMenu.subItems;
		if(vv != null) {
            synchronized(moreMenu) {
				for(int i = 0; i < vv.size(); i++) {
					addCommand(v, (Command)vv.elementAt(i));
				}
			}
		}
	}

	public final void sendImage(byte[] image, Image smallImage) {
		if(image != null && smallImage != null) {
			if(image.length > 800000) {
                Vector v;
				(v = new Vector()).addElement(cameraSettingsCommand);
				v.addElement(MenuItem.cancelCommand);
				showAlertWithCommands(Strings.get("Picture is too big. Please change camera setting."), null, v, 0);
				return;
			}
			// the file name built here is not used
			new StringBuffer().append(StreamUtil.makeBaseName()).append(".").append(ImageEncoder.getExtension()).toString();
			session.sendPicture(image, smallImage);
		}
	}

	public final void onUploadData(String fname, byte[] bytearr) {
		if(uploadType == 1) {
			Image img = ImageLoader.createImage(bytearr);
			if(bytearr != null && img != null) {
				if(bytearr.length > 800000) {
					showAlert(Strings.get("Picture is too big."), 1);
					return;
				}
				session.sendPicture(bytearr, img);
			}
		} else if(uploadType == 2) {
			session.sendFile(bytearr, fname);
		}
	}

    public final byte[] getBytesForRequest(int i, int j, Object obj, int[] values) {
        return null;
    }

    public final void onTransferEvent(String s, String s1, int i, long l) {
    }

    public final void onStatusChange(String s, String s1, byte state) {
    }

    public final byte onRequestResult(String s, String s1, String s2, int i, int j, byte data[], Object obj) {
        return (byte)0;
    }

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
        if((act = toGameAction(key)) == 8) {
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

	public final void onResults(Vector v) {
		if(v.isEmpty()) {
            return;
        }
        setValue(((Smiley)v.elementAt(0)).code, null);
	}

	public final boolean canSkip() {
		return true;
	}

	public final void paintContent(Graphics g) {
		super.paintContent(g);
        if (isActive()) {
            getSessionIndexAt(g, -1, -1);
            if(isTyping()) {
                int y = (height - getExtraHeight()) - BottomBar.getHeight() - Resources.typingBar.getHeight() + 1;
                for (int x = 0; x < width; x++) {
                    g.drawImage(Resources.typingBar, x, y, 0);
                }
                g.setColor(0xffffff);
                g.setFont(Resources.smallFont);
                g.drawString(typingText, 0, y, 0);
            } else if(lastTypingTime > 0) {
                setTypingState(false);
            }
        }
    }

	private boolean isTyping() {
        if ((System.currentTimeMillis() - lastTypingTime) < typingTimeoutMs) {
            return true;
        } else {
            return false;
        }
	}

	public final void setTypingState(boolean flag) {
        long ms = flag ? System.currentTimeMillis() : 0L;
        if(!isTyping()) {
            animator.setActive(flag);
        }
        lastTypingTime = ms;
	}

	public final void onEnter() {
		if(isTyping()) {
			setTypingState(false);
		}
	}

	public final int getExtraHeight() {
        int extraHeight = 0;
        Vector v = ChatScreen.getInstance().messageList;
		synchronized(v) {
			if(v.size() > 1) {
				Image icon = ((ChatMessage)v.firstElement()).getTabImage();
				extraHeight = icon.getHeight();
			}
		}
		return extraHeight;
	}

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
