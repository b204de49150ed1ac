/*
 * Callbacks a UI implements for selection, connection changes, loading and settings.
 */
package unnamed;

public interface UiCallback {
    public void onSelect(String user);

    public void onConnected();

    public void loadFromStore();

    public void onDisconnected();

    public void showSettings();
}
