/*
 * Keeps every application setting as text in one StringKeyValueStore: ints, longs and booleans are
 * written as decimal or true/false text, byte arrays as hex, and a null value removes the key.
 * Each getter falls back to a default, mostly from the Customization, when its key is absent or
 * unreadable. Setters change only the store until commit() or save() flushes it, and load() must
 * run before the getters see saved values. setUsername, setUserId and setRoamingSaverStatus post a
 * ConfigurationChangeMessage on the BusService only when the value differs, while
 * save(RefreshablePlugin) posts one after every flush.
 */
package com.gallavio.client.configuration;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.ServerUrlProvider;
import com.gallavio.sync.SyncConfig;
import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.util.UUID;

/**
 * The application settings store. Every setting lives in a persistent string key-value store
 * under its own key: the typed getters and setters read and write that store, the generic
 * save*Key/load*Key methods give the same access to other classes, and save() or commit() write
 * the store to the device. The platform subclass supplies the store and adds its own settings.
 * The configuration is also the provider of the server address for the SAPI handlers, and the
 * sender of the ConfigurationChangeMessage when the account, a plugin or the roaming saver
 * changes.
 */
public abstract class Configuration implements ServerUrlProvider, BandwidthSaverStatus {

    private static final String TAG_LOG = Configuration.class.getSimpleName();

    /** Value of the SAPI version while the server has not told it yet. */
    public static final String SAPI_VERSION_UNKNOWN = "SAPI_VERSION_UNKNOWN";

