/*
 * Lazily creates one shared ExportListener by loading the browser class reflectively, only after
 * the device's file connection class loads; isSupported checks the version property instead. A
 * failed load leaves the provider null, so every later call tries loading again.
 */
package unnamed;

public final class FileSystemProvider
{
  private static ExportListener provider;

  public static boolean isSupported()
  {
    String version = System.getProperty("microedition.io.file.FileConnection.version");
    if (version == null) {
      return false;
    }
    return true;
  }

  public static ExportListener getProvider()
  {
    return FileSystemProvider.getProvider(false);
  }

  public static synchronized ExportListener getProvider(boolean alertOnError)
  {
    if (provider == null) {
      try {
        // loaded by name so devices without the file API can still run the rest
        Class.forName("javax.microedition.io.file.FileConnection");
        provider = (ExportListener)Class.forName("unnamed.FileBrowser").newInstance();
      } catch (Throwable err) {
        provider = null;
        // The no-argument overload passes false, so its failures stay silent and just return null.
        if (alertOnError) {
          BaseScreen.display.currentScreen.showWithType(Strings.get("Your device does not support this function."), 1);
        }
      }
    }
    return provider;
  }
}
