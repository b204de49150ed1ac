/*
 * Lazily creates one shared BBManager by reflection and caches it; if creation fails, returns null
 * and retries on the next call.
 */
package unnamed;

public final class BBManagerLocator
{

	private static BBManager manager;

	public static synchronized BBManager getManager()
	{
		if (manager == null)
		{
			try
			{
				// Throws if UiApplication is absent, so no manager is created.
				Class.forName("net.rim.device.api.ui.UiApplication");
				manager = (BBManager) Class.forName("morange.smartui.bb.BBMgrImpl").newInstance();

			}
			catch (Throwable t)
			{
				manager = null;
			}

		}

		return manager;
	}
}
