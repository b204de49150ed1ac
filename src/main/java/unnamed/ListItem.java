package unnamed;

/**
 * An item that can be kept in a sorted list (StreamUtil.insertSorted).
 */
public interface ListItem {
	/** Negative if this item sorts before the other one, 0 if equal, positive if after. */
	int compareWith(ListItem other);
}
