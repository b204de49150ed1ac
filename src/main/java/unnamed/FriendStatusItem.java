/*
 * Alert entry announcing that a chat contact is online. It builds its localized label once at
 * construction, shows the online icon, and when activated opens that contact's session through
 * CommunityManager.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FriendStatusItem implements AlertSource
{
    private ChatSession friend;
    private String statusText;

    public FriendStatusItem(ChatSession friend)
    {
        this.friend = friend;
        statusText = (new StringBuffer()).append(friend.getName()).append(" ").append(Strings.get("is online.")).toString();
    }

    public final void activate()
    {
        CommunityManager.getInstance().openSession(friend, true, false);
    }

    public final String getLabel()
    {
        return statusText;
    }

    public final Image getImage()
    {
        return ImageCache.get(ImageCache.onlineIcon);
    }
}
