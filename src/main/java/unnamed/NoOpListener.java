/*
 * Implements ContentListener with empty callbacks that ignore page loads and resets.
 */
package unnamed;

public final class NoOpListener implements ContentListener
{
  public final void onPageLoaded(BrowserPage page, byte[] message)
  {
  }

  public final void onReset()
  {
  }
}