    // Account and identity
    private static final String KEY_SYNC_URL = "SYNC_URL";
    /**
     * Each KEY_ constant is the store key of one setting; changing a key's text makes the value
     * saved under the old text unreachable, so its getter returns the default again.
     */
    private static final String KEY_USERNAME = "USERNAME";
    private static final String KEY_PASSWORD = "PASSWORD";
    private static final String KEY_CREDENTIALS_INFO = "CREDENTIALS_INFO";
    private static final String KEY_USER_ID = "USER_ID";
    private static final String KEY_EMAIL = "EMAIL";
    private static final String KEY_FIRST_NAME = "FIRST_NAME";
    private static final String KEY_LAST_NAME = "LAST_NAME";
    private static final String KEY_PHONE_NUMBER = "PHONE_NUMBER";
    private static final String KEY_USER_PICTURE = "USER_PICTURE";
    private static final String KEY_ACTIVE_DEVICE_ID = "ACTIVE_DEVICE_ID";
    private static final String KEY_DEVICE_ID = "DEVICE_ID";
    private static final String KEY_AUTH_TYPE = "AUTH_TYPE";
    private static final String KEY_OAUTH2_ACCESS_TOKEN = "OAUTH2_ACCESS_TOKEN";
    private static final String KEY_OAUTH2_REFRESH_TOKEN = "OAUTH2_REFRESH_TOKEN";
    private static final String KEY_OAUTH2_EXPIRATION_DATE = "OAUTH2_EXPIRATION_DATE";
    private static final String KEY_OAUTH2_FORCED_TO_LOGOUT = "OAUTH2_FORCED_TO_LOGOUT";
    // Sync engine
    private static final String KEY_CLIENT_NONCE = "CLIENT_NONCE";
    private static final String KEY_FORCE_SERVER_CAPS_REQUEST = "FORCE_SERVER_CAPS_REQUEST";
    private static final String KEY_SAPI_VERSION = "SAPI_VERSION";
    /**
     * Public, so other classes can reach this setting through the generic saveIntKey and
     * loadIntKey.
     */
    public static final String KEY_SYNC_MODE = "SYNC_MODE";
    private static final String KEY_LAST_ITEM_MODIFICATION_DATE = "LAST_ITEM_MODIFICATION_DATE";
    private static final String KEY_MEDIA_VERY_FIRST_SYNC = "MEDIA_VERY_FIRST_SYNC";
    // Flow flags
    private static final String KEY_CREDENTIALS_CHECK_PENDING = "CREDENTIALS_CHECK_PENDING";
    private static final String KEY_EMAIL_REQUEST_PENDING = "EMAIL_REQUEST_PENDING";
    private static final String KEY_EMAIL_REQUEST_POST_UPGRADE_PENDING = "EMAIL_REQUEST_POST_UPGRADE_PENDING";
    private static final String KEY_EXIT_APP_BECAUSE_OF_OLD_CLIENT = "EXIT_APP_BECAUSE_OF_OLD_CLIENT";
    private static final String KEY_FORCE_LOGOUT_WARNING = "FORCE_LOGOUT_WARNING";
    private static final String KEY_USER_DISABLED_DIALOG = "USER_DISABLED_DIALOG";
    private static final String KEY_NEW_ACCOUNT_CREATED = "NEW_ACCOUNT_CREATED";
    private static final String KEY_PENDING_ERROR_NOTIFICATIONS = "PENDING_ERROR_NOTIFICATIONS";
    private static final String KEY_SUBSCRIPTIONS_ENABLED = "SUBSCRIPTIONS_ENABLED";
    private static final String KEY_TERMS_AND_CONDITIONS_ACCEPTED = "TERMS_AND_CONDITIONS_ACCEPTED";
    private static final String KEY_INTRO_ALREADY_SHOWN = "INTRO_ALREADY_SHOWN";
    private static final String KEY_SETUP_ALREADY_SHOWN = "SETUP_ALREADY_SHOWN";
    private static final String KEY_SUBSCRIPTION_SCREEN_ALREADY_SHOWN = "SUBSCRIPTION_SCREEN_ALREADY_SHOWN";
    private static final String KEY_LOGIN_ACCOUNT_CHANGED = "LOGIN_ACCOUNT_CHANGED";
    private static final String KEY_GRACE_PERIOD_NATIVE_NOTIFICATION_SHOWN = "GRACE_PERIOD_NATIVE_NOTIFICATION_SHOWN";
    // Settings
    private static final String KEY_BANDWIDTH_SAVER_STATUS = "BANDWIDTH_SAVER_STATUS";
    private static final String KEY_ROAMING_SAVER_STATUS = "ROAMING_SAVER_STATUS";
    public static final String KEY_MONITOR_STATUS = "MONITOR_STATUS";
    private static final String KEY_AUTOMATIC_IMPORT = "AUTOMATIC_IMPORT_ITEMS_INTO_DIGITAL_LIFE";
    private static final String KEY_MY_CONNECTIONS_CHECKBOX = "MY_CONNECTIONS_CHECKBOX";
    private static final String KEY_THIS_DEVICE_SIDEMENU_ALERT_CHECKBOX = "THIS_DEVICE_SIDEMENU_ALERT_CHECKBOX";
    private static final String KEY_FAMILY_CREATE_SIDEMENU_ALERT_CHECKBOX = "FAMILY_CREATE_SIDEMENU_ALERT_CHECKBOX";
    private static final String KEY_THIS_DEVICE_HAVE_UNPROTECTED_ITEM = "THIS_DEVICE_HAVE_UNPROTECTED_ITEM";
    private static final String KEY_LAST_NATIVE_NOTIFICATION_ALERT_TYPE = "LAST_NATIVE_NOTIFICATION_ALERT_TYPE";
    private static final String KEY_LAST_NATIVE_NOTIFICATION_ALERT_TIMESTAMP = "LAST_NATIVE_NOTIFICATION_ALERT_TIMESTAMP";
    private static final String KEY_INVITATION_TO_RATE_LAUNCHES = "INVITATION_TO_RATE_LAUNCHES_SINCE_LAST_PROMPT";
    /**
     * load() reads this key to set the Log level; this class never writes it, so it holds only
     * what another class saved through saveIntKey.
     */
    public static final String KEY_LOG_LEVEL = "LOG_LEVEL";
    private static final String KEY_ANALYTICS_SDK_MD5 = "ANALYTICS_SDK_MD5";
    private static final String KEY_LAST_CRASH_REPORT = "LAST_CRASH_REPORT";
    // Quota cache
    private static final String KEY_OLD_SPACE_QUOTA = "OLD_SPACE_QUOTA";
    private static final String KEY_OLD_SPACE_FREE = "OLD_SPACE_FREE";
    private static final String KEY_OLD_SPACE_SOFT_DELETED = "OLD_SPACE_SOFT_DELETED";
    // Upgrades
    private static final String KEY_BRUNELLO_UPGRADE_PENDING = "BRUNELLO_UPGRADE_PENDING";
    private static final String KEY_PROSECCO_UPGRADE_PENDING = "PROSECCO_UPGRADE_PENDING";
    private static final String KEY_SOAVE_UPGRADE_PENDING = "SOAVE_UPGRADE_PENDING";
    private static final String KEY_OLD_LABELS_UPGRADE_PENDING = "OLD_LABELS_UPGRADE_PENDING";
    private static final String KEY_GEOLOCATION_LABELS_UPGRADE_PENDING = "GEOLOCATION_LABELS_UPGRADE_PENDING";

    protected final Customization customization;
    /**
     * Holds every persisted setting as a string; all reads and writes pass through saveStringKey
     * and loadStringKey, which synchronize on this configuration.
     */
    protected final StringKeyValueStore store;

    /**
     * One provider for the life of the configuration; it reads the store on each call, so later
     * credential changes are seen without rebuilding it.
     */
    private final CredentialsProvider credentialsProvider = new ConfigurationCredentialsProvider();
    /**
     * Built lazily by getSyncConfig and then reused; its URL, user name and password are refreshed
     * from the store on every call to that getter.
     */
    private SyncConfig syncConfig;
    /**
     * Built lazily by getDeviceConfig with the device id and never rebuilt afterwards.
     */
    private DeviceConfig deviceConfig;
    /** The server capabilities of the SyncML server, known only for the running session. */
    protected DevInf serverDevInf;
    /** Per session only: the grace period pop up is shown once per run of the app. */
    private boolean gracePeriodPopUpShownInSession = false;
    /** The log level to go back to after setTempLogLevel; -2 when no temporary level is set. */
    private int savedLogLevel = -2;

