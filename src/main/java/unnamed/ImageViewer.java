package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Shows one image of a page on its own screen (link command viewImage): a
 * placeholder first, then the picture when web request 5 returns it.
 */
public final class ImageViewer extends ListScreen implements Stateful {
	public String fileName;
	public byte[] data;
	private SnapshotItem view;

	public ImageViewer() {
		super("", null, false);
	}

	public final void show(String title, Image placeholder) {
		setTitleText(title);
		view = (SnapshotItem) appendItem(new SnapshotItem(this, placeholder, 4));
		showOnDisplay();
	}

	// the picture is scaled down to the width of the screen
	public final void setImage(Image image) {
		if (image == null) {
			showWithType(Strings.get("Cannot load the image."), 1);
			return;
		}
		if (!TextUtil.isEmpty(fileName)) {
			setTitleText(fileName);
		}
		view.setImage(StreamUtil.scaleImage(image, ListScreen.getContentWidth()));
		markDirty();
		onReset();
	}

	// busy while the picture is on its way
	public final boolean showsThrobber() {
		return isCurrent() && data == null;
	}
}
