package unnamed;

/**
 * The seldom used attributes of a widget, created on demand by Widget:
 * link url, form label, title (form group / target frame), hint, tooltip,
 * user data and the link mode (0 replace, 1 forward, 2 back).
 */
public final class WidgetAttributes {
	public String url;
	public String label;
	public String title;
	public String hint;
	public String motip;
	public Object userData;
	public byte attrFlag = 1;

	public WidgetAttributes() {
	}

	public WidgetAttributes(WidgetAttributes copy) {
		if (copy != null) {
			url = copy.url;
			label = copy.label;
			title = copy.title;
			hint = copy.hint;
			motip = copy.motip;
			userData = copy.userData;
			attrFlag = copy.attrFlag;
		}
	}
}
