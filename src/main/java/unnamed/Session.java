/*
 * Holds application-wide state in static fields: the MIDlet, a StorageBase, a session id and two
 * PropSets. config carries launch and device settings such as platform, servers, login position
 * and feature flags; account carries user identity, contact data and usage counters. Getters read
 * PropSet entries with fixed defaults, so an unset key yields the fallback, and boolean flags are
 * stored as IntValue 1 or 0. initAccount replaces account with stored settings or builds a new
 * one, and saveAccount writes it back through PlatformUtils. Several platform flags are derived
 * from the platform string alone.
 */
package unnamed;

import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * Holds the global application session state: MIDlet reference, persistent
 * storage, runtime settings, and the account/config PropSets.
 */
public final class Session {
  // ---- Storage ----
  private static StorageBase storage;

  // ---- Runtime references ----
  private static MIDlet midlet = null;

  // ---- Config (device/launch parameters) ----
  private static final PropSet config = new PropSet();

  // ---- Account (user identity and stats) ----
  private static volatile PropSet account = new PropSet();

  // ---- Session tracking ----
  private static volatile String sessionId = "NO_SESSN";

  // ---- Constructor ----
  private Session() {
  }

  // ---- Runtime references ----

  public static void setMidlet(MIDlet midlet) {
    Session.midlet = midlet;
  }

  public static MIDlet getMidlet() {
    return midlet;
  }

  // ---- Login position ----

  public static void saveLogin(String x, String y, String h) {
    // The position is stored as strings; the getters below parse them back to doubles.
    setString(config, "login_x", x);
    setString(config, "login_y", y);
    setString(config, "login_h", h);
  }

  public static boolean hasLogin() {
    try {
      // Only login_x is checked; any failure, such as an entry of another type, counts as no
      // login.
      StringValue sv = (StringValue) config.getField("login_x", null);
      if (sv == null) return false;
      return sv.value != null;
    } catch (Exception e) {
      return false;
    }
  }

  public static double getLoginX() {
    // A missing key parses "0" and gives 0.0; a non-numeric value makes Double.parseDouble throw
    // NumberFormatException.
    return parseConfigDouble("login_x");
  }

  public static double getLoginY() {
    return parseConfigDouble("login_y");
  }

  public static double getLoginH() {
    return parseConfigDouble("login_h");
  }

  // ---- Account credentials ----

  public static void setAccountCredentials(String username, String password) {
    // The account pair is separate from the config pair set by setConfigCredentials; each getter
    // reads only its own set.
    account.setEntry("username", new StringValue(username));
    account.setEntry("password", new StringValue(password));
  }

  // ---- Config credentials ----

  public static void setConfigCredentials(String username, String password) {
    config.setEntry("username", new StringValue(username));
    config.setEntry("password", new StringValue(password));
  }

  public static String getConfigUsername() {
    return config.getString("username", "");
  }

  public static String getConfigPassword() {
    return config.getString("password", "");
  }

  // ---- UUID ----

  public static String getUuid() {
    // Returns "0" when the account has no uuid entry.
    return account.getString("uuid", "0");
  }

  public static void setUuid(String uuid) {
    setString(account, "uuid", uuid);
  }

  // ---- Credentials ----

  public static String getAccountUsername() {
    return account.getString("username", "");
  }

  public static String getAccountPassword() {
    return account.getString("password", "");
  }

  // ---- Contact info ----

  public static void setEmail(String email) {
    setString(account, "email", email);
  }

  public static String getEmail() {
    return account.getString("email", null);
  }

  public static void setPhoneNo(String phone) {
    setString(account, "phoneno", phone);
  }

  public static String getPhoneNo() {
    return account.getString("phoneno", null);
  }

  public static boolean isNonEmulatorWithVersion() {
    // The test-server check comes first, so it returns false there whatever the platform and
    // version.
    if (isTestServer()) return false;
    boolean emulator = getPlatform().startsWith("MicroEmulator");
    boolean hasVersion = getMidletVersion().length() > 0;
    return !emulator && hasVersion;
  }

  // ---- Locale ----

  public static void setLocale(String locale) {
    setString(account, "localeLanguage", toLanguage(locale));
  }

  public static String getLocale() {
    return account.getString("localeLanguage", "en");
  }

