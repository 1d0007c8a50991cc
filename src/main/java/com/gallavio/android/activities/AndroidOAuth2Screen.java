/*
 * Hosts an OAuth2 sign-in in a web view driven by OAuth2ScreenController. The controller starts
 * the page through startOAuth2WebView and shows or hides the progress and retry dialogs. The web
 * view client passes each navigated URL to onUrl, which catches the redirect URI and gives its
 * query string to the controller. Each method the controller calls posts its work to the UI
 * thread, so these methods can be called from another thread.
 */
package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.OAuth2Screen;

/**
 * The OAuth2 login screen (screen 23): a web view showing the sign-in page of the OAuth2
 * server. The redirect to the app's redirect uri carries the code (or the error), which the
 * OAuth2ScreenController turns into tokens and a login.
 */
public class AndroidOAuth2Screen extends BasicActivity implements OAuth2Screen {

    private OAuth2ScreenController oauth2Controller;
    private Customization customization;
    private Localization localization;
    private WebView webView;
    private ProgressDialog progressDialog;
    /**
     * Set with each page load, and read by the SSL error callback to choose between proceeding and
     * cancelling.
     */
    private boolean skipSsl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);
        AppInitializer appInitializer = AppInitializer.i(this);
        customization = appInitializer.getCustomization();
        localization = appInitializer.getLocalization();
        setTitle(localization.getLanguage("oauth2_title"));

        webView = (WebView) findViewById(R.id.webview_page);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from loading the URL. Returning false lets it
                // load.
                return onUrl(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // When skipSsl is false, a page with an SSL error is cancelled and not shown.
                if (skipSsl) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });

        oauth2Controller = new OAuth2ScreenController(this, appInitializer.getController());
        // initScreen gets true only on the first creation, not when the activity is rebuilt from
        // saved state.
        oauth2Controller.initScreen(savedInstanceState == null);
    }

    /**
     * @return true when the url is the redirect back to the app, which is not loaded
     */
    boolean onUrl(String url) {
        // A null or empty redirect URI never matches. In that case every URL goes to
        // checkUrlRedirect and loads normally.
        String redirect = customization.getOAuth2RedirectUri();
        if (redirect != null && redirect.length() > 0 && url.startsWith(redirect)) {
            int query = url.indexOf('?');
            oauth2Controller.parseParameters(query >= 0 ? url.substring(query + 1) : "");
            return true;
        }
        // URLs that are not the redirect are still reported to the controller, and loading then
        // goes on.
        oauth2Controller.checkUrlRedirect(url);
        return false;
    }

    public void startOAuth2WebView(final String url, final boolean skipSsl) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The flag is set on the UI thread before loadUrl, so SSL errors from this load
                // see the matching value.
                AndroidOAuth2Screen.this.skipSsl = skipSsl;
                webView.loadUrl(url);
            }
        });
    }

    public void tryAgainDialog(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A dialog is not shown on an activity that is finishing, because it would have no
                // window to attach to.
                if (isFinishing()) {
                    return;
                }
                // The dialog cannot be cancelled, so the user must pick retry, which starts
                // authentication again, or cancel, which goes back to the intro.
                new AlertDialog.Builder(AndroidOAuth2Screen.this)
                        .setMessage(localization.getLanguage("oauth2_try_again"))
                        .setCancelable(false)
                        .setPositiveButton(localization.getLanguage("oauth2_try_again_button"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        oauth2Controller.startOAuth2Authentication();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                oauth2Controller.destroyWebViewAndRestartFromIntro();
                            }
                        })
                        .show();
            }
        });
    }

    public void showProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                // A non-null progressDialog means one is already shown, so repeated calls show
                // only one dialog.
                if (progressDialog == null && !isFinishing()) {
                    progressDialog = ProgressDialog.show(AndroidOAuth2Screen.this, null,
                            localization.getLanguage("oauth2_progress"), true, false);
                }
            }
        });
    }

    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Does nothing when no dialog is shown. Resetting the field lets the next show
                // create a new dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.OAUTH2_SCREEN_ID;
    }
}
