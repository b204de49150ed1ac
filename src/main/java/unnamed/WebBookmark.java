/*
 * A bookmark record holding a title, an address, raw icon bytes with their decoded image, a
 * timestamp, a flag and a description. readBytes serializes these fields in a fixed order, and
 * write reads them back in the same order. getIndex returns the record's id, while getDataId uses
 * the override when one is set. The getters supply the title, address and icon for display, and
 * isSameAs matches bookmarks by title.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public class WebBookmark extends PropertyHolder
implements ByteBuffer {
	public int id;
	public String title;
	public String address;
	private int overrideId;
	public boolean flagged;
	public byte[] iconData;
	public String description;
	public long timestamp;
	public Image icon;

	public static String storeName() {
		return "WebBookmarks";
	}

	// The list that shows the record sets itself as its screen (setScreen)
	public WebBookmark(int n) {
		super(null);
		overrideId = -1;
		id = -1;
		id = n;
	}

	public WebBookmark(String s, String s2, byte[] bs, Image image, long l, boolean bl) {
		this(s, s2, bs, image, l, bl, null);
	}

	/**
	 * Null strings become empty so that readBytes can pass them to writeUTF.
	 */
	public WebBookmark(String s, String s2, byte[] bs, Image image, long l, boolean bl, String s3) {
		super(null);
		overrideId = -1;
		id = -1;
		// callers pass the address first, then the title
		title = TextUtil.nullToEmpty(s2);
		timestamp = l;
		iconData = bs;
		icon = image;
		address = TextUtil.nullToEmpty(s);
		flagged = bl;
		description = TextUtil.nullToEmpty(s3);
	}

	public final void copyFrom(WebBookmark webBookmark) {
		title = webBookmark.title;
		address = TextUtil.nullToEmpty(webBookmark.address);
		iconData = webBookmark.iconData;
		timestamp = webBookmark.timestamp;
		flagged = webBookmark.flagged;
		icon = webBookmark.icon;
		description = webBookmark.description;
	}

	public final void clearIconData() {
		iconData = null;
	}

	public final void setIndex(int n) {
		id = n;
	}

	public final int getIndex() {
		return id;
	}

	public final void setDataId(int n) {
		overrideId = n;
	}

	/**
	 * The override set by setDataId takes precedence. -1 means no override is set.
	 */
	public final int getDataId() {
		if (overrideId == -1) {
			return id;
		}
		return overrideId;
	}

	/**
	 * Fields are read in the order readBytes writes them, and each one only while bytes remain, so
	 * a shorter record leaves the later fields at their current values. On an error the message is
	 * logged and the fields read so far are kept.
	 */
	public void write(byte[] bs) {
		if (bs == null) {
			return;
		}
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bs));
		try {
			if (dataInputStream.available() > 0) {
				title = dataInputStream.readUTF();
			}
			if (dataInputStream.available() > 0) {
				address = dataInputStream.readUTF();
			}
			if (dataInputStream.available() > 0) {
				iconData = StreamUtil.readShortLengthBytes(dataInputStream);
				if (iconData != null && iconData.length > 0) {
					icon = ImageLoader.createImage(iconData, 0, iconData.length);
				}
				// When the loader yields the shared placeholder image, the default icon is used
				// instead.
				if (icon == ImageCache.placeholder) {
					icon = ImageCache.get(ImageCache.defaultIconId);
				}
			}
			if (dataInputStream.available() > 0) {
				timestamp = dataInputStream.readLong();
			}
			if (dataInputStream.available() > 0) {
				flagged = dataInputStream.readBoolean();
			}
			if (dataInputStream.available() > 0) {
				description = dataInputStream.readUTF();
			}
		} catch (Exception ex) {
			MORANGE.logMessage(new StringBuffer().append("WebBookmark.setHeaderBytes: ").append(ex).toString());
		}
	}

	/**
	 * On an error the message is logged and whatever was already written is returned.
	 */
	public final byte[] readBytes() {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeUTF(title);
			dataOutputStream.writeUTF(address);
			StreamUtil.writeShortLengthBytes(dataOutputStream, iconData);
			dataOutputStream.writeLong(timestamp);
			dataOutputStream.writeBoolean(flagged);
			dataOutputStream.writeUTF(description);
			dataOutputStream.flush();
			dataOutputStream.close();
		} catch (Exception ex) {
			MORANGE.logMessage(new StringBuffer().append("WebBookmark.getHeaderBytes: ").append(ex).toString());
		}
		return byteArrayOutputStream.toByteArray();
	}

	@Override
	public final void fill(byte[] bs) {
	}

	@Override
	public final byte[] toArray() {
		return ByteBuffer.emptyBuffer;
	}

	/**
	 * The timestamp divided by 1000 and cast to int: 123456 gives 123.
	 */
	public final int getKind() {
		return (int) (timestamp / 1000L);
	}

	public final Image getIcon() {
		if (icon == null) {
			return ImageCache.get(ImageCache.defaultIconId);
		}
		return icon;
	}

	// the row shows the title, then the address
	public final String getText(int col) {
		if (col == 0) {
			return TextUtil.orDefault(title, address);
		}
		return col == 1 ? TextUtil.nullToEmpty(address) : "";
	}

	public final String getAddress() {
		return address;
	}

	public final String getSubtitle() {
		return "";
	}

	public final byte getTypeCode() {
		return 1;
	}

	/**
	 * Only titles are compared, and both must be non-empty to match, so addresses do not matter.
	 */
	public final boolean isSameAs(PropertyHolder entity) {
		if (!(entity instanceof WebBookmark)) {
			return false;
		}
		WebBookmark webBookmark = (WebBookmark) entity;
		return TextUtil.equalsNonEmpty(title, webBookmark.title);
	}
}
