/*
 * Declares what a home screen must support, covering show, hide, close, back, adding and selecting
 * rows, disposal, and a configurable home address.
 */
package unnamed;

import Main.MORANGE;

public interface HomeScreen extends Drawable {
	public static final String HOME_URL =
		MORANGE.instance.getPropertyOrDefault("HOME_URL", "mohomepage:ShowHome?embedImages=0");

	public void onShow();
	public void onHide();
	public void onClose();
	public void onBack();
	public void addItem(ListRow row);
	public void selectItem(int index);
	public ListScreen getForm();
	public void onDispose();
}
