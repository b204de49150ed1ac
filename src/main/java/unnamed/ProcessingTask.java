package unnamed;

/**
 * run shows a processing title and waits 2 s. It then sends input by SMS to key and blocks until
 * the result message is dismissed.
 */
public final class ProcessingTask implements Runnable {

	private String input;
	private String key;
	private String successMessage;
	private String failureMessage;

	public ProcessingTask(String input, String key, String successMessage, String failureMessage) {
		this.input = input;
		this.key = key;
		this.successMessage = successMessage;
		this.failureMessage = failureMessage;
	}

	public final void run() {
		boolean success;
		BaseScreen target;
		
		target = BaseScreen.display.currentScreen;
		target.showWithTitle(Strings.get("Processing"));
		
		try {
			Thread.sleep(2000);
		} catch (Exception e) { }
		
		success = false;
		
		MessageProvider provider = WirelessSupport.getProvider();
		if (provider != null) {
			success = provider.sendSms(key, input);
		}
		target.clearTitle();

		String message = success ? successMessage : failureMessage;
		if (TextUtil.isEmpty(message)) {
			// An empty message falls back to "Done.".
			message = Strings.get("Done") + ".";
		}
		target.showWithType(message, 1);

		// wait until the message has been dismissed
		while (target.component != null) {
			try {
				Thread.sleep(200);
			} catch (Exception e) { }
		}
		
	}

}
