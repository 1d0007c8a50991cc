package com.gallavio.client.ui;

public interface AboutScreen extends Screen {

    void addApplicationVersion(String version);

    void addBuildTimestamp(String buildTimestamp);

    void addCopyright(String copyright);

    /**
     * Passes the pieces of the terms notice separately, so the screen can build the link and
     * contact text itself.
     */
    void addTermsAndCondition(String termsAndCondition, String linkName, String url, String email,
                              String action);

}
