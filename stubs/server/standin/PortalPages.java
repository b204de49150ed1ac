/*
 * Stand-in server: its own portal pages, the page source of "mohomepage:": the home portal
 * (HOME_URL, mohomepage:ShowHome) and the apps and settings pages (moapp:mohomepage:ShowApps / ShowSettings),
 * made for the session's user.
 */
package standin;

import java.util.Map;

public class PortalPages implements Pages {
    /** The home portal's entries: title, link. Links the client handles itself or pages of other sources. */
    static final String[][] MODULES = {
        {"Web", "moweb:ShowStart"},
        {"Chat accounts", "moapp:moim:ShowAccounts"},
        {"Chat rooms", "moapp:mochatroom:ShowRooms"},
        {"Friends", "moapp:mochat:ShowFriends"},
        {"Email", "moemail:ShowEmailList"},
        {"Contacts", "moapp:mocontacts:ShowContacts"},
        {"Files", "mospace:ShowSpaces"},
        {"Settings", "moapp:mohomepage:ShowSettings"},
    };
    /** The general settings: rows whose "$:" value the client shows, toggles or chooses itself (MORANGE.accepts). */
    static final String[][] GENERAL = {
        {"Auto login for me", "AUTO_LOGIN"}, {"Connection type", "CONNECTION"}, {"Sound volume", "VOLUME"},
        {"Clock", "CLOCK"}, {"Font size", "FONT_SIZE"}, {"Image quality", "IMAGE_QUALITY"},
        {"Alert - Audio", "AUDIO_ALERT"}, {"Alert - Vibration", "VIBRATION"}, {"Alert - Flash backlight", "FLASH_BACKLIGHT"},
        {"Alert - Activate app.", "BRING_TO_FOREGROUND"}, {"Alert - Popup", "POPUP_ALERT"}, {"Camera", "CAMERA_RESOLUTION"},
    };
    /** The tag of the home page's event anchor row: server events (tags below it) are inserted before it. */
    public static final int EVENTS_TAG = 1000000;
    private final Server server;

    PortalPages(Server server) {
        this.server = server;
    }

    public String page(Session s, String url, Map<String, String> params) {
        StringBuilder h = new StringBuilder();
        if (url.startsWith("mohomepage:ShowHome")) {
            h.append("<title>Home</title><h1>Welcome, ").append(s.user).append("</h1>");
            for (String[] m : MODULES) {
                h.append("<a href=\"").append(m[1]).append("\">").append(m[0]).append("</a><br/>");
            }
            for (Map.Entry<Integer, String[]> e : server.events(s.user).entrySet()) { // the rows Server.addEvent pushed
                h.append("<row index=\"").append(e.getKey()).append("\" tag=\"1\" title=\"").append(HttpSite.escape(e.getValue()[0]))
                        .append("\">").append(HttpSite.escape(e.getValue()[1])).append("</row>");
            }
            h.append("<row tag=\"").append(EVENTS_TAG).append("\" title=\"Events\">No more events</row>");
        } else if (url.startsWith("mohomepage:ShowApps")) {
            h.append("<title>Apps</title>");
            for (String[] m : MODULES) {
                h.append("<a href=\"").append(m[1]).append("\">").append(m[0]).append("</a><br/>");
            }
        } else if (url.startsWith("mohomepage:ShowSettings")) {
            h.append("<title>Settings</title><a href=\"mohomepage:ShowSettings?module=all\">All settings</a><br/>");
            for (String module : new String[] {"web", "chat", "email", "files"}) {
                h.append("<a href=\"mohomepage:ShowSettings?module=").append(module).append("\">").append(module).append("</a><br/>");
            }
            for (String[] g : GENERAL) {
                h.append("<row title=\"").append(g[0]).append("\" href=\"$:").append(g[1]).append("\" value=\"$:").append(g[1]).append("\"></row>");
            }
        } else {
            return null;
        }
        return "<html><body>" + h + "</body></html>";
    }
}
