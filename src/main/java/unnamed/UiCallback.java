package unnamed;

public interface UiCallback {
    public void onSelect(String via);

    public void onShow2();

    public void onHide2();

    public void onUpdate();

    public void onClose2();
}
