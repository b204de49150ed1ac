package unnamed;

// StateBuffer - multi-type value storage
// A buffer that can hold multiple types of values with mask-based tracking
public final class StateBuffer {
	public String[]	strings;
	public int[]	ints;
	public long[]	longs;
	public byte[]	bytes;
	public boolean[] bools;
	public Object[]	objects;
	private TypeCodes  owner;


	public int stringMask;
	public int intMask;
	public int longMask;
	public int byteMask;
	public int boolMask;
	public int objectMask;

	public int refCount;
	
	public StateBuffer( TypeCodes owner ) {
		strings = new String[owner.stringCount()];
		ints = new int[owner.intCount()];
		longs = new long[owner.longCount()];
		bytes = new byte[owner.byteCount()];
		bools = new boolean[owner.booleanCount()];
		objects = new Object[owner.objectCount()];
		clear();
		refCount = 0;
		this.owner = owner;
	}

	public final synchronized void acquire() {
		refCount++;
	}

	public final synchronized void retain() {
		refCount++;
		if ( refCount == 1 ) {
			owner.loadData();
		}
	}

	public final synchronized void release() {
		refCount--;
		if ( refCount < 0 ) {
			refCount = 0;
		}
		
		if ( refCount == 0 ) {
			owner.freeData();
		}
	}
	
	public final void clear() {
		for ( byte i = 0; i < strings.length; ++i ) strings[i] = null;
		for ( byte i = 0; i < ints.length; ++i ) ints[i] = 0;
		
		for ( byte i = 0; i < longs.length; ++i ) longs[i] = 0;
		for ( byte i = 0; i < bytes.length; ++i ) bytes[i] = 0;
		for ( byte i = 0; i < bools.length; ++i ) bools[i] = false;
		for ( byte i = 0; i < objects.length; ++i ) objects[i] = null;
		objectMask = 0;
		boolMask = 0;
		byteMask = 0;
		longMask = 0;
		intMask = 0;		
		stringMask = 0;
	}

	public final void copyFrom( StateBuffer e ) {
		for ( byte i = 0; i < strings.length; ++i ) strings[i] = e.strings[i];
		for ( byte i = 0; i < ints.length; ++i ) ints[i] = e.ints[i];
		
		for ( byte i = 0; i < longs.length; ++i ) longs[i] = e.longs[i];
		for ( byte i = 0; i < bytes.length; ++i ) bytes[i] = e.bytes[i];
		for ( byte i = 0; i < bools.length; ++i ) bools[i] = e.bools[i];
		for ( byte i = 0; i < objects.length; ++i ) objects[i] = e.objects[i];
		
		this.stringMask = e.stringMask;
		this.intMask = e.intMask;
		this.longMask = e.longMask;
		this.byteMask = e.byteMask;
		this.boolMask = e.boolMask;
		this.objectMask = e.objectMask;
	}

	// Copies only the values whose bit is set in the other buffer's masks
	public final void mergeFrom( StateBuffer e ) {

		for ( byte i = 0; i < strings.length; ++i ) {
			if ( ( e.stringMask & ( 1 << i ) ) != 0 ) {
				strings[i] = e.strings[i];
			}
		}
		
		for ( byte i = 0; i < ints.length; ++i ) {		
			if ( ( e.intMask & ( 1 << i ) ) != 0 ) {
				ints[i] = e.ints[i];
			}
		}		
		for ( byte i = 0; i < longs.length; ++i ) {		
			if ( ( e.longMask & ( 1 << i ) ) != 0 ) {
				longs[i] =e.longs[i];
			}
		}
		for ( byte i = 0; i < bytes.length; ++i ) {
			if ( ( e.byteMask & ( 1 << i ) ) != 0 ) {
				bytes[i] = e.bytes[i];
			}
		}
		for ( byte i = 0; i < bools.length; ++i ) {		
			if ( ( e.boolMask & ( 1 << i ) ) != 0 ) {
				bools[i] = e.bools[i];
			}
		}
		for ( byte i = 0; i < objects.length; ++i ) {
			if ( ( e.objectMask & ( 1 << i ) ) != 0 ) {
				objects[i] = e.objects[i];
			}
		}

		this.stringMask |= e.stringMask;
		this.intMask |= e.intMask;
		this.longMask |= e.longMask;
		this.byteMask |= e.byteMask;
		this.boolMask |= e.boolMask;
		this.objectMask |= e.objectMask;
	}

	public final String getString( byte index ) {
		return TextUtil.nullToEmpty(strings[index]);
	}

	public final void setString( byte index, String value ) {
		strings[index] = TextUtil.nullToEmpty(value);
		stringMask |= 1 << index;
	}

	public final int getInt( byte index ) {
		return ints[index];
	}

	public final void setInt( byte index, int value ) {
		ints[index] = value;
		intMask |= 1 << index;
	}

	public final boolean hasInt( byte index ) {
		return ( intMask & ( 1 << index ) ) != 0;
	}
	
	public final long getLong( byte index ) {		
		return longs[index];
	}

	public final void setLong( byte index, long value ) {
		longs[index] = value;
		longMask |= 1 << index;

	}

	public final byte getByte( byte index ) {
		return bytes[index];
	}

	public final void setByte( byte index, byte value ) {
		bytes[index] = value;
		byteMask |= 1 << index;
	}

	public final boolean getBoolean( byte index ) {
		return bools[index];
	}

	public final void setBoolean( byte index, boolean value ) {
		bools[index] = value;
		boolMask |= 1 << index;
	}		
	
	public final Object getObject( byte index ) {
		return objects[index];
	}

	public final void setObject( byte index, Object value ) {
		objects[index] = value;
		objectMask |= 1 << index;
	}
}
