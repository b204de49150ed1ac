package unnamed;

/**
 * List row whose fields live in a StateBuffer keyed by byte ids. The accessors below only delegate
 * to it.
 */
public class PropertyHolder extends TableWidget implements TypeCodes, ListItem {
	public StateBuffer store;
	
	public PropertyHolder(ListScreen owner) {
		super(owner);
		store = new StateBuffer(this);
	}

	public int getKind() {
		return 0;
	}

	public int compareWith(ListItem other) {
		if (other instanceof PropertyHolder) {
			// Holders sort by getKind ascending, and a holder sorts after any other ListItem type.
			return getKind() - ((PropertyHolder) other).getKind();
		}
		return +1;
	}
	
	public boolean isSameAs(PropertyHolder other) {
		// This uses identity only; subclasses may override it to compare content.
		if (this == other) {
			return true;
		}
		return false;
	}

	public final boolean matchesAny(AccountSearch search, boolean exactMatch) {
		// The value count guards each getText index, and the first two texts are checked before
		// the display name.
		if (getValueCount() >= 1 && AccountSearch.matches(search, getText(0), exactMatch)) {
			return true;
		}
		if (getValueCount() >= 2 && AccountSearch.matches(search, getText(1), exactMatch)) {
			return true;
		}
		if (AccountSearch.matches(search, getDisplayName(), exactMatch)) {
			return true;
		}
		return false;
	}
	
	public boolean matches(AccountSearch search) {
		// Plain matches is always the non-exact search.
		return matchesAny(search, false);
	}

	// Subclasses may override these:
	public byte stringCount()    { return 0; }
	public byte intCount()    { return 0; }
	public byte longCount()  { return 0; }
	public byte byteCount()    { return 0; }
	public byte booleanCount()   { return 0; }
	public byte objectCount()  { return 0; }

	/** Begins an update of the stored fields. */
	public final synchronized void beginUpdate() {
		// Each beginUpdate must be paired with endUpdate; both lock this holder.
		store.retain();
	}
	
	/** Ends an update of the stored fields. */
	public final synchronized void endUpdate() {
		store.release();
	}

	/** Does nothing by default; subclasses may override it. */
	public void loadData() {
	}

	/** Does nothing by default; subclasses may override it. */
	public void freeData() {
	}

	/** Clears the state buffer. */
	public final void finish() {
		store.clear();
	}

	// Direct access to fields
	
	public final void copyFrom(PropertyHolder other) {
		store.copyFrom(other.store);
	}

	public void mergeFrom(PropertyHolder other) {
		store.mergeFrom(other.store);
	}
	
	public final String getString(byte id) {
		return store.getString(id);
	}
	public final void setString(byte id, String value) {
		store.setString(id, value);
	}
	
	public final int getInt(byte id) {
		return store.getInt(id);
	}
	
	public final void setInt(byte id, int value) {
		store.setInt(id, value);
	}
	
	public final long getLong(byte tag) {
		return store.getLong(tag);
	}
	
	public final void setLong(byte tag, long value) {
		store.setLong(tag, value);
	}
	
	public final byte getByte(byte tag) {
		return store.getByte(tag);
	}
	
	public final void setByte(byte id, byte value) {
		store.setByte(id, value);
	}
	
	public final boolean getBoolean(byte id) {
		return store.getBoolean(id);
	}
	
	public final void setBoolean(byte id, boolean value) {
		store.setBoolean(id, value);
	}
	
	public final Object getObject(byte tag) {
		return store.getObject(tag);
	}
	
	public final void setObject(byte tag, Object value) {
		store.setObject(tag, value);
	}

}
