/*
 * Declares a byte container with a movable read index, a numeric data id, and whole-array write,
 * read, fill and export operations.
 */
package unnamed;

public interface ByteBuffer
{
	
	static final byte[] emptyBuffer = new byte[1];
	
	void setIndex(final int index);
	
	int getIndex();
	
	int getDataId();
	
	void setDataId(final int dataId);
	
	void write(final byte[] data);
	
	byte[] readBytes();
	
	void fill(final byte[] data);
	
	byte[] toArray();
	
}
