package unnamed;

/**
 * Optional check run before a login is attempted.
 */
public interface Authenticator {
	boolean isAuthenticated();
}
