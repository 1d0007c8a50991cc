/*
 * Lists the platform services the shared code needs: builders for storage tables, key-value
 * stores, network, device, file-system, MIME, media and playback helpers, plus getters for shared
 * objects such as the controller and monitor. PlatformFactory loads one implementation by
 * reflection and exposes each method here through a matching static wrapper, so a new method added
 * here is reachable that way only once a wrapper is added there too.
 */
package com.gallavio.platform;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.monitor.BaseMonitor;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.Table;
import com.gallavio.util.MediaUtils;

/**
 * Platform interface used to get the platform specific implementations
 */
public interface IPlatformFactory {

    //
    // Constructors
    //
    HttpConnectionAdapter createHttpConnectionAdapter();

    /**
     * The overloads add, in turn, column names, the ignoreDuplicatesParam flag and a per-column
     * attribute array; PlatformFactory forwards each one unchanged.
     */
    Table createTable(String tableName, int[] columnTypes, int index);

    Table createTable(String tableName, String[] columnNames, int[] columnTypes, int index);

    Table createTable(String tableName, String[] columnNames, int[] columnTypes, int index, boolean ignoreDuplicatesParam);
    
    Table createTable(String tableName, String[] columnNames, int[] columnTypes, int[] columnAttrs, int index, boolean ignoreDuplicatesParam);

    StringKeyValueStore createStringKeyValueStore(String key);

    NetworkStatus createNetworkStatus();

    DeviceInfo createDeviceInfo();

    FileSystemInfo createFileSystemInfo();

    MimeTypeMap createMimeTypeMap();

    TimerHandler getTimerHandler();

    MediaUtils createMediaUtils();

    Playback createPlayback(QueryResult qr, SourcePlugin[] plugins);

    ItemChecker getItemChecker();

    AuthenticationController createAuthenticationController(Screen screen, Controller controller);
    
    //
    // Getters
    //
    String getPrivateDataDirectory();

    Controller getController();

    BaseMonitor getMonitor();
}