  private static String toLanguage(String locale) {
    // Keeps the part before the first '-', e.g. "de-AT" gives "de".
    return StringUtil.split(locale, '-')[0];
  }

  // ---- Platform ----

  public static void setPlatform(String value) {
    setString(config, "platform", value);
  }

  public static boolean isBlackBerry() {
    String p = getPlatform().toLowerCase();
    // Lower-cased first, so the match ignores case.
    return p.indexOf("blackberry") != -1
      || p.indexOf("rim wireless handheld") != -1;
  }

  public static String getPlatform() {
    return config.getString("platform", "<unknown>");
  }

  // ---- Startup counting ----

  public static void incrementStartups() {
    // Read-modify-write through incrementCounter, so the first call stores 1.
    incrementCounter(account, "successfulStartups");
  }

  public static boolean isEmulator() {
    return getPlatform().startsWith("MicroEmulator");
  }

  public static int getSuccessfulStartups() {
    return account.getInt("successfulStartups", 0);
  }

  // ---- Download ----

  public static void setDownloadSource(String value) {
    setString(config, "downloadSource", value);
  }

  public static String getDownloadSource() {
    return config.getString("downloadSource", "get.appserver.example");
  }

  public static void setPremiumId(String value) {
    setString(config, "premiumId", value);
  }

  public static String getPremiumId() {
    return config.getString("premiumId", "");
  }

  // A premium id is set only for users who paid for the app.
  public static boolean isPremium() {
    return getPremiumId().length() > 0;
  }

  // ---- Version ----

  public static void setMidletVersion(String value) {
    setString(config, "midletVersion", value);
  }

  public static String getMidletVersion() {
    return config.getString("midletVersion", "");
  }

  // ---- Session ID ----

  public static void setSessionId(String id) {
    // null is rejected; an equal id leaves the field unchanged.
    if (id == null) {
      throw new IllegalArgumentException("session id cannot be null");
    }
    if (!id.equals(sessionId)) {
      sessionId = id;
    }
  }

  public static String getSessionId() {
    return sessionId;
  }

  // ---- Account ----

  public static PropSet getAccount() {
    return account;
  }

  // ---- Stats counters ----

  public static Integer getSearchCount() {
    // Each counter reads 0 until first incremented.
    return new Integer(account.getInt("searchcnt", 0));
  }

  public static void incrementSearchCount() {
    incrementCounter(account, "searchcnt");
  }

  public static Integer getScnt() {
    return new Integer(account.getInt("scnt", 0));
  }

  public static void incrementScnt() {
    incrementCounter(account, "scnt");
  }

  public static Integer getLcnt() {
    return new Integer(account.getInt("lcnt", 0));
  }

  public static void incrementLcnt() {
    incrementCounter(account, "lcnt");
  }

  public static Integer getRcnt() {
    return new Integer(account.getInt("rcnt", 0));
  }

  public static void incrementRcnt() {
    incrementCounter(account, "rcnt");
  }

  private static void incrementCounter(PropSet set, String key) {
    int v = set.getInt(key, 0);
    // Reads with default 0 and stores a new IntValue of one more, so a missing key becomes 1.
    set.setEntry(key, new IntValue(v + 1));
  }

  // ---- Account persistence ----

  // Counts the settings updates of this run.
  private static int settingsVersion = 0;

  public static int getSettingsVersion() {
    return settingsVersion;
  }

  public static void updateSettings() {
    // Only counts in memory; nothing here persists it.
    settingsVersion++;
  }

  public static void saveAccount() {
    try {
      // A failed save is logged and not thrown, so callers continue with the in-memory account.
      PlatformUtils.saveSettings("Account", account);
    } catch (Exception e) {
      DebugCanvas.logException("Account.save", e);
    }
  }

  // True when initAccount found no stored account, i.e. on the first start.
  private static boolean newAccount = false;

  public static boolean isNewAccount() {
    return newAccount;
  }

