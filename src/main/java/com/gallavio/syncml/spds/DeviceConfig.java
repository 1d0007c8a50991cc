package com.gallavio.syncml.spds;

/**
 * Settings of this device for the SyncML sessions: the device id the server knows the device
 * by, and whether the messages should be WBXML encoded.
 */
public class DeviceConfig {

    private String devID;
    /**
     * SyncManager only logs when this is set; the messages still go as XML.
     */
    private boolean wbxml;

    public String getDevID() {
        return devID;
    }

    public void setDevID(String devID) {
        this.devID = devID;
    }

    public boolean isWBXML() {
        return wbxml;
    }

    public void setWBXML(boolean wbxml) {
        this.wbxml = wbxml;
    }
}
