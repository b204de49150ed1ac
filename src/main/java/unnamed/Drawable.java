package unnamed;

/**
 * A component kept in the ComponentRegistry, found by the name of the interface it offers.
 */
public interface Drawable
{
    String getInterfaceName();
}