  public static void initAccount(String platform, String locale,
                                 String username, String password) {
    PropSet stored = PlatformUtils.loadSettings("Account", (PropSet) null);
    // Decides isNewAccount for the rest of the run.
    newAccount = stored == null;
    if (stored != null) {
      // A stored account is used as is; the platform, locale and credential arguments are then
      // ignored.
      account = stored;
      return;
    }
    account = new PropSet();
    // The emulator gets a fixed uuid of 0; other platforms get a random int XORed with the low 32
    // bits of the clock.
    if (platform != null && platform.startsWith("MicroEmulator")) {
      account.add("uuid", new IntValue(0));
    } else {
      int seed = new Random().nextInt() ^ (int) System.currentTimeMillis();
      account.add("uuid", new IntValue(seed));
    }
    // Credentials are stored only when both are non-null.
    if (username != null && password != null) {
      account.add("username", new StringValue(username));
      account.add("password", new StringValue(password));
    }
    // A new account therefore returns "@" and "+" from getEmail and getPhoneNo instead of null.
    account.setEntry("email", new StringValue("@"));
    account.setEntry("phoneno", new StringValue("+"));
    // With an empty locale no entry is written, so getLocale falls back to "en".
    if (!StringUtil.isEmpty(locale)) {
      account.setEntry("localeLanguage", new StringValue(toLanguage(locale)));
    }
  }

  public static void setSkipCache(boolean skip) {
    // Stored as 1 or 0 and read back with getBool.
    config.setEntry("skipCache", new IntValue(skip ? 1 : 0));
  }

  public static boolean isSkipCache() {
    return config.getBool("skipCache", false);
  }

  public static void setSandboxUrl(String value) {
    config.setEntry("sandboxUrl", new StringValue(value));
  }

  public static String getSandboxUrl(String fallback) {
    return config.getString("sandboxUrl", fallback);
  }

  public static void setUseLocalMaps(boolean value) {
    config.setEntry("useLocalMaps", new IntValue(value ? 1 : 0));
  }

  public static boolean isUseLocalMaps() {
    return config.getBool("useLocalMaps", false);
  }

  public static void setLoginServiceName(String value) {
    config.setEntry("loginServiceName", new StringValue(value));
  }

  public static String getLoginServiceName() {
    return config.getString("loginServiceName", "login");
  }

  public static void setNokiaS40(boolean value) {
    config.setEntry("nokiaS40", new IntValue(value ? 1 : 0));
  }

  public static boolean isNokiaS40() {
    return config.getBool("nokiaS40", false);
  }

  // ---- Platform flags ----

  public static boolean hasQwertyKeypad() {
    return isBlackBerry();
  }

  public static boolean hasDesktopKeyboard() {
    return isEmulator();
  }

  public static boolean isKeyboardMode() {
    // Keyboard mode holds on BlackBerry or the emulator, via hasQwertyKeypad and
    // hasDesktopKeyboard.
    return hasQwertyKeypad() || hasDesktopKeyboard();
  }

  public static boolean useSimplePainting() {
    // The Nokia S40 flag drives simple painting, which in turn turns shadows off and fast
    // animation on.
    return isNokiaS40();
  }

  public static boolean isShadowEnabled() {
    return !useSimplePainting();
  }

  public static boolean isFastAnimation() {
    return useSimplePainting();
  }

  // Text fields keep their input history.
  public static boolean getSavedValue() {
    return false;
  }

  public static void setStorage(StorageBase storage) {
    Session.storage = storage;
  }

  public static StorageBase getStorage() {
    return storage;
  }

  public static void setMainServer(String value) {
    config.setEntry("locagoServer", new StringValue(value));
  }

  public static String getMainServer() {
    // Stored under the key "locagoServer"; isTestServer matches a substring of this value.
    return config.getString("locagoServer", "https://appserver.example/");
  }

  public static boolean isTestServer() {
    return getMainServer().indexOf("testserver.example") != -1;
  }

  public static void setNokia(boolean value) {
    config.setEntry("nokia", new IntValue(value ? 1 : 0));
  }

  public static boolean isNokia() {
    return config.getBool("nokia", false);
  }

  public static void setLocalMapsDir(String value) {
    config.setEntry("localMapsDir", new StringValue(value));
  }

  public static String getLocalMapsDir() {
    return config.getString("localMapsDir", "");
  }

  // ---- PropSet helpers ----

  private static void setString(PropSet set, String key, String value) {
    set.setEntry(key, new StringValue(value));
  }

  private static double parseConfigDouble(String key) {
    return Double.parseDouble(config.getString(key, "0"));
  }
}
