/*
 * Gives the rest of the program static access to platform services by forwarding every call to one
 * IPlatformFactory implementation. That implementation is found by class name through reflection
 * the first time any method here runs, then cached and reused. No setup call is needed, but if the
 * implementation is missing or unusable, whichever method runs first throws IllegalStateException.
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
 * Platform specific classes should implement com.gallavio.platform.PlatformFactoryImpl
 * Each method call will be forwarded to the corresponding class instance.
 */
public class PlatformFactory {

    /**
     * The name is resolved only at runtime, so renaming or moving the implementation class still
     * compiles but makes the first forwarding call throw.
     */
    private static final String IMPL_CLASS_NAME = "com.gallavio.platform.PlatformFactoryImpl";
    /**
     * This field stays null after a failed creation, so every later call tries reflection again
     * and throws again.
     */
    private static IPlatformFactory instance;
    private static String privateDataDirectory;

    public static HttpConnectionAdapter createHttpConnectionAdapter() {
        return getInstance().createHttpConnectionAdapter();
    }

    /**
     * The four createTable overloads pass their arguments through unchanged and only decide which
     * interface overload the implementation receives.
     */
    public static Table createTable(String tableName, int[] columnTypes, int index) {
        return getInstance().createTable(tableName, columnTypes, index);
    }

    public static Table createTable(String tableName, String[] columnNames, int[] columnTypes, int index) {
        return getInstance().createTable(tableName, columnNames, columnTypes, index);
    }

    public static Table createTable(String tableName, String[] columnNames, int[] columnTypes, int index, boolean ignoreDuplicatesParam) {
        return getInstance().createTable(tableName, columnNames, columnTypes, index, ignoreDuplicatesParam);
    }
    
    public static Table createTable(String tableName, String[] columnNames, int[] columnTypes, int[] columnAttrs, int index, boolean ignoreDuplicatesParam) {
        return getInstance().createTable(tableName, columnNames, columnTypes, columnAttrs, index, ignoreDuplicatesParam);
    }
            

    public static StringKeyValueStore createStringKeyValueStore (String key) {
        return getInstance().createStringKeyValueStore(key);
    }

    public static NetworkStatus createNetworkStatus() {
        return getInstance().createNetworkStatus();
    }

    public static DeviceInfo createDeviceInfo() {
        return getInstance().createDeviceInfo();
    }

    public static FileSystemInfo createFileSystemInfo() {
        return getInstance().createFileSystemInfo();
    }

    public static MimeTypeMap createMimeTypeMap() {
        return getInstance().createMimeTypeMap();
    }
    
    public static TimerHandler getTimerHandler() {
        return getInstance().getTimerHandler();
    }

    public static MediaUtils createMediaUtils() {
        return getInstance().createMediaUtils();
    }

    /**
     * Varargs arrive as an array, so a call with no plugin arguments hands the implementation an
     * empty array.
     */
    public static Playback createPlayback(QueryResult qr, SourcePlugin... plugins) {
        return getInstance().createPlayback(qr, plugins);
    }

    //
    // Instance getter
    //
    private static IPlatformFactory getInstance() {
        // There is no locking, so two threads arriving together could each build an instance, and
        // the later assignment is the one kept.
        if(instance == null ) {
            instance = createInstance();
        }
        return instance;
    }

    private static IPlatformFactory createInstance() {
        IPlatformFactory implInstance = null;
        // newInstance needs a public no-argument constructor, and the cast sits inside the try, so
        // a class that exists but does not implement IPlatformFactory gets the same can't-find
        // message.
        try {
            // Using reflection to get an instance of the implementation class (platform specific)
            implInstance = (IPlatformFactory) Class.forName(IMPL_CLASS_NAME).newInstance();
        } catch(Exception e) {
            // The original exception is not attached, so the message alone does not tell which
            // failure happened.
            throw new IllegalStateException("Can't find "+IMPL_CLASS_NAME+" class");
        }

        return implInstance;
    }

    /**
     * The factory implementation answers this, separately from PlatformEnvironment, which has its
     * own reflectively loaded object.
     */
    public static String getPrivateDataDirectory() {
        return getInstance().getPrivateDataDirectory();
    }

    public static ItemChecker getItemChecker() {
        return getInstance().getItemChecker();
    }

    public static AuthenticationController createAuthenticationController(Screen screen, Controller controller) {
        return getInstance().createAuthenticationController(screen, controller);
    }
    
    public static Controller getController() {
        return getInstance().getController();
    }


    public static BaseMonitor getMonitor() {
        return getInstance().getMonitor();
    }
    
}
