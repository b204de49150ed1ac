/*
 * Builds the login screen: a username field, a password field, an optional External Server toggle,
 * an Auto login checkbox and Login and Retrieve Password buttons or commands. Submitting checks
 * the fields, stores the last user and the default user, and in debug mode can switch the server
 * lists once. It then starts a thread that runs the login. pendingUser and pendingPassword carry
 * the credentials from submitLogin to run. The static serverOverridden flag is shared by every
 * instance, so once the servers are switched, later forms leave out the toggle.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class LoginForm extends ListScreen implements Runnable {

	public static UpdateListener loginListener;
	
    private static boolean serverOverridden = false;

	private MORANGE settings = MORANGE.instance;

    private Command loginCommand;

    private Command retrievePasswordCommand;

    private ListWidget autoLoginItem;

    private LinkWidget usernameField;

    private LinkWidget passwordField;

    private ListWidget externalServerItem;

    private String pendingUser;

    private String pendingPassword;

    public LoginForm(String u, String p) {
		super(Strings.get("Login"), null, false);
        if(!ResetPwdUrlAction.setup()) {
            ResetPwdSmsAction.setup();
        }
        loginCommand = new Command(Strings.get("Login"), 1, okCommand.getPriority());
        retrievePasswordCommand = new Command(Strings.get("Retrieve Password"), 1, okCommand.getPriority() + 1);
        // w is the label width, the wider of the two labels, so both fields line up.
        int w = Math.max(font.stringWidth(Strings.get("Username")), font.stringWidth(Strings.get("Password")));
        if(TextUtil.isEmpty(u)) {
            u = ConfigStore.loadConfig("LAST_USER");
        }
        // Removes the default-domain suffix twice, then the configured domain, so the field shows
        // the name without a domain.
        String user = TextUtil.removeSuffix(TextUtil.removeSuffix(u, Strings.defaultDomain), Strings.defaultDomain);
        if(!TextUtil.isEmpty(settings.domain)) {
            user = TextUtil.removeSuffix(user, settings.domain);
        }
        // The configured prefix is used only when no name was given and none was stored.
        if(TextUtil.isEmpty(user) && !TextUtil.isEmpty(settings.usernamePrefix)) {
            user = settings.usernamePrefix;
        }
        usernameField = new LinkWidget(this, Strings.get("Username"), null, user, 64, 0x80001, true, w);
        passwordField = new LinkWidget(this, Strings.get("Password"), null, p, MORANGE.instance.hasPassword ? -1 : 16, 0x90000, true, w);
		if(MORANGE.instance.debug && !serverOverridden) {
			externalServerItem = new ListWidget(this, Strings.get("External Server"), false);
        }
        autoLoginItem = new ListWidget(this, Strings.get("Auto login for me"), true);
    	appendItem(usernameField);
    	if(!TextUtil.isEmpty(settings.domain) && settings.showPtr) {
    		// Adds spaces so the domain lines up under the field value: 2 + w / space width, e.g.
    		// w=60 and a 4-pixel space give 17 spaces.
    		addRow((new StringBuffer().append(TextUtil.repeatChar(' ', 2 + w / font.charWidth(' ')))).append(settings.domain).toString());
    	}
    	appendItem(passwordField);
    	addPlaceholder();
    	if(MORANGE.instance.debug && !serverOverridden) {
    		appendItem(externalServerItem);
    	}
    	appendItem(autoLoginItem);
    	// In right-to-left layouts the buttons are added here; otherwise setupItems arranges them.
    	if(Widget.rtl) {
            appendItem(new ButtonWidget(this, loginCommand, 3));
    		if(loginListener != null) {
                appendItem(new ButtonWidget(this, retrievePasswordCommand, 3));
    		}
    	} else {
    		setupItems();
    	}
    	fireItemChange(usernameField);
    }

	private boolean submitLogin() {
		// The name is lowercased before it is checked, saved and used to log in.
		String user = usernameField.getText().toLowerCase();
		String pass = passwordField.getText();
		if(!TextUtil.isEmpty(user) && !TextUtil.isEmpty(pass)) {
            // With numericUsernames set, a name such as "12ab" is rejected and no login thread
            // starts.
            if (settings.numericUsernames && !TextUtil.isEmpty(user) &&
                !TextUtil.isDigits(user))
                {
                    showWithType(Strings.get("Illegal username."), 1);
                    return false;
                }
            String domainUser = MORANGE.appendDomain(user);
            ConfigStore.saveConfig("LAST_USER", domainUser);
            // The default user stays empty unless Auto login is checked, and is saved either way.
            MORANGE.instance.defaultUser = autoLoginItem.checked ? domainUser : "";
            ConfigStore.saveConfig("DEFAULT_USER", MORANGE.instance.defaultUser);
			// The same flags that decided whether externalServerItem was created guard this read.
			if(!serverOverridden && settings.debug && externalServerItem.checked) {
				SyncConnection.internetServers = new String[] {
					"socket://chat.example:4018"
				};
				SyncConnection.centerServers = SyncConnection.wapServers = new String[] {
					"http://wap.example:8080"
				};
				serverOverridden = true;
			}
			// These fields are read by run on the new thread.
			pendingUser = domainUser;
			pendingPassword = pass;
			(new Thread(this)).start();
			return true;
		} else {
			showWithType(Strings.get("Please input username and password."), 1);
		}
		return false;
	}

    public final void addCommands(Vector vec) {
    	addCommandSorted(vec, loginCommand);
    	if(loginListener != null) {
    		addCommandSorted(vec, retrievePasswordCommand);
        }
    }

    /**
     * Returns true only for Retrieve Password; the login command returns false even after
     * submitLogin runs.
     */
    public final boolean onCustomCommand(Command cmd) {
        boolean flag = false;
    	if(cmd == loginCommand)
        {
            submitLogin();
        }
    	if(cmd == retrievePasswordCommand) 
        {
            UpdateListener updlst = loginListener;
            if(updlst != null)
                updlst.notifyUpdate();
            flag = true;
        }
        return flag;
    }

    /**
     * The left soft key shows Login only when no retrieve-password listener is set.
     */
    public final String getLeftCommandLabel() {
        if(loginListener == null) {
            return loginCommand.getLabel();
        } else {
            return null;
        }
    }

    /**
     * Without a listener, the primary action submits the login at once and reports true.
     */
    public final boolean isPrimaryEnabled() {
        if(loginListener == null) {
            submitLogin();
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Runs on the thread started by submitLogin, preparing the login manager before logging in.
	 */
	public final void run() {
		LoginManager.getInstance().prepare();
		settings.login(pendingUser, pendingPassword, true);
	}
}
