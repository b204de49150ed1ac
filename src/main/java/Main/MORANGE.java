package Main;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.ActivityTimerTask;
import unnamed.AppComponent;
import unnamed.BBManagerLocator;
import unnamed.BaseScreen;
import unnamed.CacheListener;
import unnamed.CaptureSupport;
import unnamed.ChatAccounts;
import unnamed.ChoiceField;
import unnamed.ComponentRegistry;
import unnamed.ConfigStore;
import unnamed.ContactsList;
import unnamed.DataParser;
import unnamed.DebugScreen;
import unnamed.FriendManager;
import unnamed.GeneralSettings;
import unnamed.HomeScreen;
import unnamed.HomePortal;
import unnamed.ImageCache;
import unnamed.IndexedRecordStore;
import unnamed.InfoScreen;
import unnamed.LoginForm;
import unnamed.LoginManager;
import unnamed.ListScreen;
import unnamed.MediaSupport;
import unnamed.NoOpCallbacks;
import unnamed.RecordStoreWrapper;
import unnamed.RegisterTask;
import unnamed.ResourceCache;
import unnamed.SettingsChangeHandler;
import unnamed.StoreMaintenanceTask;
import unnamed.StreamUtil;
import unnamed.StringAcceptor;
import unnamed.Strings;
import unnamed.SyncConnection;
import unnamed.SyncHandler;
import unnamed.TextUtil;
import unnamed.TimeFormatter;
import unnamed.Tokenizer;
import unnamed.UiCallback;
import unnamed.VariableStore;
import unnamed.VideoSnapshot;
import unnamed.WebInterface;
import unnamed.WebScreen;

public class MORANGE extends MIDlet implements Runnable, StringAcceptor {
    public static MORANGE instance;
    public DebugScreen log;
    public SyncConnection connection;
    public String username;
    public String password;
    public int mode;
    public int counter;
    public Display display;
    private boolean started;
    public boolean loaded;
    public SyncHandler audioPlayer;
    public Timer timer;
    public Vector visitedUrls = new Vector();
    private Vector components;
    private long lastAlertTime = 0;
    public static boolean vibrationEnabled;
    public static boolean audioAlertEnabled;
    public static boolean flashBacklightEnabled;
    public static boolean bringToForeground;
    public static boolean popupAlertEnabled;

    public boolean hasPassword = true;
    public boolean showPtr = true;

    public String domain = null;

    public boolean cameraSupported = true;

    public String subVersion = null;
    public String versionTag = null;
    public boolean numericUsernames = false;

    public long keepAliveInterval;

    public String serverUrl;

    public boolean wapOnly = false;
    public boolean internetOnly = false;
    public boolean noRegistration = false;
    public boolean noAutoRegistration = false;
    public int limit = 400;
    public boolean fullScreenSplash = false;
    public boolean noApps = false;
    public String systemInfo = null;
    public boolean noStandby = false;
    public boolean hideEnabled = false;
    public boolean defaultOffline = false;
    public boolean defaultUseProxy = true;
    public boolean noImageShadow = false;
    public boolean noConnectionTypeBeforeLogin = false;
    public boolean showOnlineSettings = true;

    public String vipUpgradeUrl = null;
    public boolean debug = false;
    public boolean debugExtended = false;
    public boolean saveImage = true;
    public String usernamePrefix = null;
    public boolean transientBannerOnly = false;

    public static final int[] volumeLevels = {
        20, 40, 60, 80, 100
    };
    public static final String[] volumeLabels = {
        "+----", "++---", "+++--", "++++-", "+++++"
    };

    public int volumeIndex = 4;
    public volatile String clockText;

    private ActivityTimerTask clockTask;

    public long freeMemory;

    private Vector syncedComponents = new Vector();
    private String lastSyncedUser = null;
    private Vector listeners = new Vector();
    public String defaultUser;

    public final void updateMemory() {
        freeMemory = StreamUtil.runtime.freeMemory();
    }

    public static void logMessage(String message) {
        if (instance != null && instance.log != null) {
            instance.log.logLine(message);
        }
    }

    public static void logDetail(String message, boolean detail) {
        if (instance != null && instance.log != null) {
            instance.log.logMessage(message);
        }
    }

