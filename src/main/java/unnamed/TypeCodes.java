package unnamed;

public interface TypeCodes
{
	
	byte stringCount();
	byte kindTwo();
	byte kindThree();
	byte kindFour();
	byte kindFive();
	byte kindSix();
	void reset3();
	void flush2();
}
