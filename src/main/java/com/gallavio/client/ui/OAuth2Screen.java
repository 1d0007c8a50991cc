package com.gallavio.client.ui;

/**
 * The screen hosting the OAuth2 login web page.
 */
public interface OAuth2Screen extends Screen {

    /**
     * Opens the authorization page.
     *
     * @param url the authorization url
     * @param skipSsl true to accept any server certificate
     */
    void startOAuth2WebView(String url, boolean skipSsl);

    /**
     * Tells the user the login failed and offers to try again.
     */
    void tryAgainDialog(String message);

    /**
     * Callers pair each showProgressDialog with a hideProgressDialog.
     */
    void showProgressDialog();

    void hideProgressDialog();
}