    /**
     * @param customization gives the default of every setting not stored yet
     * @param store the persistent store that holds the settings
     */
    protected Configuration(Customization customization, StringKeyValueStore store) {
        this.customization = customization;
        this.store = store;
    }

    //------------------------------------------------------------------ lifecycle

    /**
     * Reads the stored settings from the device.
     */
    public void load() {
        // A failed load is only logged and does not stop the caller; getters then return their
        // defaults for any key the store lacks.
        try {
            store.load();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot load the configuration", e);
        }
        // The level is applied right after loading so a level saved under KEY_LOG_LEVEL takes
        // effect; with no stored or a non-numeric value the current level is kept.
        Log.setLogLevel(loadIntKey(KEY_LOG_LEVEL, Log.getLogLevel()));
    }

    /**
     * Writes all the settings to the device.
     */
    public void save() {
        // save() and commit() do the same flush; save(RefreshablePlugin) uses this one before it
        // notifies.
        commit();
    }

    /**
     * Writes the settings and tells the listeners that the given plugin's configuration (for
     * example its enabled flag) has changed.
     */
    public void save(RefreshablePlugin plugin) {
        // The store is flushed before the message goes out, so a listener reacting to
        // PLUGIN_CHANGED finds the new value already written.
        save();
        BusService.sendMessage(new ConfigurationChangeMessage(ConfigurationChangeMessage.PLUGIN_CHANGED, plugin));
    }

    /**
     * Flushes the key-value store to the device.
     */
    public synchronized void commit() {
        // Synchronized like saveStringKey and loadStringKey, so a flush never runs in the middle
        // of a put or remove made through those methods.
        try {
            store.save();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot save the configuration", e);
        }
    }

    //------------------------------------------------------------------ generic key-value access

    public synchronized void saveStringKey(String key, String value) {
        // A null value deletes the key instead of storing text, so the next load returns the
        // default: setEmail(null) makes getEmail() null again and setUsername(null) brings back
        // customization.getUserDefault().
        if (value == null) {
            store.remove(key);
        } else {
            store.put(key, value);
        }
    }

    public synchronized String loadStringKey(String key, String defaultValue) {
        String value = store.get(key);
        // Only an absent key selects the default; any stored text is returned as it is.
        return value != null ? value : defaultValue;
    }

    public void saveIntKey(String key, int value) {
        // Stored as decimal text, so 2 becomes "2"; loadIntKey parses it back.
        saveStringKey(key, String.valueOf(value));
    }

    public int loadIntKey(String key, int defaultValue) {
        String value = loadStringKey(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Text that is not a decimal int, or lies outside the int range such as "3000000000",
            // is logged and replaced by the default instead of throwing.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.error(TAG_LOG, "Invalid int value for " + key + ": " + value);
            return defaultValue;
        }
    }

    public void saveLongKey(String key, long value) {
        saveStringKey(key, String.valueOf(value));
    }

    public long loadLongKey(String key, long defaultValue) {
        String value = loadStringKey(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Same rules as loadIntKey, with the long range.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.error(TAG_LOG, "Invalid long value for " + key + ": " + value);
            return defaultValue;
        }
    }

    public void saveBooleanKey(String key, boolean value) {
        saveStringKey(key, value ? "true" : "false");
    }

    public boolean loadBooleanKey(String key, boolean defaultValue) {
        String value = loadStringKey(key, null);
        // Only the exact text "true" reads as true: "TRUE", "1" or any other stored text reads as
        // false, not as the default.
        return value == null ? defaultValue : "true".equals(value);
    }

    /** Byte arrays are stored as hexadecimal text. */
    public void saveByteArrayKey(String key, byte[] value) {
        if (value == null) {
            saveStringKey(key, null);
            return;
        }
        // Each byte gives two characters, high nibble first: 0x3C (60) is written "3c", and -1 is
        // written "ff" because the & 0xF masks drop the sign bits after the shift.
        StringBuffer hex = new StringBuffer(value.length * 2);
        for (int i = 0; i < value.length; i++) {
            hex.append(Character.forDigit((value[i] >> 4) & 0xF, 16));
            hex.append(Character.forDigit(value[i] & 0xF, 16));
        }
        saveStringKey(key, hex.toString());
    }

