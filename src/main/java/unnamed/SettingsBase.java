/*
 * Base for settings objects. The count methods return 0 by default, and the non-final ones can be
 * overridden by subclasses. Typed get and put calls delegate to the StateBuffer, keyed by a byte
 * index, while loadData and freeData do nothing.
 */
package unnamed;

public abstract class SettingsBase implements TypeCodes {

    /**
     * The buffer is created with this object, so it can read the counts declared here or in
     * subclasses.
     */
    public StateBuffer store = new StateBuffer(this);

    public SettingsBase() {
    }

    public byte stringCount()
    {
        return 0;
    }

    public byte intCount()
    {
        return 0;
    }

    public final byte longCount()
    {
        return 0;
    }

    public final byte byteCount()
    {
        return 0;
    }

    public byte booleanCount()
    {
        return 0;
    }

    public byte objectCount()
    {
        return 0;
    }

    public final void loadData()
    {
    }

    public final void freeData()
    {
    }

    public final String getString(byte b) {
        return store.getString(b);
    }

    public final void putString(byte b, String s) {
        store.setString(b, s);
    }

    public final int getInt(byte b) {
        return store.getInt(b);
    }

    public final void putInt(byte b, int i) {
        store.setInt(b, i);
    }

    public final boolean getBoolean(byte b) {
        return store.getBoolean(b);
    }

    public final void putBoolean(byte b, boolean flag) {
        store.setBoolean(b, flag);
    }
}