    public MORANGE() {
        instance = this;
        loaded = false;
        username = "";
        password = "";
        started = false;

        String hashedPassword = instance
                .getAppProperty("HashedPassword");
        hasPassword = !TextUtil.equalsNonEmpty(hashedPassword, "0");

        domain = getAppProperty("Domain");
        if (!TextUtil.isEmpty(domain)) {
            domain = new StringBuffer().append("@").append(domain).toString();
        }

        "1".equals(getAppProperty("PtrKeepEmail"));
        showPtr = "1"
                .equals(getPropertyOrDefault("ShowPtr", "1"));
        keepAliveInterval = TextUtil.parseIntOr(super
                .getAppProperty("KeepAlive"), 10, 600000);

        getAppProperty("WAPPortalUrl");
        getAppProperty("WAPPortalText");

        "1".equals(getPropertyOrDefault("AddCredit", "0"));
        "1".equals(getPropertyOrDefault("ShowExp", "0"));
        "1".equals(getPropertyOrDefault("ShowStartHelp", "0"));
        "1".equals(getPropertyOrDefault("ShowStartRegLater", "1"));

        cameraSupported = "1".equals(getPropertyOrDefault(
                "SupportCamera", "1"));

        versionTag = getAppProperty("VerTag");
        subVersion = getPropertyOrDefault("SubV", "");

        "1".equals(getPropertyOrDefault("UpgradeAccount", "1"));
        numericUsernames = "1".equals(getPropertyOrDefault(
                "NumericU", "0"));

        "1".equals(getPropertyOrDefault("Recommend", "1"));
        serverUrl = getAppProperty("BSU");

        wapOnly = "1".equals(getPropertyOrDefault("WapOnly", "0"));
        internetOnly = "1".equals(getPropertyOrDefault(
                "InternetOnly", "0"));
        noRegistration = TextUtil.equalsNonEmpty(getAppProperty("NoReg"), "1");
        noAutoRegistration = TextUtil.equalsNonEmpty(getAppProperty("NoAutoReg"), "1");
        fullScreenSplash = "1".equals(getPropertyOrDefault(
                "FullScreenSplash", "0"));
        noApps = "1".equals(getPropertyOrDefault("NoApps", "0"));
        "1".equals(getPropertyOrDefault("ForceAlertBanner", "0"));

        "1".equals(getPropertyOrDefault("ShowGoOffline", "0"));
        "1".equals(getPropertyOrDefault("HideDetailedSettings", "0"));
        "1".equals(getPropertyOrDefault("HideCameraSettings", "0"));
        "1".equals(getPropertyOrDefault("HideAudioSettings", "0"));

        noStandby = "1".equals(getPropertyOrDefault("NoStandby",
                "0"));

        hideEnabled = "1".equals(getPropertyOrDefault(
                "EnableHide", "0"));
        defaultOffline = "1".equals(getPropertyOrDefault(
                "DefaultOffline", "0"));
        "1".equals(getPropertyOrDefault("DoNotShowOffline", "0"));

        defaultUseProxy = "1".equals(getPropertyOrDefault(
                "DefaultUseProxy", "1"));

        noImageShadow = "1".equals(getPropertyOrDefault(
                "NoImageShadow", "0"));

        "1".equals(getPropertyOrDefault("HideGoOnline", "0"));

        noConnectionTypeBeforeLogin = "1".equals(getPropertyOrDefault(
                "NoConnectionTypeBeforeLogin", "0"));

        "1".equals(getPropertyOrDefault("NeedActivate", "0"));

        showOnlineSettings = "1".equals(getPropertyOrDefault(
                "ShowOnlineSettings", "1"));

        vipUpgradeUrl = getAppProperty("VipUpgradeUrl");

        debug = "1".equals(getPropertyOrDefault("DEBUG", "0"));
        debugExtended = "1".equals(getPropertyOrDefault("DEBUGEX", "0"));
        saveImage = "1".equals(getPropertyOrDefault("SaveImage", "1"));

        usernamePrefix = getAppProperty("UsernamePrefix");

        transientBannerOnly = "1".equals(getPropertyOrDefault("TransientBannerOnly", "0"));

        instance.getClass().getName();
        Strings.loadTables();

        NoOpCallbacks callbacks = new NoOpCallbacks();

        display = Display.getDisplay(this);

        connection = new SyncConnection(this);

        components = new Vector();

        audioPlayer = MediaSupport.getPlayerFactory();

        clockTask = new ActivityTimerTask();
        log = null;
        timer = new Timer();

        ListScreen.registerProtocol("$", this);
    }

    public final String getPropertyOrDefault(String key, String defaultValue) {
        String temp = getAppProperty(key);
        return TextUtil.isEmpty(temp) ? defaultValue : temp;
    }

    public void startApp() {
        if (started) {
            refreshDisplay();
            return;
        }

        started = true;

        LoginManager.getInstance().setLoaded(false);

        LoginManager.getInstance().show();

        new Thread(this).start();
    }

