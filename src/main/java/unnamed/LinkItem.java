/*
 * Holds a link's text, URL, label, index and ScriptRunner target as public fields set by the
 * constructor.
 */
package unnamed;

public final class LinkItem
{
  public String text;
  public String url;
  public ScriptRunner target;
  public String label;
  public int index;
  
  public LinkItem(String text, String url, String label, ScriptRunner target, int index)
  {
    this.text = text;
    this.url = url;
    this.label = label;
    this.index = index;
    this.target = target;
  }
}
