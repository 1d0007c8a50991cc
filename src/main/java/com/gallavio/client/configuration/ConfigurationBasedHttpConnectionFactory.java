/*
 * Each call to createHttpConnection builds a new platform connection and prepares it from current
 * state: the user agent from the configuration, SSL options from the customization, a forbidden
 * flag decided by roaming, and device identification headers. Settings are read on every call, so
 * later configuration changes affect only connections created afterwards. A failure to set a
 * header is logged, and the connection is still returned.
 */
package com.gallavio.client.configuration;

import com.gallavio.client.customization.Customization;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Base64;
import com.gallavio.util.HttpConnectionFactory;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * A factory that creates connections taking into account the roaming configuration,
 * the network connection status and the Configuration.
 */
public class ConfigurationBasedHttpConnectionFactory implements HttpConnectionFactory {

    private static final String TAG_LOG = ConfigurationBasedHttpConnectionFactory.class.getSimpleName();

    private static final String HEADER_X_DEVICE_ID = "X-deviceid";
    private static final String HEADER_X_DEVICE_NAME = "X-devicename";

    private final Configuration configuration;
    private final Customization customization;

    public ConfigurationBasedHttpConnectionFactory(Configuration configuration, Customization customization) {
        this.configuration = configuration;
        this.customization = customization;
    }

    @Override
    public HttpConnectionAdapter createHttpConnection() {
        HttpConnectionAdapter connection = PlatformFactory.createHttpConnectionAdapter();
        connection.setUserAgent(configuration.getUserAgent());

        connection.setSkipSSL(customization.isSslCertificateSkipped());

        connection.setUseCustomSSLCertificate(customization.isSslCertificateCustomized());

        // Network roaming detection
        boolean connectionForbidden = false;
        // Network status is queried anew for each connection, so roaming is judged only at
        // creation time.
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        if (networkStatus.isDataConnectionOverNetworkRoaming()) {
            Log.debug(TAG_LOG, "Network roaming with no Wi-Fi connection detected");
            // The connection is marked forbidden only when data goes over roaming and the roaming
            // saver status equals 2; otherwise the flag is set to false explicitly.
            if (configuration.getRoamingSaverStatus() == 2) {
                Log.debug(TAG_LOG, "The newly created HTTP connection is FORBIDDEN");
                connectionForbidden = true;
            }
        }
        connection.setConnectionForbidden(connectionForbidden);

        // Add device id to the HTTP request headers
        String deviceId = configuration.getDeviceId();
        // The header is sent only when the configuration has a device id; a failure to set it is
        // logged and does not stop creation.
        if (deviceId != null) {
            try {
                connection.setRequestHeader(HEADER_X_DEVICE_ID, deviceId);
            }  catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to set device id param", ex);
            }
        }

        // Add device name to the HTTP request headers
        String deviceName = configuration.getDeviceInfo().getDeviceName();
        if (deviceName != null) {
            try {
                // The name is sent Base64-encoded from its UTF-8 bytes. The
                // UnsupportedEncodingException that getBytes may throw is an IOException, so it
                // falls into the same catch.
                connection.setRequestHeader(HEADER_X_DEVICE_NAME,
                        Base64.encodeToString(deviceName.getBytes("UTF-8"),false));
            } catch (IOException e) {
                Log.error(TAG_LOG, "Failed to set device name param", e);
            }
        }

        return connection;
    }
}