    public static void openWebPage(String url, String message) {
        BaseScreen cl = BaseScreen.display.currentScreen;
        cl.showWithoutData(Strings.get("Please wait") + "...");
        String pageUrl;
        try {
            pageUrl = DataParser.resolveUrl(url);
        } catch (Exception e) {
            pageUrl = null;
        }
        if (TextUtil.isEmpty(pageUrl)) {
            cl.showWithType(Strings
                    .get("Unable to connect to server.")
                    + " "
                    + Strings.get("Please check network connection."), 1);
            return;
        }

        StringBuffer s = new StringBuffer();
        s.append(pageUrl);
        s.append(pageUrl.indexOf("?") > 0 ? "&" : "?");
        s.append("lang=" + TextUtil.urlEncode(TextUtil.language));
        s.append(TextUtil.isEmpty(instance.domain) ? ""
                : ("&domain=" + TextUtil
                        .urlEncode(instance.domain)));
        s.append("&version=" + TextUtil.urlEncode(Strings.fullVersion));
        if (!TextUtil.isEmpty(instance.versionTag)) {
            s.append("&tag=").append(TextUtil.urlEncode(instance.versionTag));
        }
        if (!TextUtil.isEmpty(message)) {
            s.append("&").append(message);
        }
        pageUrl = s.toString();
        cl.clearTitle();
        if (cl.dirty) {
            return;
        }
        if (!TextUtil.isEmpty(pageUrl) && TextUtil.startsWithIgnoreCase(pageUrl, "http")) {
            WebInterface browser = (WebInterface) ComponentRegistry.lookup("WebInterface");
            browser.open(null, pageUrl, true, true);
            return;
        }
        cl.showWithType(Strings.get("Cannot retrieve the page.") + " " + Strings.get("Please try again later."), 1);
    }

    private void playSound(String path) {
        if (this.audioPlayer != null) {
            this.audioPlayer.notifyError(path, volumeLevels[volumeIndex]);
        }
    }

    public final int getVolumeLevel() {
        return volumeLevels[volumeIndex];
    }

    public final boolean isSpecialMode() {
        return mode == 1;
    }

    public static boolean isMobileUrl(String url) {
        return !TextUtil.isEmpty(url) && url.startsWith("m.");
    }

    public final void alertThrottled(int minInterval, int duration, boolean toForeground, boolean vibrate,
            boolean flashBacklight, String soundPath) {
        if ((System.currentTimeMillis() - this.lastAlertTime) < minInterval) {
            return;
        }
        alert(duration, toForeground, vibrate, flashBacklight, soundPath);
    }

    public final void alert(int duration, boolean toForeground, boolean vibrate, boolean flashBacklight,
            String soundPath) {
        if (!vibrate && TextUtil.isEmpty(soundPath) && !flashBacklight) {
            return;
        }

        if (toForeground) {
            Displayable d = display.getCurrent();
            if (d != null && !d.isShown()) {
                refreshDisplay();
            }
        }

        // At most one alert every 10 seconds
        if ((System.currentTimeMillis() - this.lastAlertTime) >= (10 * 1000)) {
            if (vibrate) {
                display.vibrate(duration);
            }

            if (flashBacklight) {
                display.flashBacklight(duration);
            }

            if (!TextUtil.isEmpty(soundPath)) {
                playSound(soundPath);
            }
            this.lastAlertTime = System.currentTimeMillis();
        }
    }

    public final synchronized void initComponents() {
        this.loaded = true;

        Vector components = this.components;

        // If user has changed, clear synced components
        if (!TextUtil.equalsNonEmpty(lastSyncedUser, username)) {
            syncedComponents.removeAllElements();
            lastSyncedUser = username;
        }

        // Initialize components not yet synced for this user
        for (int i = 0; i < components.size(); i++) {
            UiCallback c = (UiCallback) components.elementAt(i);
            if (!syncedComponents.contains(c)) {
                syncedComponents.addElement(c);
                c.onSelect(username);
                c.loadFromStore();
            }
        }
    }

    public final synchronized void refreshComponents() {
        Vector components = this.components;
        for (int i = 0; i < components.size(); i++) {
            UiCallback c = (UiCallback) components.elementAt(i);
            c.onConnected();
        }
    }

    public final void resumeComponents() {
        Vector components = this.components;
        for (int i = 0; i < components.size(); i++) {
            UiCallback c = (UiCallback) components.elementAt(i);
            c.onDisconnected();
        }
    }

