/*
 * Opens a page given by intent extras in a WebView whose client watches each navigation. A url
 * containing the callback text closes the activity. A main-frame load error, or a certificate
 * error when PARAM_IGNORE_SSL is false, hands over to the error screen. When the network reports
 * disconnected the page is never loaded and the error screen comes up at once.
 */
package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.net.AndroidNetworkStatus;

/**
 * The web view screen (screen 28): shows the page of PARAM_URL under the title PARAM_TITLE. The
 * screen closes when the page goes to a url holding PARAM_CALLBACK; when the page cannot be
 * loaded (or there is no network at all) the web view error screen (32) takes its place.
 */
public class AndroidWebViewScreen extends BasicActivity implements Screen {

    public static final String PARAM_URL = "PARAM_URL";
    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String PARAM_CALLBACK = "PARAM_CALLBACK";
    public static final String PARAM_IGNORE_SSL = "PARAM_IGNORE_SSL";

    private DisplayManager displayManager;
    private WebView webView;
    private String callback;
    /**
     * Read once in onCreate; the web view client reads these fields at each event.
     */
    private boolean ignoreSsl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);
        displayManager = AppInitializer.i(this).getController().getDisplayManager();
        String title = getIntent().getStringExtra(PARAM_TITLE);
        if (title != null) {
            setTitle(title);
        }
        callback = getIntent().getStringExtra(PARAM_CALLBACK);
        ignoreSsl = getIntent().getBooleanExtra(PARAM_IGNORE_SSL, false);

        webView = (WebView) findViewById(R.id.webview_page);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the web view from loading the callback url at all.
                if (isCallback(url)) {
                    finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Catches the callback on loads that start without passing the override above,
                // such as the first loadUrl; loading stops before the screen closes.
                if (isCallback(url)) {
                    view.stopLoading();
                    finish();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of sub-resources such as images or scripts are ignored; only the page
                // itself failing shows the error screen.
                if (request.isForMainFrame()) {
                    showError();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (ignoreSsl) {
                    // Certificate errors are passed through only when the intent asked for it;
                    // otherwise the load is cancelled and the error screen shown.
                    handler.proceed();
                } else {
                    handler.cancel();
                    showError();
                }
            }
        });

        if (new AndroidNetworkStatus().isDisconnected()) {
            showError();
        } else {
            webView.loadUrl(getIntent().getStringExtra(PARAM_URL));
        }
    }

    private boolean isCallback(String url) {
        return callback != null && callback.length() > 0 && url != null && url.contains(callback);
    }

    /** Replaces this screen with the web view error screen. */
    void showError() {
        // The error screen is shown first and this screen then finishes, so back does not return
        // to the failed page.
        displayManager.showScreen(Controller.WEBVIEW_ERROR_SCREEN_ID);
        finish();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.WEB_VIEW_SCREEN_ID;
    }
}
