/*
 * Serves the home screen's lifecycle callbacks and the "mohomepage:" URL scheme, passing most of
 * the work to HomePortal. Construction registers the instance with ComponentRegistry and as the
 * scheme's handler in ListScreen, and ensureCreated keeps a single shared instance. accepts strips
 * the scheme and turns commands such as GoHome, Refresh, DoLogin, ShowLogin and ShowSettings, with
 * query parameters parsed using a tab separator, into home navigation, a background login or the
 * settings screen.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

public final class HomePageHandler implements HomeScreen, StringAcceptor, Stateful {
   /**
    * Set only by ensureCreated.
    */
   public static HomePageHandler instance;

   public HomePageHandler() {
      ComponentRegistry.register(this);
      ListScreen.registerProtocol("mohomepage", this);
   }

   public static void ensureCreated() {
      if (instance == null) {
         instance = new HomePageHandler();
      }
   }

   public final String getInterfaceName() {
      return "HomeInterface";
   }

   /**
    * Before the app has loaded it shows the welcome screen instead. Once loaded, a home page that
    * is already current is left alone, and a current BrowserPage is reset. It then navigates to
    * the browser's page, or to the active tab's page when a tab strip exists, unless a BrowserPage
    * whose tab has commands enabled is showing.
    */
   public final void onShow() {
      if (MORANGE.instance.loaded) {
         BaseScreen current = BaseScreen.display.currentScreen;
         if (HomePortal.getInstance().getHomePage().isCurrent()) {
            return;
         }

         if (current instanceof BrowserPage) {
            ((BrowserPage)current).reset();
         }

         if (!(current instanceof BrowserPage) || !((BrowserPage)current).tab.commandsEnabled) {
            TabStrip tabStrip;
            if ((tabStrip = HomePortal.getInstance().browser.currentPage.getTabStrip()) == null) {
               BaseScreen.display.navigateTo(HomePortal.getInstance().browser.currentPage, 2);
            } else {
               BaseScreen.display.navigateTo(tabStrip.getCurrentEntry().panel.currentPage, 2);
            }
         }

      } else {
         WelcomeScreen.getInstance().showOnDisplay();
      }
   }

   public final boolean showsThrobber() {
      return HomePortal.getInstance().browser.currentPage.isCurrent();
   }

   /**
    * The throbber task is removed on hide and close and added again on back.
    */
   public final void onHide() {
      Throbber.removeTask(this);
   }

   public final void onBack() {
      Throbber.addTask(this);
   }

   /**
    * Returns to the portal only when logged in or when the welcome screen is current.
    */
   public final void onClose() {
      Throbber.removeTask(this);
      if (LoginManager.getInstance().isLoggedIn() || BaseScreen.display.currentScreen instanceof WelcomeScreen) {
         HomePortal.getInstance().showOnDisplay();
      }

   }

   public final void onDispose() {
      HomePortal.getInstance().showHome();
   }

   public final void addItem(ListRow item) {
      HomePortal.getInstance().addEvent(item);
   }

   public final void selectItem(int index) {
      HomePortal.getInstance().removeEvent(index);
   }

   public final ListScreen getForm() {
      return HomePortal.getInstance().getHomePage();
   }

   /**
    * Any non-empty command after the prefix returns true, whether recognised or not; a different
    * prefix or an empty command returns false.
    */
   public final boolean accepts(String url) {
      if (!TextUtil.startsWithIgnoreCase(url, "mohomepage:")) {
         return false;
      } else {
         String command;
         if (TextUtil.isEmpty(command = url.substring("mohomepage:".length()))) {
            return false;
         } else if (TextUtil.startsWithIgnoreCase(command, "GoHome")) {
            MORANGE.refreshHomeView();
            // Any text past "GoHome?" also triggers onConnected; plain "GoHome" only refreshes the
            // home view.
            if (command.length() > "GoHome?".length()) {
               HomePortal.getInstance().onConnected();
            }
         } else if (TextUtil.startsWithIgnoreCase(command, "Refresh")) {
            boolean force = false;
            // Example: "Refresh?force=1" yields query "force=1", so force becomes true; plain
            // "Refresh" navigates home without forcing.
            if (command.length() > "Refresh?".length()) {
               String query = command.substring("Refresh?".length());
               Hashtable params = new Hashtable();
               TextUtil.parseParams(query, params, "\t");
               force = "1".equals((String)params.get("force"));
            }

            HomePortal.getInstance().navigateHome(force);
         } else if (TextUtil.startsWithIgnoreCase(command, "DoLogin")) {
            String query = command.length() > "DoLogin?".length() ? command.substring("DoLogin?".length()) : null;
            Hashtable params = new Hashtable();
            if (query != null) {
               TextUtil.parseParams(query, params, "\t");
            }

            String loginUser = (String)params.get("username");
            String loginPass = (String)params.get("password");
            // Login starts only when both username and password are non-empty; otherwise the
            // command is still accepted and nothing happens.
            if (!TextUtil.isEmpty(loginUser) && !TextUtil.isEmpty(loginPass)) {
               // Runs on a new thread so accepts returns at once. In order, it reloads everything,
               // stores the user as both last and default user, resets the login manager and then
               // logs in.
               Thread loginThread = new Thread() {
                  private final String username = loginUser;
                  private final String password = loginPass;

                  public final void run() {
                     MORANGE.instance.reloadAll();
                     ConfigStore.saveConfig("LAST_USER", this.username);
                     ConfigStore.saveConfig("DEFAULT_USER", this.username);
                     LoginManager.getInstance().reset();
                     MORANGE.instance.login(this.username, this.password, true);
                  }
               };
               loginThread.start();
            }
         } else {
            Hashtable params;
            if (TextUtil.startsWithIgnoreCase(command, "ShowLogin")) {
               String query = command.length() > "ShowLogin?".length() ? command.substring("ShowLogin?".length()) : null;
               params = new Hashtable();
               if (query != null) {
                  TextUtil.parseParams(query, params, "\t");
               }

               // Missing parameters are passed on as null.
               MORANGE.startAction((String)params.get("username"), (String)params.get("password"));
            } else if (TextUtil.startsWithIgnoreCase(command, "ShowSettings")) {
               String query = command.length() > "ShowSettings?".length() ? command.substring("ShowSettings?".length()) : null;
               params = new Hashtable();
               if (query != null) {
                  TextUtil.parseParams(query, params, "\t");
               }

               String module = (String)params.get("module");
               // An empty module or "all" opens the whole settings screen; any other name goes to
               // closeCallback.
               if (!TextUtil.isEmpty(module) && !TextUtil.equalsIgnoreCase(module, "all")) {
                  SettingsScreen.ensureInstance().closeCallback(module);
               } else {
                  SettingsScreen.ensureInstance().showOnDisplay();
               }
            }
         }

         return true;
      }
   }

}
