package com.gallavio.platform;

/**
 * Platform interface used to get ensemble of methods related to environment
 * needed to be implemented by each platform
 */
public interface IPlatformEnvironment {

    /**
     * Callers reach these through the static PlatformEnvironment facade, which loads the
     * implementation by class name.
     */
    String getPrivateDataDirectory();

    String getDbName();

    boolean isGlobalAutoSyncEnabled();

    String getManufacturer();
}
