package com.gallavio.platform;

/**
 * Platform specific classes should implement com.gallavio.platform.PlatformEnvironmentImpl
 * Each method call will be forwarded to the corresponding class instance.
 */
public class PlatformEnvironment {

    /**
     * Must match the platform class exactly; it is instantiated through its public no-argument
     * constructor.
     */
    private static final String IMPL_CLASS_NAME = "com.gallavio.platform.PlatformEnvironmentImpl";
    private static IPlatformEnvironment instance;

    //
    // Methods
    //
    public static String getPrivateDataDirectory() {
        return getInstance().getPrivateDataDirectory();
    }

    public static String getDbName() {
        return getInstance().getDbName();
    }

    public static boolean isGlobalAutoSyncEnabled() {
        return getInstance().isGlobalAutoSyncEnabled();
    }

    //
    // Instance getter
    //
    public static IPlatformEnvironment getInstance() {
        // Lazy creation is unsynchronized, so concurrent first calls may each create an instance.
        if(instance == null ) {
            instance = createInstance();
        }
        return instance;
    }

    private static IPlatformEnvironment createInstance() {
        IPlatformEnvironment implInstance = null;
        try {
            // Using reflection to get an instance of the implementation class (platform specific)
            implInstance = (IPlatformEnvironment) Class.forName(IMPL_CLASS_NAME).newInstance();
        } catch(Exception e) {
            // Any reflection failure, including a cast to the wrong interface, is reported as a
            // missing class and the cause is dropped.
            throw new IllegalStateException("Can't find "+IMPL_CLASS_NAME+" class");
        }

        return implInstance;
    }

    public static String getManufacturer() {
        return getInstance().getManufacturer();
    }

}
