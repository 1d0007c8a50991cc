/*
 * Supplies the Android implementations behind the platform factory interface: HTTP adapters,
 * SQLite-backed tables and key/value stores, network, device, file-system, media and MIME helpers,
 * playback, item checkers, authentication, controller and monitor. Most methods build a new object
 * on each call, taking the application Context and database name from the process-wide
 * PlatformEnvironment. That environment must already be installed as a PlatformEnvironmentImpl
 * holding both values. The timer handler and the controller come from shared instances instead of
 * being created here.
 */
package com.gallavio.platform;

import android.content.Context;
import android.os.Build;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidAuthenticationController;
import com.gallavio.android.controller.CursorPlayback;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.monitor.BaseMonitor;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.net.AndroidNetworkStatus;
import com.gallavio.platform.net.OkHttpConnectionAdapter;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.platform.storage.StringKeyValueSQLiteStore;
import com.gallavio.platform.timer.AndroidTimerHandler;
import com.gallavio.platform.util.AndroidDeviceInfo;
import com.gallavio.platform.util.AndroidFileSystemInfo;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.platform.util.AndroidMimeTypeMap;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.Table;
import com.gallavio.util.MediaUtils;

/**
 * Android platform client factory.
 */
public class PlatformFactoryImpl implements IPlatformFactory {

    public HttpConnectionAdapter createHttpConnectionAdapter() {
        return new OkHttpConnectionAdapter(getAppContext());
    }

    /**
     * Every createTable overload and the key/value store pass the same database name from the
     * environment, so tables made here differ only by tableName within that database.
     */
    public Table createTable(String tableName, int[] colsType, int keyIndex) {
        return new SQLiteTable(getAppContext(), getDbName(), tableName, colsType, keyIndex);
    }

    public Table createTable(String tableName, String[] colsName, int[] colsType, int keyIndex) {
        return new SQLiteTable(getAppContext(), getDbName(), tableName, colsName, colsType, keyIndex);
    }

    public Table createTable(String tableName,
                             String[] colsName, int[] colsType,
                             int keyIndex, boolean autogenerateKey) {
        return new SQLiteTable(getAppContext(), getDbName(), tableName, colsName, colsType, keyIndex, autogenerateKey);
    }

    /**
     * Widest overload; the other createTable overloads differ only in whether they forward column
     * names, column attributes and key autogeneration to SQLiteTable.
     */
    public Table createTable(String tableName,
                             String[] colsName, int[] colsType, int[] colsAttr,
                             int keyIndex, boolean autogenerateKey) {
        return new SQLiteTable(getAppContext(), getDbName(), tableName, colsName, colsType, colsAttr, keyIndex, autogenerateKey);
    }

    public StringKeyValueStore createStringKeyValueStore(String tableName) {
        return new StringKeyValueSQLiteStore(getAppContext(), getDbName(), tableName);
    }

    public NetworkStatus createNetworkStatus() {
        return new AndroidNetworkStatus();
    }

    public DeviceInfo createDeviceInfo() {
        return new AndroidDeviceInfo(getAppContext());
    }

    public FileSystemInfo createFileSystemInfo() {
        return new AndroidFileSystemInfo();
    }

    public MediaUtils createMediaUtils() {
        return new AndroidMediaUtils(getAppContext());
    }

    public MimeTypeMap createMimeTypeMap() {
        return new AndroidMimeTypeMap();
    }

    /**
     * Unlike the create methods, returns the process-wide handler, so every caller shares one
     * instance.
     */
    public TimerHandler getTimerHandler() {
        return AndroidTimerHandler.getInstance();
    }

    /**
     * Only a CursorQueryResult can be played: its cursor is wrapped together with the given source
     * plugins. Any other QueryResult, including null, fails the instanceof test and yields null,
     * so callers must check the result.
     */
    public Playback createPlayback(QueryResult qr, SourcePlugin[] sourcePlugins) {
        CursorPlayback cursorPlayback = null;
        if (qr instanceof CursorQueryResult) {
            CursorQueryResult cqr = (CursorQueryResult) qr;
            cursorPlayback = new CursorPlayback(cqr.getCursor(), sourcePlugins);
        }
        return cursorPlayback;
    }

    public ItemChecker getItemChecker() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Before Honeycomb the checker without https support is used.
            return new NoHTTPSItemChecker();
        } else {
            // For newer version, we use the generic implementation
            return new BasicItemChecker();
        }
    }

    public AuthenticationController createAuthenticationController(Screen loginScreen, Controller controller) {
        return new AndroidAuthenticationController(loginScreen, controller, getAppContext());
    }

    /**
     * Resolves the controller through the AppInitializer bound to the application Context instead
     * of creating one.
     */
    public Controller getController() {
        AppInitializer ai = AppInitializer.i(getAppContext());
        return ai.getController();
    }

    @Override
    public String getPrivateDataDirectory() {
        return AndroidUtils.getPrivateDataDirectory();
    }

    // -----------------------------------------------------------------
    // Private helpers methods
    // -----------------------------------------------------------------

    private String getDbName() {
        return getPlatformEnvironment().getDbName();
    }

    private Context getAppContext() {
        return getPlatformEnvironment().getAppContext();
    }

    /**
     * The cast requires the installed environment to be the Android implementation; any other type
     * throws ClassCastException here and in each helper that calls this.
     */
    private PlatformEnvironmentImpl getPlatformEnvironment() {
        return (PlatformEnvironmentImpl) PlatformEnvironment.getInstance();
    }

    @Override
    public BaseMonitor getMonitor() {
        // Builds a fresh helper on each call from the customization of the static Controller
        // instance, which must already be set up; choosing the monitor is left to MonitorHelper.
        MonitorHelper helper = new MonitorHelper(Controller.getInstance().getCustomization());
        return helper.getMonitor();
    }
}
