/*
 * Supplies the email list screen singleton as this component's UI data source.
 */
package morange.component.email;

import unnamed.AppComponent;
import unnamed.EmailListScreen;
import unnamed.UiCallback;

public class EmailComponent implements AppComponent {
	public final UiCallback getDataSource() {
		return EmailListScreen.getInstance();
	}
}