    public static String appendDomain(String s) {
        if (!TextUtil.isEmpty(instance.domain)) {
            return new StringBuffer().append(s).append(instance.domain).toString();
        }
        return s.indexOf('@') >= 0 ? s : new StringBuffer().append(s).append(Strings.defaultDomain).toString();
    }

    public final String getFullUsername() {
        String s = TextUtil.removeSuffix(username, Strings.defaultDomain);
        if (!TextUtil.isEmpty(domain)) {
            if (!instance.showPtr) {
                s = TextUtil.removeSuffix(username, domain);
            }
        }
        return s;
    }

    public static void startAction(String value, String url) {
        LoginForm loginForm = new LoginForm(value, url);
        loginForm.showOnDisplay();
    }

    public final void startRegistration() {
        String regInfo = getAppProperty("RegInfo");
        if (!TextUtil.isEmpty(regInfo)) {
            InfoScreen mm = new InfoScreen(Strings.get("Registration"), null);
            mm.showText(regInfo);
        } else {
            // a new user: not the one logged out last (RegisterTask shows set credentials instead of registering)
            this.username = null;
            this.password = null;
            new Thread(new RegisterTask()).start();
        }
    }

    public final void updateView() {
        if (connection.isStopped()) {
            updateHome();
            resumeComponents();
            return;
        }
        if (connection.loginState == 1) {
            connection.sendKeepAlive();
        }
        connection.suspend();
    }

    public final void reloadAll() {
        this.loaded = false;
        updateView();

        notifyListeners(true);

        refreshHomeView();
    }

    public final void loadStoredCredentials() {
        this.username = null;
        this.password = null;
        String backup = ConfigStore.loadConfig("UNREGISTERED_USERNAME");
        if (!TextUtil.isEmpty(backup)) {
            String pwd = ConfigStore.loadConfig("PASSWORD_"
                    + backup);
            if (!TextUtil.isEmpty(pwd)) {
                instance.username = backup;
                instance.password = pwd;
            }
        }

        Thread t = new Thread(new RegisterTask());
        t.start();
    }

    public final void autoLogin(boolean connect) {
        if (TextUtil.isEmpty(username) || TextUtil.isEmpty(password)) {
            defaultUser = ConfigStore.loadConfig("DEFAULT_USER");
            String defPwd = ConfigStore.loadConfig("PASSWORD_"
                    + defaultUser);

            if (TextUtil.isEmpty(defaultUser) || TextUtil.isEmpty(defPwd)) {
                HomeScreen home = (HomeScreen) ComponentRegistry
                        .lookup("HomeInterface");
                if (home != null) {
                    home.onDispose();
                }
            } else {
                login(defaultUser, defPwd, connect);
            }
        } else {
            login(username, password, connect);
        }
    }

    private void verifyAndLogin(String u, String p) {
        String storedPwd = ConfigStore.loadConfig("PASSWORD_"
                + u);
        if (TextUtil.equalsNonEmpty(storedPwd, p)) {
            instance.username = u;
            instance.password = p;
            initComponents();
            HomeScreen home = (HomeScreen) ComponentRegistry
                    .lookup("HomeInterface");
            if (home != null) {
                home.onDispose();
            }
        }
    }

    public final void login(String u, String p, boolean connect) {
        if (!loaded) {
            verifyAndLogin(u, p);
        }

        if (connect) {
            this.connection.setCredentials(u, p);
            this.connection.start();
        }
    }

    private UiCallback createComponent(String className) {
        try {
            Class componentClass = Class
                    .forName("morange.component." + className);
            AppComponent instance = (AppComponent) componentClass
                    .newInstance();
            return instance.getDataSource();
        } catch (Exception e) {
            log.logLine(new StringBuffer().append("[").append(className).append("] not supported.").toString());
        }

        return null;
    }

    public final void addComponent(UiCallback component) {
        if (component == null) {
            return;
        }

        if (components.contains(component)) {
            return;
        }

        components.addElement(component);
    }

