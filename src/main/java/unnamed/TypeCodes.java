package unnamed;

public interface TypeCodes
{
	
	byte kindOne();
	byte kindTwo();
	byte kindThree();
	byte kindFour();
	byte kindFive();
	byte kindSix();
	void reset3();
	void flush2();
}
