package unnamed;

public interface Named {
	boolean isReady();
	
	String getSubmitVerb();
}
