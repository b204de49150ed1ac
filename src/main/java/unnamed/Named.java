package unnamed;

public interface Named {
	boolean isReady();
	
	String getLabel3();
}
