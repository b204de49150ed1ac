package unnamed;

public final class NoOpListener implements PacketHandler
{
  public final void handlePacket(BrowserPage page, byte[] message)
  {
  }

  public final void onReset()
  {
  }
}
