package unnamed;

public final class ListEntry2 {
	public String name;
	public int index;
	public String label;
	public int level;

	public ListEntry2( String n, int idx, String l, int lv ) {
		this.name = n;
		this.index = idx;
		this.label = l;
		this.level = lv;
	}
	
	public final String toString() {
		return name;
	}

	public final boolean equals( Object other ) {
		if ( other instanceof ListEntry2 ) {
			return TextUtil.equalsNonEmpty(name, ((ListEntry2)other).name );
		}
		return super.equals(other);
	}
}
