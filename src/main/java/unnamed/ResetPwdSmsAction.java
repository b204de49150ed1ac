/*
 * Sets up a password-reset action driven by an SMS: setup reads the message text and short code
 * from application properties and installs an instance as LoginForm.loginListener only if both are
 * non-empty.
 */
package unnamed;

import Main.MORANGE;

public final class ResetPwdSmsAction implements UpdateListener
{
	
	private static String smsContent;
	private static String shortCode;
	
	public static boolean setup()
	{
		ResetPwdSmsAction.smsContent = MORANGE.instance.getAppProperty("ResetPwdSmsContent");
		ResetPwdSmsAction.shortCode = MORANGE.instance.getAppProperty("ResetPwdSmsShortCode");
		if (! TextUtil.isEmpty(ResetPwdSmsAction.smsContent) && ! TextUtil.isEmpty(ResetPwdSmsAction.shortCode))
		{
			LoginForm.loginListener = new ResetPwdSmsAction();
			return true;
		}
		return false;
	}
	
	public final void notifyUpdate()
	{
		if (TextUtil.isEmpty(ResetPwdSmsAction.smsContent) || TextUtil.isEmpty(ResetPwdSmsAction.shortCode))
		{
			return;
		}
		// Runs ProcessingTask on its own thread so notifyUpdate returns at once.
		new Thread(new ProcessingTask(ResetPwdSmsAction.smsContent, ResetPwdSmsAction.shortCode, Strings.get("ResetPwdPromptSuccess"), Strings.get("ResetPwdPromptFailure"))).start();
	}
	
}
