/*
 * Callback that receives a ValueSerializer when an item is reported.
 */
package unnamed;

public abstract interface ItemListener
{
  public abstract void onItem(ValueSerializer serializer);
}
