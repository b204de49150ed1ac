/*
 * Opens the registration web page, taken from property RegUrl or else /regweb, only when
 * loginState is 1.
 */
package unnamed;

import Main.MORANGE;

public final class RegisterPageTask implements Runnable {
	public final void run() {
		String url;
		if (MORANGE.instance.connection.loginState != 1) {
			return;
		}
		url = MORANGE.instance.getPropertyOrDefault("RegUrl", "/regweb");
		MORANGE.openWebPage(url, null);
	}
}
