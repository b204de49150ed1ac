/*
 * Declares what a chat screen offers for per-session entries: creating and finding items, setting
 * labels, text, status, members, URLs, flags, codes, icons and avatars, and showing or hiding
 * entries. Sessions are passed as untyped Object handles. ChatRoom.getImage passes its iconKey to
 * getAvatar to fetch a room picture.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface ChatUi extends Drawable {

    Object createItem(String name, String id, boolean highlight, Object chatSession);

    void setLabel(Object session, String id, String name);

    void setText(Object session, String text);

    void setAvatar(Object sess, Image image, byte[] data, boolean group);

    Image getAvatar(Object session);

    void setFlag(Object session, boolean flag);

    void show(Object sess);

    void hide(Object sess);

    Object findItem(String id, Object group);

    void setStatus(Object session, String status, int icon);

    void setMembers(Object session, Vector members);

    void setUrl(Object session, String url);

    void setEnabled(Object session, boolean enabled);

    void setImage(Object sessUiObj, Image image);

    void setIcon(Object session, Image image);

    void setCode(Object session, byte code);
}
