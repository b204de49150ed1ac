package unnamed;

/**
 * The web browser as the other components see it: the component
 * "WebInterface", implemented by WebScreen.
 */
public interface WebInterface {

	/** Loads url in the tab given by handle, or in a new tab if that one is closed; returns the tab's handle. */
	Object open(Object handle, String url);

	/** Loads url in a new controller: a tab, or one kept out of the tab list (keepHistory) that returns to the current screen when closed. */
	void open(String title, String url, boolean show, boolean keepHistory);

	/** Closes the tab returned by open(Object, String). */
	void close(Object handle);

	String getImageQualityLabel();

	ChoiceField createImageQualityChoice();

	void applyImageQuality(ChoiceField choice);
}
