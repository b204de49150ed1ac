package unnamed;

public interface StringAcceptor
{
	public boolean accepts(String post);
}
