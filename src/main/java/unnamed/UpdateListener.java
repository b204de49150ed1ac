package unnamed;

/**
 * Implemented by classes that need to monitor updates to some other component.
 */
public interface UpdateListener
{
	/**
	 * Called when the other component is updated.
	 */
	public abstract void notifyUpdate();
}
