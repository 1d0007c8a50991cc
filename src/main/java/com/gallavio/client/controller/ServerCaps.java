package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Version;

/**
 * Allows to check if a feature is supported by the current server, checking
 * the value of the Sapi version
 */
public class ServerCaps {

    private static final String TAG_LOG = ServerCaps.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;

    /**
     * Built only through from; a null configuration is accepted and surfaces as an exception in
     * isSupported.
     */
    private ServerCaps(Configuration c) {
        this.configuration = c;
    }

    public static ServerCaps from(Configuration c) {
        return new ServerCaps(c);
    }

    /**
     * throws UnknownSapiVersionException if the sapi version is unknown, so we
     * cannot determine if we support or not the API (This happens we we don't
     * have connection on the device or the server is down, we should never
     * reach this condition if the server is up and running)
     *
     */
    public boolean isSupported(Feature f)
    throws UnknownSapiVersionException {

        if (configuration == null) {
            throw new UnknownSapiVersionException("No configuration set (can happen only in tests)");
        }

        String sapiVersionString = configuration.getSapiVersion();

        // This marker means no version has been stored yet, so support cannot be decided either
        // way.
        if (sapiVersionString.equals("SAPI_VERSION_UNKNOWN")) {
            // Server caps not yet retrieved
            throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
        }

        Version sapiVersion = new Version(sapiVersionString);
        Version required = new Version(f.getSupportedSince());

        // A feature is supported when the server version is equal to or newer than its first
        // version, e.g. 13.1.0 enables TRASH but 13.0.5 does not.
        return sapiVersion.compareTo(required) >= 0;
    }

    /**
     * features that depend on the server capabilities
     * Add new features from here: and add a non mock test! for them
     */
    public enum Feature {
        /**
         * Each value is the first SAPI version offering the feature, parsed with Version in
         * isSupported.
         */
        FOLDER_SYNC("13.0.0"),
        TRASH("13.1.0"),
        FLOATING_CREATION_DATE("13.1.0"),
        FAMILY_WALL("14.5.0"),
        XCLOUD("15.0.0");


        private final String supportedSince;

        Feature(String sinceSapiVersion) {
            this.supportedSince = sinceSapiVersion;
        }

        public String getSupportedSince() {
            return supportedSince;
        }
    }

}