    private void initializeComponents(Vector componentNames) {
        ConfigStore.openStore();

        long t = System.currentTimeMillis();
        UiCallback temp = WebScreen
                .getInstance();
        addComponent(temp);
        logMessage("1: " + (System.currentTimeMillis() - t));

        t = System.currentTimeMillis();
        temp = HomePortal.getInstance();
        addComponent(temp);
        logMessage("2: " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        temp = FriendManager
                .getInstance();
        addComponent(temp);
        logMessage("3: " + (System.currentTimeMillis() - t));

        t = System.currentTimeMillis();
        temp = ChatAccounts
                .getInstance();
        addComponent(temp);
        logMessage("4: " + (System.currentTimeMillis() - t));

        t = System.currentTimeMillis();
        temp = ContactsList
                .getInstance();
        addComponent(temp);
        logMessage("5: " + (System.currentTimeMillis() - t));

        t = System.currentTimeMillis();

        for (int i = 0; i < componentNames.size(); i++) {
            String componentName = (String) componentNames.elementAt(i);
            t = System.currentTimeMillis();
            UiCallback component = createComponent(componentName + "." + componentName.substring(0, 1).toUpperCase() + componentName.substring(1) + "Component");

            addComponent(component);
            t = System.currentTimeMillis() - t;
            log.logLine(componentName + ": " + t);
        }

        addComponent(LoginManager
                .getInstance());

        ConfigStore.closeStore();

        if (loaded) {
            initComponents();
        }

        if (connection.loginState == 1) {
            refreshComponents();
        }
    }

    public final Vector getComponentNames() {
        Vector names = new Vector();
        String tpname = getPropertyOrDefault("C", "");
        Tokenizer mat = new Tokenizer(tpname, ";");

        while (mat.hasMoreElements()) {
            names.addElement(mat.nextToken());
        }

        return names;
    }

    public final boolean isConnected() {
        return connection != null
                && connection.loginState == 1;
    }

    public final void updateClock() {
        clockText = TimeFormatter.formatTime(System.currentTimeMillis());
    }

    public static void updateHome() {
        HomeScreen home = (HomeScreen) ComponentRegistry
                .lookup("HomeInterface");
        if (home != null) {
            home.onHide();
        }
    }

    public static void updateHomeState() {
        HomeScreen home = (HomeScreen) ComponentRegistry
                .lookup("HomeInterface");
        if (home != null) {
            home.onBack();
        }
    }

    public static void clearHome() {
        HomeScreen home = (HomeScreen) ComponentRegistry
                .lookup("HomeInterface");
        if (home != null) {
            home.onClose();
        }
    }

    public static void refreshHomeView() {
        HomeScreen home = (HomeScreen) ComponentRegistry
                .lookup("HomeInterface");
        if (home != null) {
            home.onShow();
        }
    }

    // Folds the old per-section flags into one setting: it is turned on if any
    // of them was "1", and the old flags are reset to "0".
    private static void syncToggleSettings(String uiName, String[] storageNames) {
        String value;
        int enabledCount = 0;
        for (int i = 0; i < storageNames.length; i++) {
            value = ConfigStore.loadConfig(storageNames[i]);

            if ((enabledCount == 0) && !value.equals("1")) {
                enabledCount = 0;
            } else {
                enabledCount = 1;
            }

            if (!"0".equals(value)) {
                ConfigStore.saveConfig(storageNames[i], "0");
            }
        }
        if (enabledCount != 0) {
            ConfigStore.saveConfig(uiName, "1");
        }
    }

    public void run() {
        long startTime = System.currentTimeMillis();
        Vector infoVector = new Vector();

        while (BaseScreen.screenHeight == 0) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }

        BBManagerLocator.getManager();

        infoVector.addElement("S-1: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        String[] storeNames = RecordStore.listRecordStores();
        infoVector.addElement("S-2: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        IndexedRecordStore.collectIndexed(storeNames);

        infoVector.addElement("S-3: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        VariableStore.restoreNames(storeNames);

        infoVector.addElement("S-4: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        ConfigStore.openStore();

        infoVector.addElement("S-5: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        SyncConnection.loadServers();

        infoVector.addElement("S-6: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        infoVector.addElement("S1: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        syncToggleSettings("ENABLE_VIBRATION", new String[]{
                    "EMAIL_ENABLE_VIBRATION",
                    "CHAT_ENABLE_VIBRATION",
                    "HOME_ENABLE_VIBRATION"});
        vibrationEnabled = ConfigStore.loadConfigWithDefault("ENABLE_VIBRATION", "1").equals("1");

        syncToggleSettings("ENABLE_AUDIO_ALERT", new String[]{
                    "EMAIL_ENABLE_AUDIO_ALERT",
                    "CHAT_ENABLE_AUDIO_ALERT",
                    "HOME_ENABLE_AUDIO_ALERT"});
        audioAlertEnabled = ConfigStore.loadConfigWithDefault("ENABLE_AUDIO_ALERT", "1").equals("1");

        syncToggleSettings("FLASH_BACKLIGHT", new String[]{
                    "EMAIL_ENABLE_BACKLIGHT",
                    "CHAT_ENABLE_BACKLIGHT",
                    "HOME_ENABLE_BACKLIGHT"});
        flashBacklightEnabled = ConfigStore.loadConfigWithDefault("FLASH_BACKLIGHT", "0").equals("1");

        syncToggleSettings("BRING_TO_FOREGROUND", new String[]{
                    "EMAIL_BRING_TO_FOREGROUND",
                    "CHAT_BRING_TO_FOREGROUND",
                    "HOME_BRING_TO_FOREGROUND"});
        bringToForeground = ConfigStore.loadConfigWithDefault("BRING_TO_FOREGROUND", "0").equals("1");

        popupAlertEnabled = ConfigStore.loadConfigWithDefault("SHOW_POPUP", getPropertyOrDefault("DefaultShowPopupAlert", "0")).equals("1");

        if (audioAlertEnabled) {
            playSound("/misc/startup.amr");
        }
        infoVector.addElement("S2: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        String props[] = {
            System.getProperty("microedition.platform"),
            System.getProperty("device.model"),
            System.getProperty("device.name"),
            System.getProperty("software.version")};
        StringBuffer versionInfo = new StringBuffer();
        String s = "Unknown Platform";
        for (int i = 0; i < props.length; i++) {
            if (!TextUtil.isEmpty(props[i])) {
                s = props[i];
                break;
            }
        }
        versionInfo.append(s);
        versionInfo.append(' ');
        versionInfo.append("Configuration/").append(TextUtil.orDefault(System
                .getProperty("microedition.configuration"), "Unknown"));
        versionInfo.append(' ');
        versionInfo.append("Profiles/").append(TextUtil.orDefault(System
                .getProperty("microedition.profiles"), "Unknown"));
        versionInfo.append(' ');
        versionInfo.append("Encoding/").append(TextUtil.orDefault(System
                .getProperty("microedition.encoding"), "Unknown"));
        versionInfo.append(' ');
        versionInfo.append("Locale/").append(TextUtil.orDefault(System
                .getProperty("microedition.locale"), "Unknown"));
        versionInfo.append(' ');
        versionInfo.append("Lang/").append(TextUtil.language);
        versionInfo.append(' ');
        versionInfo.append("Appclient/").append(Strings.fullVersion);
        systemInfo = versionInfo.toString();

        infoVector.addElement("S2: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        clockText = TimeFormatter.formatTime(System.currentTimeMillis());

        timer.schedule(clockTask, 0, 1000);

        infoVector.addElement("S3: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        updateHome();

        infoVector.addElement("S4: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        if (log == null) {
            log = new DebugScreen();
        }

        for (int i = 0; i < infoVector.size(); i++) {
            logMessage((String) infoVector.elementAt(i));
        }

        logMessage("S5: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        volumeIndex = TextUtil
                .parseIntOr(ConfigStore.loadConfigWithDefault(
                                "VOLUME", "4"), 10, 4);
        ImageCache.fontSizeIndex = TextUtil.parseIntOr(ConfigStore.loadConfigWithDefault("FONT_SIZE_IDX", "1"), 10, 1);
        ImageCache.refresh();
        BaseScreen.loadStyle();
        MORANGE.instance.log.logLine("Started at " + TimeFormatter.formatDateTimeShort(System.currentTimeMillis()));
        MORANGE.instance.log.logLine("Version: " + Strings.appVersion);
        logMessage("S6: "
                + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        LoginManager.getInstance().setStatusText(Strings.get("Version") + " " + Strings.fullVersion);
        logMessage("S7: "
                + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        defaultUser = ConfigStore.loadConfig("DEFAULT_USER");
        String defPwd = ConfigStore.loadConfig("PASSWORD_"
                + defaultUser);
        logMessage("S8: "
                + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        if (!TextUtil.isEmpty(defaultUser) && !TextUtil.isEmpty(defPwd)) {
            MORANGE.instance.username = defaultUser;
            MORANGE.instance.password = defPwd;
        }
        logMessage("S9: "
                + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        byte[] data = RecordStoreWrapper
                .readFirstRecord("VisitedUrls");
        if (data != null) {
            String urlStr = TextUtil.decodeUtf8(data);
            Tokenizer mat = new Tokenizer(urlStr, "\n");
            while (mat.hasMoreElements()) {
                visitedUrls.addElement(mat.nextToken());
            }
        }
        logMessage("S10: "
                + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        initializeComponents(getComponentNames());
        logMessage("S11: "
                + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        // Preset credentials from the application properties on first use
        if (TextUtil.isEmpty(ConfigStore.loadConfig("LAST_USER"))) {
            String presetUser = TextUtil.nullToEmpty(MORANGE.instance.getAppProperty("USERNAME"));
            String presetPassword = TextUtil.nullToEmpty(MORANGE.instance.getAppProperty("PASSWORD"));
            if (!TextUtil.isEmpty(presetUser) && !TextUtil.isEmpty(presetPassword)) {
                username = presetUser;
                password = presetPassword;
                defaultUser = presetUser;
                ConfigStore.saveConfig("DEFAULT_USER", presetUser);
                ConfigStore.saveConfig("LAST_USER", presetUser);
                ConfigStore.saveConfig("PASSWORD_" + presetUser, presetPassword);
            }
        }
        logMessage("S12: "
                + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        autoLogin(!this.defaultOffline);
        logMessage("S13: "
                + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        LoginManager.getInstance().setLoaded(true);
        Runnable r = new StoreMaintenanceTask(storeNames);
        logMessage("S14: "
                + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        new Thread(r).start();
        logMessage("S15: "
                + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        ConfigStore.closeStore();
        logMessage("S16: "
                + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
    }

    public final void addVisitedUrl(String url) {
        if (TextUtil.isEmpty(url)) {
            return;
        }

        synchronized (visitedUrls) {
            if (!visitedUrls.contains(url)) {
                visitedUrls.addElement(url);
            }

            while (visitedUrls.size() > 1000) {
                visitedUrls.removeElementAt(0);
            }
        }
    }

    public final boolean isVisitedUrl(String url) {
        if (TextUtil.isEmpty(url)) {
            return false;
        }
        return visitedUrls.contains(url);
    }

    /**
     * MIDlet paused by the Application Manager
     */
    public void pauseApp() {
        // Display nothing while suspended
        display.setCurrent((Displayable) null);
        notifyPaused();
    }

    public final void refreshDisplay() {
        display.setCurrent(display.getCurrent());
    }

    public final void addListener(CacheListener listener) {
        synchronized (listeners) {
            if (!(listeners.contains(listener))) {
                listeners.addElement(listener);
            }
        }
    }

    public final void notifyListeners(boolean reset) {
        BaseScreen.display.currentScreen.showWithTitle(Strings.get("Please wait") + "...");
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                CacheListener listener = (CacheListener) listeners.elementAt(i);
                listener.flush();
            }
        }
        if (reset) {
            BaseScreen.display.currentScreen.clearTitle();
        }
    }

    /**
     * The application is being closed. Saves the visited URLs and
     * releases the record stores.
     */
    public void destroyApp(boolean unconditional) {
        notifyListeners(false);

        synchronized (visitedUrls) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < visitedUrls.size(); i++) {
                sb.append((String) visitedUrls.elementAt(i)).append("\n");
            }
            RecordStoreWrapper.writeSingle("VisitedUrls", TextUtil.toUtf8Bytes(sb
                    .toString()));
        }

        ResourceCache.clearStores(RecordStore.listRecordStores(),
                false);

        notifyDestroyed();
    }

    public final String getVariableValue(String varName) {
        if (!TextUtil.startsWithIgnoreCase(varName, "$:")) {
            return varName;
        }

        if ("$:VER".equals(varName)) {
            return Strings.fullVersion;
        }

        if ("$:AUTO_LOGIN".equals(varName)) {
            return TextUtil.equalsNonEmpty(defaultUser, username) ? "\u2713" : "";
        }

        if ("$:CONNECTION".equals(varName)) {
            return connection.connectionName;
        }

        if ("$:PHONE_MODEL".equals(varName)) {
            return TextUtil.nullToEmpty(System.getProperty("microedition.platform"));
        }

        if ("$:CLOCK".equals(varName)) {
            return clockText;
        }

        if ("$:VOLUME".equals(varName)) {
            return volumeLabels[volumeIndex];
        }

        if ("$:VIBRATION".equals(varName)) {
            return vibrationEnabled ? "\u2713" : "";
        }

        if ("$:POPUP_ALERT".equals(varName)) {
            return popupAlertEnabled ? "\u2713" : "";
        }

        if ("$:AUDIO_ALERT".equals(varName)) {
            return audioAlertEnabled ? "\u2713" : "";
        }

        if ("$:FLASH_BACKLIGHT".equals(varName)) {
            return flashBacklightEnabled ? "\u2713" : "";
        }

        if ("$:BRING_TO_FOREGROUND".equals(varName)) {
            return bringToForeground ? "\u2713" : "";
        }

        if ("$:CAMERA_RESOLUTION".equals(varName)) {
            CaptureSupport camera = VideoSnapshot.getCaptureInstance();
            if (camera == null) {
                return "";
            } else {
                return camera.getSizeLabel();
            }
        }

        if ("$:FONT_SIZE".equals(varName)) {
            return GeneralSettings.fontSizeLabels[ImageCache.fontSizeIndex];
        }

        if ("$:IMAGE_QUALITY".equals(varName)) {
            WebInterface conn = (WebInterface) ComponentRegistry
                    .lookup("WebInterface");
            if (conn != null) {
                return conn.getImageQualityLabel();
            }
            return "";
        }

        return varName;
    }

    public final boolean accepts(String uid) {
        if (!TextUtil.startsWithIgnoreCase(uid, "$:")) {
            return false;
        }

        BaseScreen displayable = BaseScreen.display.currentScreen;
        ListScreen list = null;
        if (displayable instanceof ListScreen) {
            list = (ListScreen) displayable;
        }

        if ("$:VER".equals(uid)) {
            // nothing to change
        } else if ("$:AUTO_LOGIN".equals(uid)) {
            defaultUser = TextUtil.equalsNonEmpty(defaultUser, username) ? ""
                    : username;
            ConfigStore.saveConfig("DEFAULT_USER", defaultUser);
        } else if ("$:CONNECTION".equals(uid)) {
            // Toggle between the two connection types
            int medium = connection.connectionName.equals(SyncConnection.connectionNames[1]) ? 2 : 1;
            ConfigStore.saveConfig("CONNECTION_TYPE", String.valueOf(medium));
            connection.connectionName = SyncConnection.connectionNames[medium == 1 ? 1 : 0];
        } else if ("$:PHONE_MODEL".equals(uid)) {
        } else if ("$:CLOCK".equals(uid)) {
            ChoiceField choice = GeneralSettings.createClockChoice();

            choice.setUserData("$:CLOCK");
            choice.setScreen(SettingsChangeHandler.instance);
            choice.showOptions();
        } else if ("$:VOLUME".equals(uid)) {
            ChoiceField choice = GeneralSettings.createVolumeChoice();

            choice.setUserData("$:VOLUME");
            choice.setScreen(SettingsChangeHandler.instance);
            choice.showOptions();
        } else if ("$:VIBRATION".equals(uid)) {
            vibrationEnabled = !vibrationEnabled;

            ConfigStore.saveConfig("ENABLE_VIBRATION",
                    vibrationEnabled ? "1" : "0");
        } else if ("$:POPUP_ALERT".equals(uid)) {
            popupAlertEnabled = !popupAlertEnabled;

            ConfigStore.saveConfig("SHOW_POPUP", popupAlertEnabled ? "1" : "0");
        } else if ("$:AUDIO_ALERT".equals(uid)) {
            audioAlertEnabled = !audioAlertEnabled;
            ConfigStore.saveConfig("ENABLE_AUDIO_ALERT",
                    audioAlertEnabled ? "1" : "0");
        } else if ("$:FLASH_BACKLIGHT".equals(uid)) {
            flashBacklightEnabled = !flashBacklightEnabled;

            ConfigStore.saveConfig("FLASH_BACKLIGHT",
                    flashBacklightEnabled ? "1" : "0");
        } else if ("$:BRING_TO_FOREGROUND".equals(uid)) {
            bringToForeground = !bringToForeground;
            ConfigStore.saveConfig("BRING_TO_FOREGROUND", bringToForeground ? "1"
                    : "0");
        } else if ("$:CAMERA_RESOLUTION".equals(uid)) {
            CaptureSupport camera = VideoSnapshot.getCaptureInstance();
            if (camera == null) {
                BaseScreen.display.currentScreen.showWithType(Strings
                        .get("Your device does not support this function."), 0);
            } else if (camera != null) {
                camera.selectResolution();
            }
        } else if ("$:FONT_SIZE".equals(uid)) {
            ChoiceField choice = GeneralSettings.createFontSizeChoice();

            choice.setUserData("$:FONT_SIZE");
            choice.setScreen(SettingsChangeHandler.instance);
            choice.showOptions();
        } else if ("$:IMAGE_QUALITY".equals(uid)) {
            WebInterface browser = (WebInterface) ComponentRegistry
                    .lookup("WebInterface");
            if (browser != null) {
                ChoiceField choice = browser.createImageQualityChoice();

                choice.setUserData("$:IMAGE_QUALITY");
                choice.setScreen(SettingsChangeHandler.instance);
                choice.showOptions();
            }
        }

        if (list != null && list.isCurrent()) {
            // a server page emptied by dispatchProtocol reloads to show the new value (BrowserPage.onLayoutChanged);
            // one that a choice list covers reloads when it shows again
            list.refresh();
        }

        return true;
    }
}
