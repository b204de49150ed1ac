package unnamed;

public interface ContentListener {
    void handlePacket(BrowserPage page, byte[] array);
    void onReset();
}
