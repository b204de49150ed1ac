/*
 * Callback that receives a result object along with its EventDispatcher.
 */
package unnamed;

public abstract interface ResultListener
{
  public abstract void onResult(EventDispatcher dispatcher, Object result);
}
