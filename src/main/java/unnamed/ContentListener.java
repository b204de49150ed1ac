package unnamed;

public interface ContentListener {
    void onPageLoaded(BrowserPage page, byte[] data);
    void onReset();
}
