package unnamed;

public interface TypeCodes
{
	
	byte stringCount();
	byte intCount();
	byte longCount();
	byte byteCount();
	byte booleanCount();
	byte objectCount();
	void reset3();
	void flush2();
}
