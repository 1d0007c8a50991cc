package com.gallavio.client.configuration;

/**
 * Interface that model the bandwidth saver feature.
 * It provides constants to configure when bandwidth should be saved and methods to retrieve
 * the current bandwidth saver configuration (bandwidth saver off, wi-fi only or wi-fi and large
 * items only).
 */
public interface BandwidthSaverStatus {
    
    /**
     * Constants that represent the bandwidth saver status
     */
    public static final int BANDWIDTH_SAVER_OFF              = 0;
    /**
     * The values 0 to 2 are what getBandwidthSaverStatus returns, so existing callers and stored
     * settings depend on these exact numbers.
     */
    public static final int BANDWIDTH_SAVER_WIFI_ONLY        = 1;
    public static final int BANDWIDTH_SAVER_WIFI_LARGE_ITEMS = 2;
    
    /**
     * Returns the bandwidth saver setting.
     * @return a constant that indicates the bandwidth saver setting: BANDWIDTH_SAVER_OFF,
     * BANDWIDTH_SAVER_WIFI_ONLY or BANDWIDTH_SAVER_WIFI_LARGE_ITEMS depending on the bandwidth
     * saver settings.
     */
    int getBandwidthSaverStatus();
}
