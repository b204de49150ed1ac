package unnamed;

public interface ValueSink {
	void setValue( String name, Object value );
}
