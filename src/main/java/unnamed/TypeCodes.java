/*
 * Declares per-type slot counts plus hooks to load and free data.
 */
package unnamed;

public interface TypeCodes
{
	
	byte stringCount();
	byte intCount();
	byte longCount();
	byte byteCount();
	byte booleanCount();
	byte objectCount();
	void loadData();
	void freeData();
}
