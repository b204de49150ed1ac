package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

/**
 * Sends a text message for a page: the link command
 * "sendSMS?to=<number>\tbody=<text>\tblind=<0|1>\turlAfter=<url>" or the script
 * call phone.sendSMS. Without "blind" a progress box and the outcome are shown.
 * When the phone cannot send and a proxy address is given, the message is
 * posted there with a script request (web request 11) instead.
 * A script callback gets ints[0] = 0 when sent, 1 when not.
 */
public final class SmsAction implements Runnable {
	private PageController controller;
	private ScriptRunner runner;
	private int callbackPc = -1;
	private String to;
	private String text;
	private String proxy;
	private String urlAfter;
	private boolean blind;

	public SmsAction() {
	}

	public SmsAction(PageController controller) {
		this.controller = controller;
	}

	public final void send(String command) {
		Hashtable params = new Hashtable();
		int start = command.indexOf('?');
		if (start >= 0) {
			TextUtil.parseParams(command.substring(start + 1), params, "\t");
		}
		to = (String) params.get("to");
		text = TextUtil.nullToEmpty((String) params.get("body"));
		blind = "1".equals((String) params.get("blind"));
		proxy = (String) params.get("proxy");
		urlAfter = (String) params.get("urlAfter");
		new Thread(this).start();
	}

	public final void send(ScriptRunner runner, String to, String text, boolean blind, String proxy, int callbackPc) {
		this.runner = runner;
		this.to = to;
		this.text = TextUtil.nullToEmpty(text);
		this.blind = blind;
		this.proxy = proxy;
		this.callbackPc = callbackPc;
		if (runner != null && runner.host instanceof BrowserPage) {
			controller = ((BrowserPage) runner.host).tab;
		}
		new Thread(this).start();
	}

	public final void run() {
		if (TextUtil.isEmpty(to)) {
			return;
		}
		BaseScreen screen = BaseScreen.display.currentScreen;
		if (!blind && screen != null) {
			screen.showWithTitle(Strings.get("Sending") + "...");
		}
		boolean sent = false;
		MessageProvider provider = WirelessSupport.getProvider();
		if (provider != null) {
			sent = provider.sendSms(to, text);
		} else if (!TextUtil.isEmpty(proxy) && controller != null) {
			controller.sendAction(new LinkItem(null, proxy, new StringBuffer().append("to=").append(TextUtil.urlEncode(to)).append("&body=").append(TextUtil.urlEncode(text)).toString(), null, -2));
			sent = true;
		}
		MORANGE.logMessage("SMS " + to + ": " + sent);
		if (!blind && screen != null) {
			screen.clearTitle();
			screen.showWithType(Strings.get(sent ? "Message sent." : "Sending message failed."), 1);
		}
		if (runner != null && callbackPc >= 0) {
			runner.jumpToEnd();
			runner.frame.pc = callbackPc;
			runner.frame.ints[0] = sent ? 0 : 1;
			runner.run();
		}
		if (sent && controller != null && !TextUtil.isEmpty(urlAfter)) {
			controller.loadUrl(null, controller.currentPage.resolveUrl(urlAfter), 0, controller.currentPage.getBaseUrl());
		}
	}
}
