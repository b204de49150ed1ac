/*
 * Callback contract in which implementers receive a selected integer index through onSelect.
 */
package unnamed;

public interface IndexListener {
	
	public void onSelect(int selectedIndex);

}
