/*
 * Stand-in server: a source of the stand-in's own pages for the pseudo-URLs the client asks the web
 * service for (mohomepage:, moweb:, moapp:, moim:, mochat:, moemail:, ...). A source answers in plain
 * HTML, which the web service turns into the client's page document like any local page. The subset:
 * title, h1-h3, p, br, hr, b, a href, img src, form action/method, input type=text|password|hidden|
 * checkbox|submit with name/value, select name + option value, textarea name; id= (or <a name=>) keys the next
 * item (#anchors, scripts). Beyond HTML (PageDocument): <row tag= title= href=>text</row> a list row,
 * <frameset><frame src= title=></frameset> frames, <script src=x.mas> a page script, <meta name=push content=port>.
 * Posted bodies reach the source of the action URL as params "mobinary" (bytes as ISO-8859-1) and "mobinary.type".
 */
package standin;

import java.util.Map;

public interface Pages {
    /** The page for url (params: its query decoded, plus posted form fields), or null if not this source's; "" = unchanged (the client keeps what it shows). */
    String page(Session session, String url, Map<String, String> params) throws java.io.IOException;

    /** A file URL's content (request 10, images, downloads): {mime, byte[]}, or null if not this source's. */
    default Object[] resource(Session session, String url) throws java.io.IOException {
        return null;
    }
}
