/*
 * Callback for a connect notification and a boolean confirmation request.
 */
package unnamed;

public abstract interface ConnectListener
{
  public abstract void onConnect(String first, String second, int value, boolean flag);
  
  public abstract boolean confirm(boolean flag);
}
