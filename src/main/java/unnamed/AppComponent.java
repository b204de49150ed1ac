package unnamed;

/**
 * A component named in the app property C: MORANGE loads
 * morange.component.<name>.<Name>Component and takes its UiCallback.
 */
public interface AppComponent {
	public UiCallback getDataSource();
}
