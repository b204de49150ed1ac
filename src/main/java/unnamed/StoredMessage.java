/*
 * Reads one stored record from a stream: a name, avatar bytes, nickname and status, each
 * length-prefixed, then an optional read flag and group name.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StoredMessage {
	public String name;
	public byte[] avatar;
	public String nickname;
	public String statusMessage;
	public boolean isRead;
	public String groupName;
	public long timestamp;
	public String displayTime;

	public StoredMessage(InputStream in) throws IOException {
		name = TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(in));
		avatar = StreamUtil.readIntLengthBytes(in);
		nickname = TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(in));
		statusMessage = TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(in));

		// The stream may end after the status, so available() decides whether the optional fields
		// are read; when they are absent, isRead stays false and groupName stays null.
		if (in.available() > 0) {
			isRead = (in.read() == 1);
		}

		if (in.available() > 0) {
			groupName = TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(in));
		}

		// There is no timestamp info.
		timestamp = System.currentTimeMillis();
		// The record carries no time, so the moment of reading is used as the timestamp and its
		// display label is built from it.
		displayTime = TimeFormatter.isSameDay(System.currentTimeMillis(), timestamp)
			? TimeFormatter.formatTime(timestamp)
			: TimeFormatter.formatDateTimeShort(timestamp);
	}
}
