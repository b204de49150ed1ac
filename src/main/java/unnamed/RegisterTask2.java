package unnamed;

import Main.MORANGE;

public final class RegisterTask2 implements Runnable {
	public final void run() {
		String url;
		if (!MORANGE.instance.connection.isConnected()) {
			return;
		}
		url = MORANGE.instance.getPropertyOrDefault("RegUrl", "/regweb");
		MORANGE.openWebPage(url, null);
	}
}
