package morange.component.files;

import unnamed.AppComponent;
import unnamed.FileBrowser2;
import unnamed.UiCallback;

public class FilesComponent implements AppComponent {
	public final UiCallback getDataSource() {
		return FileBrowser2.getInstance();
	}
}
