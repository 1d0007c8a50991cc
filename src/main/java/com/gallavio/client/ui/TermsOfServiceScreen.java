package com.gallavio.client.ui;

public interface TermsOfServiceScreen extends Screen{

    /**
     * To be used when we get back to the TermsOfService and we need to Simulate various OnBackPressed events
     */
    public static final String SIGNUP_ON_ACCEPT = "signup_on_accept";

    /**
     * Reloads the page showing the terms.
     */
    void reloadWebview();

    void updateTermsOfUse();

    void finish();
}
