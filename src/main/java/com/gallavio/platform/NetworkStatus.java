package com.gallavio.platform;

/**
 * Interface used to check the connection status of the device.
 */
public interface NetworkStatus {


	/**
	 * Values returned by getMobileNetworkType.
	 */
	public static final int MOBILE_TYPE_UNKNOWN = 0;
	public static final int MOBILE_TYPE_GPRS = 1;
	public static final int MOBILE_TYPE_UMTS = 2;

    /**
     * Check if data connection over WiFi is available.
     */
    boolean isWiFiConnected();

    /**
     * Check if data roaming is enabled
     */
    boolean isDataRoamingEnable();
    
    /**
     * Check if data connection over a mobile provider is available.
     */

    boolean isMobileConnected();
    
    /**
     * Check if GPRS or UMTS is available
     */

    int getMobileNetworkType();
    
    /**
     * Check if the radio is off.
     */
    boolean isRadioOff();
    
    /**
     * Check if the device is connected to a network.
     * @return true if a connection is present, false otherwise.
     */
    boolean isConnected();

    /**
     * Check if the device is disconnected from a network.
     * @return true if no connection is present, false otherwise.
     */
    boolean isDisconnected();

    /**
     *
     * @return true if we're roaming (not roaming on the home network)
     */
    boolean isNetworkRoaming();

    /**
     *
     * @return true if the data connection is over mobile network roaming
     */
    boolean isDataConnectionOverNetworkRoaming();
    
    /**
     * Returns the carrier name, as supplied by the platform implementation.
     */
    String getCarrierName();
}
