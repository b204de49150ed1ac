/*
 * Supplies the single shared MoSpaceBrowser instance as this component's UI data source.
 */
package morange.component.files;

import unnamed.AppComponent;
import unnamed.MoSpaceBrowser;
import unnamed.UiCallback;

public class FilesComponent implements AppComponent {
	public final UiCallback getDataSource() {
		return MoSpaceBrowser.getInstance();
	}
}
