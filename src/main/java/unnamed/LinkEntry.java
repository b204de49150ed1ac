package unnamed;

/**
 * One step of a tab's back or forward history: the page address, the focused
 * item, the scroll position and the referring address.
 */
public final class LinkEntry {
	public String url;
	public int selectedIndex;
	public int scrollOffset;
	public String footerText;

	public LinkEntry(String url, int selectedIndex, String footerText, int scrollOffset) {
		this.url = url;
		this.selectedIndex = selectedIndex;
		this.footerText = footerText;
		this.scrollOffset = scrollOffset;
	}

	public final boolean equals(Object other) {
		return other instanceof LinkEntry && TextUtil.equalsNonEmpty(url, ((LinkEntry) other).url);
	}

	public final int hashCode() {
		return url == null ? 0 : url.hashCode();
	}
}
