package com.gallavio.client.source;

/**
 * Class representing a device of the user. A device is a computer which has been
 * used to sync the user with his online account in the past.
 * 
 */
public class Device {
    
    /** The device id as received from the server */
    private String deviceId;
    
    /** The device description as received from the server */
    private String deviceDescription;
    
    /** The last sync timestamp with the server */
    private long lastSyncTimestamp;

    /**
     * Constructor
     * 
     * @param deviceId
     * @param deviceDescription
     * @param lastSyncTimestamp
     */
    public Device(String deviceId, String deviceDescription, long lastSyncTimestamp) {
        this.deviceId = deviceId;
        this.deviceDescription = deviceDescription;
        this.lastSyncTimestamp = lastSyncTimestamp;
    }
    
    /**
     * Returns the type of this device according to its deviceId.
     * 
     * @return the first device type whose pattern matches the deviceId, UNKNOWN otherwise.
     */
    public DeviceType getDeviceType() {
        // Types are tried in declaration order and the first regex that matches wins. A null
        // deviceId causes a NullPointerException.
        for (DeviceType type: DeviceType.values()) {
            if (deviceId.matches(type.getRegexp())) {
                return type;
            }
        }
        return DeviceType.UNKNOWN;
    }

    /**
     * @return the deviceDescription
     */
    public String getDeviceDescription() {
        return deviceDescription;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return the last sync time stamp
     */
    public long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    /**
     * @param deviceDescription the deviceDescripton to set.
     */
    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }
    
    @Override
    public String toString() {
        return "Device{" +
                "deviceId='" + deviceId + '\'' +
                ", deviceDescription='" + deviceDescription + '\'' +
                ", lastSyncTimestamp=" + lastSyncTimestamp +
                '}';
    }
    
     /**
     * Enum carrying the device type information.
     */
    public enum DeviceType {
        WINDOWS_PC("^fol-.*"),
        MAC_PC("^mox-.*"),
        /**
         * Matches ids that start with neither "fol-" nor "mox-". It is also the fallback value.
         */
        UNKNOWN("^(?!(fol-)|(mox-)).*$");
        private final String regexp;
        private DeviceType(String regexp) {
            this.regexp = regexp;
        }
        protected String getRegexp() {
            return regexp;
        }
    }
}
