package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Tab strip of a tabbed page (page widget type 106, the first item of the
 * page, e.g. the home portal). Its tabs are the frames (GroupEntry) read after
 * it: each opens with this strip (GroupEntry.open) and loads its address into
 * its own controller; the page of the selected tab is shown with the strip
 * painted over it. Left/right keys or a tap on the strip switch tabs.
 */
public final class TabStrip extends Widget implements Actionable {
	// the page the strip was read from
	public ListScreen source;
	// the page of the selected tab
	public ListScreen page;
	// the tabs, in page order
	public Vector widgets = new Vector();
	public int position;

	public TabStrip(ListScreen parent, InputStream in) throws IOException {
		super(parent, 0);
		source = parent;
		StreamUtil.readEntries(in, this);
	}

	public final GroupEntry getCurrentEntry() {
		synchronized (widgets) {
			if (widgets.isEmpty()) {
				return null;
			}
			return (GroupEntry) widgets.elementAt(Math.max(0, Math.min(position, widgets.size() - 1)));
		}
	}

	/** The controller of the selected tab (the source page's one while no tab is open). */
	public final PageController getTab() {
		GroupEntry entry = getCurrentEntry();
		if (entry != null && entry.panel != null) {
			return entry.panel;
		}
		return source instanceof BrowserPage ? ((BrowserPage) source).tab : null;
	}

	public final void setPosition(int position) {
		this.position = position;
	}

	/** Shows the page of the selected tab with the given transition (0 none, 1 forward, 2 back). */
	public final void setState(byte mode) {
		GroupEntry entry = getCurrentEntry();
		if (entry == null) {
			return;
		}
		entry.open(this);
		page = entry.panel.currentPage;
		entry.onStateChange(mode);
	}

	private boolean select(int index) {
		if (index < 0 || index >= widgets.size() || index == position) {
			return false;
		}
		byte mode = (byte) (index > position ? 1 : 2);
		position = index;
		setState(mode);
		return true;
	}

	public final boolean handleKey(int action) {
		if (action == 2) {
			return select(position - 1);
		}
		if (action == 5) {
			return select(position + 1);
		}
		return false;
	}

	public final boolean handlePointer(int x, int y) {
		int index = ListScreen.paintTabs(widgets, position, null, x, y);
		if (index < 0) {
			return false;
		}
		select(index);
		return true;
	}

	public final void paint(Graphics g) {
		ListScreen.paintTabs(widgets, position, g, -1, -1);
	}

	// the tabs' alert marks survive a reload of the page
	public final void copyStateFrom(TabStrip other) {
		if (other == null || other == this) {
			return;
		}
		for (int i = 0; i < widgets.size(); ++i) {
			GroupEntry entry = (GroupEntry) widgets.elementAt(i);
			for (int j = 0; j < other.widgets.size(); ++j) {
				GroupEntry old = (GroupEntry) other.widgets.elementAt(j);
				if (TextUtil.equalsNonEmpty(entry.getUrl(), old.getUrl())) {
					entry.icon = old.icon;
				}
			}
		}
	}

	/** The strip is no longer shown: the tabs stop loading. */
	public final void dismiss() {
		synchronized (widgets) {
			for (int i = 0; i < widgets.size(); ++i) {
				GroupEntry entry = (GroupEntry) widgets.elementAt(i);
				if (entry.panel != null) {
					entry.panel.cancelLoading();
				}
			}
		}
		page = null;
	}
}
