package unnamed;

public interface PacketHandler {
    void handlePacket(BrowserPage page, byte[] array);
    void onReset();
}
