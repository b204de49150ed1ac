/*
 * Declares a ListScreen subclass that adds no members of its own.
 */
package unnamed;

public final class BlankScreen extends ListScreen {
}
