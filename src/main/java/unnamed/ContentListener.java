package unnamed;

public interface ContentListener {
    void onPageLoaded(BrowserPage page, byte[] array);
    void onReset();
}
