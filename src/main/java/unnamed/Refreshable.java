package unnamed;

/**
 * A page that is shown in a frame of a tabbed page (GroupEntry, registered with
 * GroupEntry.register) instead of a page loaded from the server: it is told the
 * frame that now holds it.
 */
public interface Refreshable {
	void setNotification(GroupEntry entry);
}
