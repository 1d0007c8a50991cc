/*
 * Fetches the user's last-sync records from the server through a SapiHandler
 * "profile"/"get-last-sync" GET query and turns each record whose sync source is "sapi" into a
 * Device. Only Windows PC and Mac devices are kept, and any of them with a null or empty
 * description gets a localized default title. Any failure while querying or parsing is logged and
 * rethrown as a plain IOException. The handler comes from the protected createSapiHandler, which a
 * subclass can override to supply a different one.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DevicesHandler {

    private static final String TAG_LOG = DevicesHandler.class.getSimpleName();

    private Configuration configuration;
    private Localization localization;

    public DevicesHandler(Controller c) {
        this.configuration = c.getConfiguration();
        this.localization = c.getLocalization();
    }

    /**
     * Returns an empty list when the response has no "data" object; otherwise the list follows the
     * server's array order, filtered to desktop devices.
     */
    public List<Device> getDesktopDevices() throws IOException {
        // Retrieve the set of devices from the server
        List<Device> result = new ArrayList<Device>();
        try {
            SapiHandler sapi = createSapiHandler();

            JSONObject resp = sapi.query("profile", "get-last-sync", null, null, null, "GET");
            JSONObject data = resp.optJSONObject("data");
            if (data != null) {
                JSONArray lastSyncs = data.optJSONArray("lastsynchronizations");

                JSONObject lastSync;
                Device device;
                String linkStatus;
                String syncSource;
                String deviceId;
                String deviceDescription;
                Long lastSyncTimestamp;
                // A missing "lastsynchronizations" array fails here, and that failure ends up as
                // the IOException thrown below.
                for (int i = 0; i<lastSyncs.length(); i++) {
                    lastSync = lastSyncs.getJSONObject(i);

                    // Before creating a device element, ensure that all the required fields
                    // are not missing so that we filter out incompatible last_synchs
                    linkStatus = lastSync.optString("linkstatus");
                    syncSource = lastSync.optString("syncsource");
                    if (linkStatus != null && syncSource != null) {
                        // Only records whose syncsource is exactly "sapi" are turned into devices;
                        // other sources are skipped.
                        if ("sapi".equals(syncSource)) {
                            deviceId = lastSync.optString("deviceid");
                            deviceDescription = lastSync.optString("devicedescription");
                            lastSyncTimestamp = lastSync.optLong("endsync");

                            device = new Device(deviceId, deviceDescription, lastSyncTimestamp != null ? lastSyncTimestamp : 0);
                            // The device type is decided by Device from the id and description;
                            // any type other than WINDOWS_PC or MAC_PC is dropped.
                            if (device.getDeviceType().equals(Device.DeviceType.WINDOWS_PC) || device.getDeviceType().equals(Device.DeviceType.MAC_PC)) {
                                result.add(ensureDeviceDescription(device));
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // The cause is only logged, because the thrown IOException carries the message alone,
            // not the original exception.
            Log.error(TAG_LOG, "Failed to retrieve devices", t);
            throw new IOException("Failed to retrieve devices");
        }
        return result;
    }

    /**
     * Changes the given device in place and returns the same instance; a device that already has a
     * description is returned untouched.
     */
    private Device ensureDeviceDescription(Device device) {
        if (StringUtil.isNullOrEmpty(device.getDeviceDescription())) {

            String newDeviceDescription = "";
            if (device.getDeviceType().equals(Device.DeviceType.MAC_PC)) {
                newDeviceDescription = localization.getLanguage("device_title_mac");
            } else if (device.getDeviceType().equals(Device.DeviceType.WINDOWS_PC)) {
                newDeviceDescription = localization.getLanguage("device_title_windows_pc");
            }
            // Any type other than Mac or Windows would get an empty description, but
            // getDesktopDevices passes only those two types.
            device.setDeviceDescription(newDeviceDescription);
        }

        return device;
    }

    /**
     * Builds a new handler on every call, from the configuration and that configuration's
     * credentials provider.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }
}
