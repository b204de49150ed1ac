package unnamed;

import java.util.Hashtable;

public final class HttpRequest
{
	
	public boolean enabled;
	public String title;
	public String label;
	public Hashtable props;
	public Object payload;
	public Hashtable extras;
	public PageController owner;
	public String name;
	public BrowserPage data;
	
	public HttpRequest(final boolean enabled, final PageController owner,
						final String name, final BrowserPage data,
						final String title, final String label,
						final Hashtable props, final Object payload,
						final Hashtable extras)
	{
		this.enabled = false;
		this.enabled = enabled;
		this.title = title;
		this.label = label;
		this.props = props;
		this.payload = payload;
		this.extras = extras;
		this.owner = owner;
		this.name = name;
		this.data = data;
	}
	
}