    public byte[] loadByteArrayKey(String key, byte[] defaultValue) {
        String hex = loadStringKey(key, null);
        // An odd length cannot hold whole bytes, so the stored text is rejected as a whole and the
        // default returned.
        if (hex == null || hex.length() % 2 != 0) {
            return defaultValue;
        }
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) {
            // Character.digit gives -1 for any character outside 0-9, a-f and A-F; one such
            // character makes the whole value fall back to the default rather than return a
            // partial array.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return defaultValue;
            }
            // Rebuilds the byte: "3c" gives (3 << 4) | 12 = 60, and "ff" gives 255, which the cast
            // turns into -1.
            value[i] = (byte) ((hi << 4) | lo);
        }
        return value;
    }

    //------------------------------------------------------------------ account and identity

    public String getSyncUrl() {
        // The customization's server default is used until a URL is set, and setSyncUrl(null)
        // brings that default back.
        return loadStringKey(KEY_SYNC_URL, customization.getServerUriDefault());
    }

    public void setSyncUrl(String syncUrl) {
        saveStringKey(KEY_SYNC_URL, syncUrl);
    }

    public String getUsername() {
        return loadStringKey(KEY_USERNAME, customization.getUserDefault());
    }

    public void setUsername(String username) {
        // The old value is read before the write so a change can be detected; because getUsername
        // falls back to the customization default, setting the name to that default on a fresh
        // store posts nothing.
        String old = getUsername();
        saveStringKey(KEY_USERNAME, username);
        if (!StringUtil.areEqualOrBothNull(old, username)) {
            // ACCOUNT_CHANGED is posted only on a real change; saving the same name again, or null
            // over null, sends no message.
            fireAccountChanged();
        }
    }

    public String getUserId() {
        return loadStringKey(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        // Same rule as setUsername, compared here against a null default.
        String old = getUserId();
        saveStringKey(KEY_USER_ID, userId);
        if (!StringUtil.areEqualOrBothNull(old, userId)) {
            fireAccountChanged();
        }
    }

    /**
     * The owner of the account: the user id given by the server, or the login name while it is
     * not known.
     */
    public String getAccountOwner() {
        String userId = getUserId();
        // A null or empty user id falls back to the login name, which may itself be the
        // customization default.
        return StringUtil.isNotNullNorEmpty(userId) ? userId : getUsername();
    }

    public String getEmail() { return loadStringKey(KEY_EMAIL, null); }
    public void setEmail(String email) { saveStringKey(KEY_EMAIL, email); }
    public String getFirstName() { return loadStringKey(KEY_FIRST_NAME, null); }
    public void setFirstName(String firstName) { saveStringKey(KEY_FIRST_NAME, firstName); }
    public String getLastName() { return loadStringKey(KEY_LAST_NAME, null); }
    public void setLastName(String lastName) { saveStringKey(KEY_LAST_NAME, lastName); }
    public String getPhoneNumber() { return loadStringKey(KEY_PHONE_NUMBER, null); }
    public void setPhoneNumber(String phoneNumber) { saveStringKey(KEY_PHONE_NUMBER, phoneNumber); }
    /**
     * Kept as hex text through saveByteArrayKey; an odd-length or non-hex stored value reads as
     * null.
     */
    public byte[] getUserPicture() { return loadByteArrayKey(KEY_USER_PICTURE, null); }
    public void setUserPicture(byte[] picture) { saveByteArrayKey(KEY_USER_PICTURE, picture); }
    public String getActiveDeviceId() { return loadStringKey(KEY_ACTIVE_DEVICE_ID, null); }
    public void setActiveDeviceId(String id) { saveStringKey(KEY_ACTIVE_DEVICE_ID, id); }

    /**
     * The id of this installation, made once and kept.
     */
    public synchronized String getDeviceId() {
        // Synchronized so that two first callers cannot each create and save a different id.
        String deviceId = loadStringKey(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            // Created only when the key is absent; after it is saved the same id comes back on
            // every call.
            deviceId = createDeviceId();
            saveStringKey(KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    /**
     * Builds a new device id; the platform may give its own form.
     */
    protected String createDeviceId() {
        // A random type 4 UUID behind a fixed prefix, 36 characters after "gal-"; a subclass may
        // override it, and getDeviceId calls it only while no id is stored.
        return "gal-" + UUID.randomUUID().toString();
    }

    /**
     * The User-Agent header sent to the server: the application name and version.
     */
    public abstract String getUserAgent();

    public DeviceInfo getDeviceInfo() {
        // A new DeviceInfo comes from the platform factory on every call; nothing is cached here.
        return PlatformFactory.createDeviceInfo();
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /** 1 means OAuth2, any other value basic credentials. */
    public int getAuthType() {
        // The customization default applies until setAuthType stores a value; the credentials
        // provider reads this on every call, so a change switches the credential type at once.
        return loadIntKey(KEY_AUTH_TYPE, customization.getAuthTypeDefault());
    }

    public void setAuthType(int authType) {
        saveIntKey(KEY_AUTH_TYPE, authType);
    }

    public String getOAuth2AccessToken() { return loadStringKey(KEY_OAUTH2_ACCESS_TOKEN, null); }
    public void setOAuth2AccessToken(String token) { saveStringKey(KEY_OAUTH2_ACCESS_TOKEN, token); }
    public String getOAuth2RefreshToken() { return loadStringKey(KEY_OAUTH2_REFRESH_TOKEN, null); }
    public void setOAuth2RefreshToken(String token) { saveStringKey(KEY_OAUTH2_REFRESH_TOKEN, token); }
    /**
     * 0 when no expiration date is stored.
     */
    public long getOAuth2ExpirationDate() { return loadLongKey(KEY_OAUTH2_EXPIRATION_DATE, 0); }
    public void setOAuth2ExpirationDate(long date) { saveLongKey(KEY_OAUTH2_EXPIRATION_DATE, date); }
    public boolean isOauth2ForcedToLogout() { return loadBooleanKey(KEY_OAUTH2_FORCED_TO_LOGOUT, false); }
    public void setOauth2ForcedToLogout(boolean value) { saveBooleanKey(KEY_OAUTH2_FORCED_TO_LOGOUT, value); }

    //------------------------------------------------------------------ sync engine

    /**
     * The sync engine settings; the client nonce of the last session is restored in it.
     */
    public synchronized SyncConfig getSyncConfig() {
        // Created once and kept; the nonce is read from the store only here, and later changes
        // arrive through setClientNonce.
        if (syncConfig == null) {
            syncConfig = new SyncConfig();
            syncConfig.clientNonce = loadStringKey(KEY_CLIENT_NONCE, null);
        }
        // The SyncML client reaches the server with the account in use now.
        syncConfig.syncUrl = getSyncUrl();
        syncConfig.userName = getUsername();
        // The password comes from the same key the credentials provider reads and writes, with the
        // customization default while unset.
        syncConfig.password = loadStringKey(KEY_PASSWORD, customization.getPasswordDefault());
        return syncConfig;
    }

    public void setClientNonce(String clientNonce) {
        // The nonce is both persisted and pushed into the cached SyncConfig, so the running engine
        // and the next start see the same value; null removes the key and clears the field.
        saveStringKey(KEY_CLIENT_NONCE, clientNonce);
        getSyncConfig().clientNonce = clientNonce;
    }

    public synchronized DeviceConfig getDeviceConfig() {
        if (deviceConfig == null) {
            deviceConfig = new DeviceConfig();
            // The device id is copied in only when the DeviceConfig is first built.
            deviceConfig.setDevID(getDeviceId());
        }
        return deviceConfig;
    }

    public DevInf getServerDevInf() {
        // Null until a subclass or a class of this package assigns serverDevInf; nothing here
        // reads or writes it in the store.
        return serverDevInf;
    }

    public boolean getForceServerCapsRequest() {
        // This class has no setter for the key, so the value is false unless something saved it
        // with saveBooleanKey.
        return loadBooleanKey(KEY_FORCE_SERVER_CAPS_REQUEST, false);
    }

    public String getSapiVersion() {
        // Until a version is saved the getter returns SAPI_VERSION_UNKNOWN, so callers compare
        // against that constant instead of testing for null.
        return loadStringKey(KEY_SAPI_VERSION, SAPI_VERSION_UNKNOWN);
    }

    public void setSapiVersion(String version) {
        saveStringKey(KEY_SAPI_VERSION, version);
    }

    /** 0 is automatic (push). */
    public int getSyncMode() {
        // The customization gives the mode until a value is saved under the public KEY_SYNC_MODE.
        return loadIntKey(KEY_SYNC_MODE, customization.getDefaultSyncMode());
    }

    public long getLastItemModificationDate() { return loadLongKey(KEY_LAST_ITEM_MODIFICATION_DATE, 0); }
    public void setLastItemModificationDate(long date) { saveLongKey(KEY_LAST_ITEM_MODIFICATION_DATE, date); }
    /**
     * Defaults to true, unlike most flags, so media syncs count as the very first until this is
     * set to false.
     */
    public boolean getMediaVeryFirstSync() { return loadBooleanKey(KEY_MEDIA_VERY_FIRST_SYNC, true); }
    public void setMediaVeryFirstSync(boolean value) { saveBooleanKey(KEY_MEDIA_VERY_FIRST_SYNC, value); }

    //------------------------------------------------------------------ flow flags

    public boolean getCredentialsCheckPending() { return loadBooleanKey(KEY_CREDENTIALS_CHECK_PENDING, true); }
    /**
     * getCredentialsCheckPending defaults to true, so a fresh store starts with the credentials
     * check pending until this setter stores false.
     */
    public void setCredentialsCheckPending(boolean value) { saveBooleanKey(KEY_CREDENTIALS_CHECK_PENDING, value); }
    public boolean getEmailRequestPending() { return loadBooleanKey(KEY_EMAIL_REQUEST_PENDING, false); }
    public void setEmailRequestPending(boolean value) { saveBooleanKey(KEY_EMAIL_REQUEST_PENDING, value); }
    public boolean getEmailRequestPostUpgradePending() { return loadBooleanKey(KEY_EMAIL_REQUEST_POST_UPGRADE_PENDING, false); }
    public void setEmailRequestPostUpgradePending(boolean value) { saveBooleanKey(KEY_EMAIL_REQUEST_POST_UPGRADE_PENDING, value); }
    public boolean getExitAppBecauseOfOldClient() { return loadBooleanKey(KEY_EXIT_APP_BECAUSE_OF_OLD_CLIENT, false); }
    public boolean getForceLogoutWarning() { return loadBooleanKey(KEY_FORCE_LOGOUT_WARNING, false); }
    public void setForceLogoutWarning(boolean value) { saveBooleanKey(KEY_FORCE_LOGOUT_WARNING, value); }
    public boolean getUserDisabledDialog() { return loadBooleanKey(KEY_USER_DISABLED_DIALOG, false); }
    public void setUserDisabledDialog(boolean value) { saveBooleanKey(KEY_USER_DISABLED_DIALOG, value); }
    public boolean getNewAccountCreated() { return loadBooleanKey(KEY_NEW_ACCOUNT_CREATED, false); }
    public void setNewAccountCreated(boolean value) { saveBooleanKey(KEY_NEW_ACCOUNT_CREATED, value); }
    public boolean getPendingErrorNotifications() { return loadBooleanKey(KEY_PENDING_ERROR_NOTIFICATIONS, false); }
    public void setPendingErrorNotifications(boolean value) { saveBooleanKey(KEY_PENDING_ERROR_NOTIFICATIONS, value); }
    public boolean getSubscriptionsEnabled() { return loadBooleanKey(KEY_SUBSCRIPTIONS_ENABLED, false); }
    public void setSubscriptionsEnabled(boolean value) { saveBooleanKey(KEY_SUBSCRIPTIONS_ENABLED, value); }
    public boolean getTermsAndConditionsAccepted() { return loadBooleanKey(KEY_TERMS_AND_CONDITIONS_ACCEPTED, false); }
    public void setTermsAndConditionsAccepted(boolean value) { saveBooleanKey(KEY_TERMS_AND_CONDITIONS_ACCEPTED, value); }
    public boolean isIntroAlreadyShown() { return loadBooleanKey(KEY_INTRO_ALREADY_SHOWN, false); }
    public void setIntroAlreadyShown(boolean value) { saveBooleanKey(KEY_INTRO_ALREADY_SHOWN, value); }
    public boolean isSetupAlreadyShown() { return loadBooleanKey(KEY_SETUP_ALREADY_SHOWN, false); }
    public void setSetupAlreadyShown(boolean value) { saveBooleanKey(KEY_SETUP_ALREADY_SHOWN, value); }
    public boolean isSubscriptionScreenAlreadyShown() { return loadBooleanKey(KEY_SUBSCRIPTION_SCREEN_ALREADY_SHOWN, false); }
    public void setSubscriptionScreenAlreadyShown(boolean value) { saveBooleanKey(KEY_SUBSCRIPTION_SCREEN_ALREADY_SHOWN, value); }
    public boolean isLoginAccountChanged() { return loadBooleanKey(KEY_LOGIN_ACCOUNT_CHANGED, false); }
    public void setLoginAccountChanged(boolean value) { saveBooleanKey(KEY_LOGIN_ACCOUNT_CHANGED, value); }
    /**
     * Unlike the flags around it this one is a plain field, not in the store: it starts false on
     * every new Configuration and commit never writes it.
     */
    public boolean isGracePeriodPopUpAlreadyShownInThisSession() { return gracePeriodPopUpShownInSession; }
    public void setGracePeriodPopUpAlreadyShownInSession(boolean value) { gracePeriodPopUpShownInSession = value; }
    /**
     * Kept in the store, unlike the pop up flag above, so its value outlives the running session
     * once committed.
     */
    public boolean isGracePeriodNativeSystemNotificationAlreadyShown() { return loadBooleanKey(KEY_GRACE_PERIOD_NATIVE_NOTIFICATION_SHOWN, false); }
    public void setGracePeriodNativeSystemNotificationAlreadyShown(boolean value) { saveBooleanKey(KEY_GRACE_PERIOD_NATIVE_NOTIFICATION_SHOWN, value); }

    //------------------------------------------------------------------ settings

    /** 0 off, 1 Wi-Fi only, 2 Wi-Fi or large items. */
    public int getBandwidthSaverStatus() {
        // Compared with the BANDWIDTH_SAVER_ constants of BandwidthSaverStatus; the customization
        // default applies until a status is saved.
        return loadIntKey(KEY_BANDWIDTH_SAVER_STATUS, customization.getBandwidthSaverStatus());
    }

    public void setBandwidthSaverStatus(int status) {
        saveIntKey(KEY_BANDWIDTH_SAVER_STATUS, status);
    }

    public boolean isBandwidthSaverEnabled() {
        // Any status other than BANDWIDTH_SAVER_OFF counts as enabled, so both 1 and 2 return
        // true.
        return getBandwidthSaverStatus() != BANDWIDTH_SAVER_OFF;
    }

    /** 2 blocks the connections while roaming. */
    public int getRoamingSaverStatus() {
        return loadIntKey(KEY_ROAMING_SAVER_STATUS, customization.getRoamingSaverStatus());
    }

    public void setRoamingSaverStatus(int status) {
        // Read first so only a real change is announced: setting 2 when the stored or default
        // status is already 2 posts no ROAMING_SAVER_CHANGED.
        int old = getRoamingSaverStatus();
        saveIntKey(KEY_ROAMING_SAVER_STATUS, status);
        if (old != status) {
            BusService.sendMessage(new ConfigurationChangeMessage(ConfigurationChangeMessage.ROAMING_SAVER_CHANGED));
        }
    }

    /** 1 means the user allowed the analytics. */
    public int getMonitorStatus() { return loadIntKey(KEY_MONITOR_STATUS, customization.getMonitorStatus()); }

    public boolean isAutomaticImportItemsIntoDigitalLife() {
        // The customization default holds until the user's choice is saved under its key.
        return loadBooleanKey(KEY_AUTOMATIC_IMPORT, customization.isAutomaticImportItemsIntoDigitalLife());
    }

    public void setAutomaticImportItemsIntoDigitalLife(boolean value) { saveBooleanKey(KEY_AUTOMATIC_IMPORT, value); }

    public boolean isMyConnectionsCheckBoxEnabled() {
        return loadBooleanKey(KEY_MY_CONNECTIONS_CHECKBOX, customization.getMyConnectionsCheckBoxDefault());
    }

    public void setMyConnectionsCheckBoxStatus(boolean value) { saveBooleanKey(KEY_MY_CONNECTIONS_CHECKBOX, value); }

    public boolean isThisDeviceSidemenuAlertCheckBoxStatusEnabled() {
        return loadBooleanKey(KEY_THIS_DEVICE_SIDEMENU_ALERT_CHECKBOX, customization.getThisdeviceSidemenuAlertCheckBoxDefault());
    }

    public void setThisDeviceSidemenuAlertCheckBoxStatus(boolean value) { saveBooleanKey(KEY_THIS_DEVICE_SIDEMENU_ALERT_CHECKBOX, value); }

    public boolean isFamilyCreateSidemenuAlertCheckBoxStatusEnabled() {
        return loadBooleanKey(KEY_FAMILY_CREATE_SIDEMENU_ALERT_CHECKBOX, customization.getFamilyCreateSidemenuAlertCheckBoxDefault());
    }

    public boolean thisDeviceHaveUnprotectedItem() { return loadBooleanKey(KEY_THIS_DEVICE_HAVE_UNPROTECTED_ITEM, false); }
    public void setThisDeviceHaveUnprotectedItem(boolean value) { saveBooleanKey(KEY_THIS_DEVICE_HAVE_UNPROTECTED_ITEM, value); }

    /** 0 this device, 1 my connections, 2 family; -1 (NativeNotificationHandler.TYPE_NOT_SHOWN_YET) none yet. */
    public int getLastNativeNotificationUserAlertType() { return loadIntKey(KEY_LAST_NATIVE_NOTIFICATION_ALERT_TYPE, -1); }
    public void setLastNativeNotificationUserAlertType(int type) { saveIntKey(KEY_LAST_NATIVE_NOTIFICATION_ALERT_TYPE, type); }
    public long getLastNativeNotificationUserAlertTimestamp() { return loadLongKey(KEY_LAST_NATIVE_NOTIFICATION_ALERT_TIMESTAMP, 0); }
    public void setLastNativeNotificationUserAlertTimestamp(long ts) { saveLongKey(KEY_LAST_NATIVE_NOTIFICATION_ALERT_TIMESTAMP, ts); }

    public void setInvitationToRateNumberOfLaunchesSinceLastPrompt(int launches) {
        saveIntKey(KEY_INVITATION_TO_RATE_LAUNCHES, launches);
    }

    /**
     * Raises the log level for a while (for example during the login); restoreLogLevel goes back
     * to the level in use before.
     */
    public synchronized void setTempLogLevel(int level) {
        // -2 marks that no temporary level is active, so only the first of two calls in a row
        // saves the real level and restoreLogLevel still goes back to the level from before both.
        if (savedLogLevel == -2) {
            savedLogLevel = Log.getLogLevel();
        }
        // The temporary level is not written to KEY_LOG_LEVEL, so the next load() goes back to the
        // stored level.
        Log.setLogLevel(level);
    }

    public synchronized void restoreLogLevel() {
        // Without a pending setTempLogLevel this does nothing; after restoring, the sentinel -2
        // lets a later call take a new temporary level.
        if (savedLogLevel != -2) {
            Log.setLogLevel(savedLogLevel);
            savedLogLevel = -2;
        }
    }

    public String getAnalyticsSDKMD5() { return loadStringKey(KEY_ANALYTICS_SDK_MD5, null); }
    public String getLastCrashReport() { return loadStringKey(KEY_LAST_CRASH_REPORT, null); }

    //------------------------------------------------------------------ quota cache

    public long getOldSpaceQuota() { return loadLongKey(KEY_OLD_SPACE_QUOTA, -1); }
    /**
     * Like the other quota figures, -1 when nothing is stored under the key.
     */
    public long getOldSpaceFree() { return loadLongKey(KEY_OLD_SPACE_FREE, -1); }
    public long getOldSpaceSoftDeleted() { return loadLongKey(KEY_OLD_SPACE_SOFT_DELETED, -1); }

    /** @return the value stored */
    public long setOldSpaceQuota(long value) { saveLongKey(KEY_OLD_SPACE_QUOTA, value); return value; }
    /** @return the value stored */
    public long setOldSpaceFree(long value) { saveLongKey(KEY_OLD_SPACE_FREE, value); return value; }
    /** @return the value stored */
    public long setOldSpaceSoftDeleted(long value) { saveLongKey(KEY_OLD_SPACE_SOFT_DELETED, value); return value; }

    //------------------------------------------------------------------ upgrades

    public boolean isBrunelloUpgradePending() { return loadBooleanKey(KEY_BRUNELLO_UPGRADE_PENDING, false); }
    /**
     * Like every upgrade flag here, false until set, and kept in the store until set false again.
     */
    public void setBrunelloUpgradePending(boolean value) { saveBooleanKey(KEY_BRUNELLO_UPGRADE_PENDING, value); }
    public boolean isProseccoUpgradePending() { return loadBooleanKey(KEY_PROSECCO_UPGRADE_PENDING, false); }
    public void setProseccoUpgradePending(boolean value) { saveBooleanKey(KEY_PROSECCO_UPGRADE_PENDING, value); }
    public boolean isSoaveUpgradePending() { return loadBooleanKey(KEY_SOAVE_UPGRADE_PENDING, false); }
    public void setSoaveUpgradePending(boolean value) { saveBooleanKey(KEY_SOAVE_UPGRADE_PENDING, value); }
    public boolean isOldLabelsUpgradePending() { return loadBooleanKey(KEY_OLD_LABELS_UPGRADE_PENDING, false); }
    public void setOldLabelsUpgradePending(boolean value) { saveBooleanKey(KEY_OLD_LABELS_UPGRADE_PENDING, value); }
    public boolean isGeolocationLabelsUpgradePending() { return loadBooleanKey(KEY_GEOLOCATION_LABELS_UPGRADE_PENDING, false); }
    public void setGeolocationLabelsUpgradePending(boolean value) { saveBooleanKey(KEY_GEOLOCATION_LABELS_UPGRADE_PENDING, value); }

    //------------------------------------------------------------------ internals

    private void fireAccountChanged() {
        // Posted by setUsername and setUserId, and only after the stored value differs from the
        // old one.
        BusService.sendMessage(new ConfigurationChangeMessage(ConfigurationChangeMessage.ACCOUNT_CHANGED));
    }

    /**
     * The credentials kept in this configuration: basic (login name and password) unless the
     * authentication type is OAuth2, whose tokens are kept apart.
     */
    private class ConfigurationCredentialsProvider implements CredentialsProvider {

        /**
         * Anything but 1 counts as basic, so a stored type such as 0 or 2 gives basic credentials;
         * this and isOAuth2Credentials always return opposite values.
         */
        public boolean isBasicCredentials() {
            return getAuthType() != 1;
        }

        public boolean isOAuth2Credentials() {
            return getAuthType() == 1;
        }

        public BasicCredentials getBasicCredentials() {
            // Built new on each call from the current store, reading the same password and info
            // keys that updateBasicCredentials writes.
            return new BasicCredentials(getUsername(),
                    loadStringKey(KEY_PASSWORD, customization.getPasswordDefault()),
                    loadStringKey(KEY_CREDENTIALS_INFO, customization.getCredentialsInfoDefault()));
        }

        public void updateBasicCredentials(BasicCredentials credentials) {
            // setUsername is used rather than a plain save so a changed login name still posts
            // ACCOUNT_CHANGED; the password and info are saved with no message, and a null in
            // either removes its key.
            setUsername(credentials.getUsername());
            saveStringKey(KEY_PASSWORD, credentials.getPassword());
            saveStringKey(KEY_CREDENTIALS_INFO, credentials.getCredentialsInfo());
        }

        public int getCredType() {
            // Follows isOAuth2Credentials, so it changes as soon as setAuthType stores another
            // value.
            return isOAuth2Credentials() ? CRED_TYPE_OAUTH2 : CRED_TYPE_BASIC;
        }

        public String getOAuth2AccessToken() {
            // Delegates to the outer configuration, so the provider and Configuration always
            // return the same token.
            return Configuration.this.getOAuth2AccessToken();
        }

        public String getOAuth2RefreshToken() {
            return Configuration.this.getOAuth2RefreshToken();
        }
    }

    /**
     * Sent on the bus when a part of the configuration changes that the UI shows.
     */
    public static class ConfigurationChangeMessage extends BusMessage {

        /** The account (or its family) changed. */
        public static final int ACCOUNT_CHANGED = 0;
        /** The configuration of a plugin (for example its enabled flag) changed. */
        public static final int PLUGIN_CHANGED = 4;
        /** The roaming saver status changed. */
        public static final int ROAMING_SAVER_CHANGED = 5;

        /**
         * Tells which part changed; Configuration sends ACCOUNT_CHANGED, PLUGIN_CHANGED or
         * ROAMING_SAVER_CHANGED here.
         */
        private final int type;
        /**
         * Set only by save(RefreshablePlugin) for PLUGIN_CHANGED; null for the account and roaming
         * messages.
         */
        private final RefreshablePlugin plugin;

        public ConfigurationChangeMessage(int type) {
            this(type, null);
        }

        public ConfigurationChangeMessage(int type, RefreshablePlugin plugin) {
            this.type = type;
            this.plugin = plugin;
        }

        public int getType() {
            return type;
        }

        /** The plugin whose configuration changed, or null. */
        public RefreshablePlugin getPlugin() {
            return plugin;
        }

        @Override
        public String toString() {
            // Appends the type and plugin to the bus message's own text, ending for example in
            // "(type:5, plugin:null)" for a roaming change.
            return super.toString() + "(type:" + type + ", plugin:" + plugin + ")";
        }
    }
}
