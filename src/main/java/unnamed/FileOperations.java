/*
 * Holds one lazily created instance that registers itself with ComponentRegistry. It turns a
 * location, name and size into a FileItem, which MoSpaceBrowser either opens on the current screen
 * or fetches.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FileOperations implements Renderable
{
	public static FileOperations instance;

	public FileOperations()
	{
		ComponentRegistry.register(this);
	}

	public static void ensureInstance()
	{
		if (instance != null)
		{
			return;
		}

		instance = new FileOperations();
	}

	public String getInterfaceName()
	{
		return "FilesInterface";
	}

	/**
	 * Fills string slot 2 with ".", string slot 0 with the location, int slot 0 with the size, and
	 * sets the name.
	 */
	private static FileItem buildFileRequest(final String location, final String name, final int size)
	{
		final FileItem file = new FileItem();
		file.setString((byte) 2, ".");
		file.setString((byte) 0, location);
		file.setName(name);
		file.setInt((byte) 0, size);
		return file;
	}

	public void registerResource(final String location, final String name, final int size)
	{
		MoSpaceBrowser.getInstance().openEntry(buildFileRequest(location, name, size), false, BaseScreen.display.currentScreen);
	}

	public void unregisterResource(final String location, final String name, final int size)
	{
		MoSpaceBrowser.getInstance().fetch(buildFileRequest(location, name, size));
	}

	public Image getImage(final String key)
	{
		return FileItem.iconForName(key);
	}
}
