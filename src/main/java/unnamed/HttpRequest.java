/*
 * Holds one HTTP request as public mutable fields: URL, method, header and extra tables, body
 * object, and the owning page controller, name and page it belongs to. The constructor only
 * assigns its arguments to these fields.
 */
package unnamed;

import java.util.Hashtable;

public final class HttpRequest
{
	
	public boolean enabled;
	public String url;
	public String method;
	public Hashtable headers;
	public Object body;
	public Hashtable extras;
	public PageController owner;
	public String name;
	public BrowserPage data;
	
	public HttpRequest(final boolean enabled, final PageController owner,
						final String name, final BrowserPage data,
						final String url, final String method,
						final Hashtable headers, final Object body,
						final Hashtable extras)
	{
		this.enabled = false;
		this.enabled = enabled;
		this.url = url;
		this.method = method;
		this.headers = headers;
		this.body = body;
		this.extras = extras;
		this.owner = owner;
		this.name = name;
		this.data = data;
	}
	
}
