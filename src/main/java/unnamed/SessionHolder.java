package unnamed;

import java.util.Hashtable;

public final class SessionHolder {
    /**
     * Raw Hashtable, so any key or value type; nulls are rejected.
     */
    public Hashtable entries;
    public ScriptRunner owner;

    public SessionHolder() {
        entries = new Hashtable();
    }
}
