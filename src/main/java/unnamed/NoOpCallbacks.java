package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class NoOpCallbacks
implements ByteBuffer, DateCallback, ItemListener, PacketProcessor, ResponseHandler, UiCallback, AccountCallback,
           ConnectListener, ChatUi, AppComponent, Drawable, ValueSink, Renderable,
           ScreenListener, ContactCallback, ProgressListener, SyncCallback, ExportListener,
           DataSink, PhoneBookReader, InfoCallback, Scrollable, TypeCodes, Actionable, SyncHandler,
           MessageProvider, CaptureCallback, ResultCallback, IndexListener, CacheListener,
           StringAcceptor, HomeScreen, Stateful, ListItem, Countable,
           ResultListener, ContentListener, AudioListener, Named, DataReceiver, UpdateListener,
           HiddenWidget, PhoneBookWriter, VectorListener, Renamable, Refreshable,
           Callback, AlertSource {
    public final void setIndex(int i) {}
    public final int getIndex() { return 0; }
    public final int getDataId() { return 0; }
    public final void setDataId(int n) {}
    public final void write(byte[] b) {}
    public final byte[] readBytes() { return null; }
    public final void fill(byte[] b) {}
    public final byte[] toArray() { return null; }
    public final void updateTimestamp(long n) {}
    public final void onItem(ValueSerializer valueSerializer) {}
    public final EnvelopeBase parse(int n, InputStream inputStream) throws IOException { return null; }
    public final void handle(String s, EnvelopeBase response) {}
    public final void onShow() {}
    public final void onSelect(String s) {}
    public final void onConnected() {}
    public final void loadFromStore() {}
    public final void onDisconnected() {}
    public final void showSettings() {}
    public final String getInterfaceName() { return null; }
    public final void setLabel(Object o, String s, String text) {}
    public final Object findItem(String s, Object o) { return null; }
    public final void setStatus(Object o, String s, int n) {}
    public final Object createItem(String s, String text, boolean b, Object o) { return null; }
    public final void setText(Object o, String s) {}
    public final void setAvatar(Object o, Image image, byte[] data, boolean b) {}
    public final Image getAvatar(Object o) { return null; }
    public final void setFlag(Object o, boolean b) {}
    public final void show(Object o) {}
    public final void hide(Object o) {}
    public final void setMembers(Object o, Vector vector) {}
    public final void setUrl(Object o, String s) {}
    public final void setEnabled(Object o, boolean b) {}
    public final void setImage(Object o, Image image) {}
    public final void setIcon(Object o, Image image) {}
    public final void setCode(Object o, byte b) {}
    public final UiCallback getDataSource() { return null; }
    public final void setValue(String s, Object o) {}
    public final void registerResource(String s, String name, int n) {}
    public final void unregisterResource(String s, String name, int n) {}
    public final Image getImage(String s) { return null; }
    public final void removeItem(Object o) {}
    public final void showContacts() {}
    public final void dismiss(Object o) {}
    public final void setDescription(Object o, String s) {}
    public final void setData(Object o, byte[] b) {}

	public final void handleMessage(String first, String second, String third, String fourth, String fifth, boolean b) {}

    public final boolean handleText(String s) { return false; }

	public final boolean handleAccount(AccountCallback iServiceCallback) { return false; }

    public final void setPlaceholder(Object o, String s) {}
    public final void handleEntry(DataReceiver receiver, boolean b) {}
    public final void handleInfo(InfoCallback infoCallback) {}

    public final boolean handleVectorListener(VectorListener listener) { return false; }

    public final void setPriority(Object o, byte b) {}
    public final boolean isActive() { return false; }
    public final void onItemReady(String first, String second, String third, String fourth, Vector vector, Object o, boolean b) {}
    public final void onProgress(int n) {}
    public final void setListener(ProgressListener progressListener) {}

    public final byte[] fetchData(int n, int count, Object o, int[] array) { return null; }

    public final void logFile(String s, byte[] b) {}
    public final void onProgress(String s, String text, int n, long time) {}
    public final byte storeData(String first, String second, String third, int n, int count, byte[] data, Object o) { return 0; }
    public final void onEvent(String s, String value, byte b) {}

    public final void startDownload(DataSink sink, String s, int n) {}
    public final void selectFile(DataSink sink, String[] array) {}
    public final void selectFileForSave(DataSink sink, String[] array) {}
    public final void startUpload(DataSink sink, String sourceModule, int recordId, String url) {}

    public final void setReceiver(InfoCallback callback, Object o) {}
    public final boolean open() { return false; }
    public final void start() {}
    public final byte getStatus() { return 0; }
    public final void close() {}
    public final void onInfo(String first, String second, String third, String fourth, String fifth) {}
    public final int getContentSize() { return -1; }
    public final int getVisibleHeight() { return -1; }
    public final int getScrollOffset() { return -1; }
    public final void pageDown() {}
    public final void pageUp() {}
    public final void scrollToPoint(int x, int y) {}
    public final boolean isDismissible() { return true; }
    public final void notifyResult(String first, String second, String third, String fourth, String fifth) {}
    public final boolean validate(String first, String second, String third, String fourth, String fifth) { return false; }
    public final void onConnect(String s, String value, int n, boolean b) {}
    public final boolean confirm(boolean b) { return false; }
    public final void writeTo(OutputStream outputStream) throws IOException {}
    public final byte stringCount() { return 0; }
    public final byte intCount() { return 0; }
    public final byte longCount() { return 0; }
    public final byte byteCount() { return 0; }
    public final byte booleanCount() { return 0; }
    public final byte objectCount() { return 0; }
    public final void loadData() {}
    public final void freeData() {}
    public final void applyField(byte b, byte[] data) throws IOException {}
    public final void notifyError(String s, int n) {}
    public final boolean importData(InputStream inputStream, String s, int n) { return false; }
    public final boolean exportData(InputStream inputStream, String s, int n) { return false; }
    public final void connect() {}
    public final void disconnect() {}
    public final void reset() {}
    public final void setObserver(AudioListener observer) {}
    public final void flush() {}
    public final boolean isConnected() { return false; }
    public final boolean sendSms(String number, String text) { return false; }

    public final void clearState() {}
    
	public final String getKey() {
		return null;
	}

	public final void onPhotoCaptured(byte[] data, Image image) {}

	public final void onResults(Vector resultList) {
	}

	public final void onSelect(int selectedIndex) {
	}

	public final void onCancel() {
	}

	public final boolean accepts(String s) { return false; }

    public final void onHide() {}
    public final void onClose() {}
    public final void onBack() {}
    public final void addItem(ListRow selectedSkinItem) {}
    public final void selectItem(int index) {}
    public final ListScreen getForm() { return null; }
    public final void onDispose() {}
    public final Object resolveItem(Object o, String s, boolean b, boolean flag) { return null; }
    public final Object getItem(Object o, String s) { return null; }
    public final void removeSelected(Object o) {}
    public final int getLength() { return 0; }
    public final String getText() { return null; }
    public final boolean showsThrobber() { return false; }
    public final int compareWith(ListItem other) { return 0; }
    public final int getCount() { return 0; }
    public final void onResult(EventDispatcher eventDispatcher, Object object) {}
    public final void onPageLoaded(BrowserPage browserPage, byte[] array) {}
    public final void onReset() {}
    public final void putBytes(byte[] array, String s) {}
    public final String getSubmitVerb() { return null; }
    public final boolean isReady() { return false; }
    public final void onData(byte[] array) {}
    public final boolean isEffectivelyVisible() { return false; }
    public final void notifyUpdate() {}
    public final byte execute(Vector vector) {
        return 0;
    }
    public final void onItems(Vector vector) {}
    public final Image getDefaultImage() {
        return null;
    }
    public final Image getImage() {
        return null;
    }
    public final void setNotification(GroupEntry groupEntry) {}
    public final void onDone() {}
    public final void activate() {}
    public final String getLabel() {
        return null;
    }
    public final Image getImage2() {
        return null;
    }
}
