package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatNetwork {
    private static Vector networks = new Vector();
    public byte type;
    public String name = "";
    public Image icon = ImageCache.placeholder;
    public Image smallIcon = ImageCache.placeholder;

    private ChatNetwork( byte protocolType ) {
        this.type = protocolType;
    }
    
    private ChatNetwork( byte protocolType, String name, Image picture ) {
        this.type = protocolType;
        this.name = TextUtil.nullToEmpty(name);
        setIcon(picture);
    }

    private void setIcon( Image picture ) {
        if ( picture != null && picture != ImageCache.placeholder ) {
            this.icon = picture;
            this.smallIcon = ImageCache.createSmallIcon(picture);
        }
    }

	public final boolean equals( Object other ) {
		if ( other == this ) {
			return true;
		} else if ( !(other instanceof ChatNetwork) ) {
			return false;
		} else if ( this.type == ((ChatNetwork)other).type ) {
			return true;
		} else {
			return false;
		}
	}
	
	public final int hashCode(){
		return super.hashCode();
	}

    private static ChatNetwork findByType( byte protocolType ) {
        synchronized(networks) {
            for ( int i = 0; i < networks.size(); i++ ) {
                ChatNetwork account;
                if ( (account = (ChatNetwork)networks.elementAt(i)).type == protocolType ) {
                    return account;
                }
            }
            return null;
        }
    }

    public static ChatNetwork getByType( byte protocolType ) {
        ChatNetwork account;
        if ( (account = findByType(protocolType)) != null ) {
            return account;
        }
        account = new ChatNetwork(protocolType);
        networks.addElement(account);
        byte[] record;
        if ((record = RecordStoreWrapper.readFirstRecord("ACT" + protocolType)) == null) {
            Vector fetchData;
            (fetchData = new Vector()).addElement(new Byte(protocolType));
            ChatAccounts.getInstance().sendRequest((byte)18, fetchData, null, 0, null);
        }
        else {
            int readShortAt;
            account.name = TextUtil.decodeUtf8Range(record, 2, readShortAt = StreamUtil.readShortAt(record, 0));
            // the icon follows the name with its 4-byte length (see saveNetwork)
            account.setIcon(ImageLoader.createImage(record, 2 + readShortAt + 4, record.length - 2 - readShortAt - 4));
        }
        return account;
    }
    
    public static void saveNetwork( Vector packet ) {
        byte byteValue = ((Byte)packet.elementAt(0)).byteValue();
        String name = (String)packet.elementAt(1);
        byte[] imageData;
        Image image = ImageLoader.createImage(imageData = (byte[])packet.elementAt(2));
        ChatNetwork account;
        if ((account = findByType(byteValue)) == null) {
            account = new ChatNetwork(byteValue, name, image);
            networks.addElement(account);
        }
        else {
            account.name = name;
            account.setIcon(image);
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            StreamUtil.writeShortLengthBytes(byteArrayOutputStream, TextUtil.toUtf8Bytes(account.name));
            StreamUtil.writeBytes(byteArrayOutputStream, imageData);
            RecordStoreWrapper.writeSingle("ACT" + account.type, StreamUtil.toByteArrayAndClose(byteArrayOutputStream));
        }
        catch (Exception ex) {
            MORANGE.logMessage("OGPI: " + ex);
        }
    }

    public static void loadDefaults() {
        try {
            networks.addElement(new ChatNetwork((byte)1, Strings.get("MSN"), Image.createImage("/chat/msn.png")));
            networks.addElement(new ChatNetwork((byte)2, Strings.get("Google Talk"), Image.createImage("/chat/google.png")));
            networks.addElement(new ChatNetwork((byte)3, Strings.get("Yahoo Messenger"), Image.createImage("/chat/yahoo.png")));
            networks.addElement(new ChatNetwork((byte)4, Strings.get("ICQ"), Image.createImage("/chat/icq.png")));
            networks.addElement(new ChatNetwork((byte)5, Strings.get("AOL Messenger"), Image.createImage("/chat/aim.png")));
            networks.addElement(new ChatNetwork((byte)10, Strings.get("Facebook IM"), Image.createImage("/chat/fb.png")));
        }
        catch (Exception e) {
            MORANGE.logMessage("IBIAT: " + e);
        }
    }
}
