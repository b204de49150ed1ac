/*
 * Shows the pre-login home screen: a welcome header, an optional connection choice with two
 * sections, an optional login prompt, and Login, Register Now, Feel It and Exit buttons, each
 * included or left out by flags on MORANGE.instance. showOnDisplay builds the items on first show,
 * then may open a read-only end-user licence screen. Button presses go to onItemAction, which
 * hands off to MORANGE or RegisterSms, and the Settings and Exit commands go to onCustomCommand. A
 * single shared instance comes from getInstance.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class WelcomeScreen extends ListScreen {
   public static WelcomeScreen instance;
   /**
    * When null, Register Now starts registration through MORANGE; otherwise it sends the
    * registration SMS.
    */
   public static RegisterSms registration = null;
   private Command settingsCommand;
   private Command exitCommand;
   private TextItem welcomeItem;
   private Section registerButton;
   private ChoiceField homeButtonLogin;
   private Section bannerItem;
   private ListRow registerNowButton;
   private ListRow loginButton;
   private ListRow loginPromptItem;
   private ListRow feelItButton;
   private ListRow exitButton;
   /**
    * Read once from the HomeBigButtons property; any value other than '1' gives compact buttons,
    * and an absent property counts as '1'.
    */
   public static final boolean bigButtons = MORANGE.instance.getPropertyOrDefault("HomeBigButtons", "1").equals("1");

   public WelcomeScreen() {
      this.setTitleText(Strings.appName);
      Image image;
      // The icon is set only when the HOME image loaded as something other than the placeholder
      // image.
      if((image = ImageCache.get(ImageCache.HOME)) != null && image != ImageCache.placeholder) {
         this.setIcon(image);
      }

      this.settingsCommand = new Command(Strings.get("Settings"), 1, 1);
      this.exitCommand = new Command(Strings.get("Exit"), 1, 1000);
      RegisterSms.prepare();
   }

   public static synchronized WelcomeScreen getInstance() {
      if(instance == null) {
         instance = new WelcomeScreen();
      }

      return instance;
   }

   public final void showOnDisplay() {
      this.buildItems();
      super.showOnDisplay();
      super.previousState = null;
      InfoScreen licenseScreen;
      // The licence is shown when a TermFile property is set and TERMS_ACCEPTED is '0' or unset;
      // the screen is created and filled here.
      if(!TextUtil.isEmpty(MORANGE.instance.getAppProperty("TermFile")) && ConfigStore.loadConfigWithDefault("TERMS_ACCEPTED", "0").equals("0")) {
         (licenseScreen = new InfoScreen(Strings.get("END-USER LICENSE"), null)).readOnly = true;
         licenseScreen.loadFromResource(MORANGE.instance.getAppProperty("TermFile"));
      }

   }

   private ListRow createHomeButton(String label) {
      ListRow button;
      (button = new ListRow(this, "", "", "", 2, null, null)).setUrl("URL");
      // Big buttons get flag 2 and put the label in the title; compact buttons put it in the first
      // line.
      button.addFlags(bigButtons?2:0);
      if(bigButtons) {
         button.setTitleText(Strings.get(label));
      } else {
         button.setFirstLine(Strings.get(label));
      }

      return button;
   }

   private void buildItems() {
      // Items are built only when the list is empty, so later shows keep the existing rows; each
      // widget is created once and reused.
      if(this.items.isEmpty()) {
         String loginPrompt;
         if(this.welcomeItem == null) {
            this.welcomeItem = this.addField(Strings.get("Welcome"), 391, Colors.headerColor, -1);
         }

         // Style bit 8 is cleared on every build, whether or not the item was just created.
         this.welcomeItem.removeStyle(8);
         if(this.homeButtonLogin == null) {
            this.homeButtonLogin = SyncConnection.buildConnectionChoice(this);
            this.homeButtonLogin.label = "";
         }

         // The same three flags guard creation here and appending below, so the sections and the
         // connection choice are null only in builds that never append them.
         if(!MORANGE.instance.noConnectionTypeBeforeLogin && !MORANGE.instance.wapOnly && !MORANGE.instance.internetOnly) {
            if(this.registerButton == null) {
               this.registerButton = new Section(this, "", this.getBackgroundColor(), true, (byte)1);
               this.registerButton.setOpen(true);
            }

            if(this.bannerItem == null) {
               this.bannerItem = new Section(this, "", 16777215, true, (byte)2);
            }
         }

         if(this.registerNowButton == null) {
            this.registerNowButton = createHomeButton("Register Now");
         }

         // The prompt row is created once; its text is the LoginPrompt property value looked up as
         // a string key.
         if(!TextUtil.isEmpty(loginPrompt = MORANGE.instance.getAppProperty("LoginPrompt")) && this.loginPromptItem == null) {
            this.loginPromptItem = new ListRow(this, Strings.get(loginPrompt), "", 10, null, null);
         }

         if(this.loginButton == null) {
            this.loginButton = createHomeButton("Login");
         }

         if(this.feelItButton == null) {
            this.feelItButton = createHomeButton("Feel It");
         }

         if(this.exitButton == null) {
            this.exitButton = createHomeButton("Exit");
         }

         // The list is reset and scrolled to the top before the rows are appended in display
         // order.
         this.reset();
         this.scrollTo(0);
         this.appendItem(this.welcomeItem);
         if(!MORANGE.instance.noConnectionTypeBeforeLogin && !MORANGE.instance.wapOnly && !MORANGE.instance.internetOnly) {
            this.appendItem(this.registerButton);
            this.appendItem(this.homeButtonLogin);
            this.appendItem(this.bannerItem);
         }

         if(this.loginPromptItem != null) {
            this.appendItem(this.loginPromptItem);
         }

         this.appendItem(this.loginButton);
         if(!MORANGE.instance.noRegistration) {
            this.appendItem(this.registerNowButton);
         }

         // Feel It needs both registration and auto-registration allowed; Register Now needs only
         // registration.
         if(!MORANGE.instance.noRegistration && !MORANGE.instance.noAutoRegistration) {
            this.appendItem(this.feelItButton);
         }

         this.appendItem(this.exitButton);
      }

   }

   public final void addCommands(Vector commands) {
      super.addCommands(commands);
      // The inherited back command is removed; goBack is overridden to call hideBase instead.
      commands.removeElement(backCommand);
      addCommandSorted(commands, this.settingsCommand);
      addCommandSorted(commands, this.exitCommand);
   }

   public final boolean onCustomCommand(Command command) {
      if(command == this.exitCommand) {
         MORANGE.instance.destroyApp(true);
      } else {
         if(command != this.settingsCommand) {
            return false;
         }

         SettingsScreen.ensureInstance().showOnDisplay();
      }

      return true;
   }

   public final void goBack() {
      this.hideBase();
   }

   public final void fireItemChange(Widget item) {
      if(item == this.homeButtonLogin) {
         // A change of the connection choice is applied at once to MORANGE's connection.
         MORANGE.instance.connection.applyConnectionType(this.homeButtonLogin);
      } else {
         super.fireItemChange(item);
      }
   }

   public final boolean onItemAction(Widget item) {
      if(item == this.registerNowButton) {
         if(registration == null) {
            MORANGE.instance.startRegistration();
         } else {
            RegisterSms.sendRegisterSms();
         }
      } else if(item == this.loginButton) {
         MORANGE.startAction(MORANGE.instance.username, MORANGE.instance.password);
      } else if(item == this.feelItButton) {
         MORANGE.instance.loadStoredCredentials();
      } else if(item == this.exitButton) {
         MORANGE.instance.destroyApp(true);
      }

      // Every item press is reported as handled, including items not matched above.
      return true;
   }

   public final String getFooterText() {
      return " ";
   }

   public final boolean isSelectable() {
      return true;
   }

   static {
      instance = null;
   }
}
