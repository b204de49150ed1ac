/*
 * Sets up a password-reset action that opens a web page: setup installs an instance as
 * LoginForm.loginListener only when the ResetPwdUrl application property is non-empty, and
 * notifyUpdate opens that URL.
 */
package unnamed;

import Main.MORANGE;

public final class ResetPwdUrlAction implements UpdateListener
{
	
	private static String resetUrl;
	
	public static boolean setup()
	{
		ResetPwdUrlAction.resetUrl = MORANGE.instance.getAppProperty("ResetPwdUrl");
		if (! TextUtil.isEmpty(ResetPwdUrlAction.resetUrl))
		{
			LoginForm.loginListener = new ResetPwdUrlAction();
			return true;
		}
		return false;
	}
	
	public final void notifyUpdate()
	{
		if (TextUtil.isEmpty(ResetPwdUrlAction.resetUrl))
		{
			return;
		}
		MORANGE.openWebPage(ResetPwdUrlAction.resetUrl, null);
	}
	
}
