package unnamed;

import java.util.Hashtable;

/**
 * The components that offer a service to the others, by interface name
 * (HomeInterface, WebInterface, ChatInterface, EmailInterface, ...).
 */
public final class ComponentRegistry {
	private static Hashtable components = new Hashtable();

	public static void register(Drawable component) {
		components.put(component.getInterfaceName(), component);
	}

	public static Object lookup(String name) {
		return components.get(name);
	}
}
