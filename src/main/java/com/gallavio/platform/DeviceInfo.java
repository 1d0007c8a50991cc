package com.gallavio.platform;

/**
 * Facts about the device the app runs on.
 */
public interface DeviceInfo {

    String getDeviceModel();

    String getManufacturer();

    /**
     * The name of the mobile network operator, or null.
     */
    String getCarrier();

    String getOSVersion();

    /**
     * The id of the default time zone, such as "Europe/Rome".
     */
    String getTimezone();

    /**
     * A name for the device as the user knows it.
     */
    String getDeviceName();

    /**
     * How a tablet is told apart from a phone is left to the implementation.
     */
    boolean isTablet();
}
