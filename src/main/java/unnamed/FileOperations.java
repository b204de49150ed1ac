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

	private static FileItem buildFileRequest(final String name, final String path, final int style)
	{
		final FileItem file = new FileItem();
		file.setString((byte) 2, ".");
		file.setString((byte) 0, name);
		file.setName(path);
		file.setInt((byte) 0, style);
		return file;
	}

	public void registerResource(final String name, final String path, final int style)
	{
		MoSpaceBrowser.getInstance().openEntry(buildFileRequest(name, path, style), false, BaseScreen.display.currentScreen);
	}

	public void unregisterResource(final String name, final String path, final int style)
	{
		MoSpaceBrowser.getInstance().fetch(buildFileRequest(name, path, style));
	}

	public Image getImage(final String key)
	{
		return FileItem.iconForName(key);
	}
}
