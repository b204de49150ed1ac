/*
 * Gets an account for the user. If a username and password are already set, it shows them and logs
 * in. Otherwise it posts a form-encoded request to the register5 path through the connection
 * proxy. It then reads the line-based reply for a result code, a username and a password. Code 0
 * stores the account and shows it, any other code shows a registration failure, and any exception
 * shows a network error. The screen title reads Initializing while the request is in progress and
 * is cleared after it.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

public final class RegisterTask implements Runnable {

	public final void run() {
        MORANGE mng = MORANGE.instance;
        if (!TextUtil.isEmpty(mng.username) &&
            !TextUtil.isEmpty(mng.password))
            {
                showCredentials();
            }
        else {
            BaseScreen.display.currentScreen.showWithTitle((new StringBuffer().append(Strings.get("Initializing")).append("... ")).toString());
            String s = "gen";
            try {
                String account = DataParser.resolveUrl("/register5");
                DataParser parser = new DataParser();
                StringBuffer postData = new StringBuffer();
                postData.append("a=").append(s).append("&");
                postData.append("l=").append(TextUtil.language).append("&");
                postData.append("p=").append("m.").append("&");
                // The domain is the configured one passed through orDefault with the default
                // domain, and it is URL-encoded.
                postData.append("d=").append(TextUtil.urlEncode(TextUtil.orDefault(mng.domain, Strings.defaultDomain)));
                // The t parameter is added only when a version tag is set.
                if (!TextUtil.isEmpty(MORANGE.instance.versionTag)) {
                    postData.append("&t=").append(TextUtil.urlEncode(MORANGE.instance.versionTag));
                }
                Hashtable headers = new Hashtable();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] data = (byte[]) parser.request(MORANGE.instance.connection.getProxyUrl(), account, "POST", headers, 
                                         TextUtil.toUtf8Bytes(postData.toString()), null);
                // reply lines: r=<result code>, e=<username>, p=<password>
                Tokenizer tokenizer = new Tokenizer(TextUtil.decodeUtf8(data), "\r\n");
                // Stays -1 if the reply has no r= line, which ends in the failure branch.
                int code = -1;
                while(tokenizer.hasMoreElements()) {
                    String token = tokenizer.nextToken();
                    if(token.startsWith("r=")) {
                        // A non-numeric code throws here and is handled in the catch block as a
                        // connection error.
                        code = Integer.parseInt(token.substring(2));
                    } else if(token.startsWith("e=")) {
                        // Username and password are set while parsing, even if the code later
                        // shows failure.
                        mng.username = token.substring(2);
                    } else if(token.startsWith("p=")) {
                        mng.password = token.substring(2);
                    }
                }
                BaseScreen.display.currentScreen.clearTitle();
                switch(code) {
                case 0:
                    MORANGE.instance.username = mng.username;
                    MORANGE.instance.password = mng.password;
                    ConfigStore.saveConfig("LAST_USER", MORANGE.instance.username);
                    ConfigStore.saveConfig("UNREGISTERED_USERNAME", MORANGE.instance.username);
                    // The password is stored under a key built from the username, e.g. user "u1"
                    // gives "PASSWORD_u1".
                    ConfigStore.saveConfig((new StringBuffer().append("PASSWORD_").append(MORANGE.instance.username)).toString(), MORANGE.instance.password);
                    showCredentials();
                    return;

                default:
                    StreamUtil.showScreenWithText(BaseScreen.display.currentScreen, Strings.get("Registration failed.") + " " + Strings.get("Please try again later."), true);
                    break;
                }          
            } catch(Exception exc) {
                BaseScreen.display.currentScreen.clearTitle();
                // The exception is logged before the message screen is shown.
                mng.log.logException(exc);
                StreamUtil.showScreenWithText(BaseScreen.display.currentScreen, 
                                                 (new StringBuffer())
                                                 .append(Strings.get("Unable to connect to server."))
                                                 .append(" ")
                                                 .append(Strings.get("Please check network connection."))
                                                 .toString(), true);
                return;
            }
        }
	}

	/**
	 * Shows the username and password as a note, waits 500 ms and ignores any interruption, then
	 * starts automatic login.
	 */
	private static void showCredentials() {
        StreamUtil.showScreen(BaseScreen.display.currentScreen, (new StringBuffer()).append(Strings.get("Please take note")).append(":\n").append(Strings.get("Username")).append(": ").append(MORANGE.instance.getFullUsername()).append("\n").append(Strings.get("Password")).append(": ").append(MORANGE.instance.password).toString(), true, 1);
        try {
            Thread.sleep(500L);
        }
        catch(Exception exception) { }
        MORANGE.instance.autoLogin(true);
	}
}
