/*
 * Declares a contract for stream imports and exports with a size, plus connection control, error
 * reporting, flushing and an observer hook.
 */
package unnamed;

import java.io.InputStream;

public interface SyncHandler
{
    void notifyError(String err, int code);

    boolean importData(InputStream input, String source, int fileSize);

    boolean exportData(InputStream input, String dest, int fileSize);

    void flush();

    boolean isConnected();

    void connect();

    void disconnect();

    void reset();

    void setObserver(AudioListener listener);
}
