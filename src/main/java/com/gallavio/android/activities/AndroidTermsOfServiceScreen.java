/*
 * Wires the terms page to a TermsScreenController. onCreate creates the controller, hands it this
 * screen and the terms url, and loads the same url into the web view. The accept button goes
 * through the controller with the signup flag from the intent, while the refuse button stores the
 * refusal itself and asks the controller for the next screen. The controller is told of each
 * resume and pause, and reloadWebview lets a caller on any thread reload the page.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TermsAndConditionsHandler;
import com.gallavio.client.controller.TermsScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.TermsOfServiceScreen;

/**
 * The terms of service screen (screen 25): shows the terms page with an accept and a refuse
 * button. Accepting stores the acceptance (in the configuration and in the server profile) and
 * moves on in the flow; refusing leaves the account, through the TermsScreenController.
 */
public class AndroidTermsOfServiceScreen extends BasicActivity implements TermsOfServiceScreen {

    private TermsScreenController termsController;
    private Controller controller;
    private Configuration configuration;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_terms);
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        configuration = appInitializer.getConfiguration();
        Localization localization = appInitializer.getLocalization();
        setTitle(localization.getLanguage("terms_title"));

        String url = appInitializer.getCustomization().getTermsAndConditionsUrl();
        termsController = new TermsScreenController(controller);
        // The controller gets this screen and the url before the page is loaded below.
        termsController.initScreen(this, url);

        webView = (WebView) findViewById(R.id.terms_page);
        webView.loadUrl(url);

        // Read once here and captured for the accept click; an absent extra gives false.
        final boolean showSignup = getIntent().getBooleanExtra(SIGNUP_ON_ACCEPT, false);
        Button accept = (Button) findViewById(R.id.terms_accept);
        accept.setText(localization.getLanguage("terms_accept"));
        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                termsController.onAcceptButtonClicked(showSignup);
            }
        });
        Button refuse = (Button) findViewById(R.id.terms_refuse);
        refuse.setText(localization.getLanguage("terms_refuse"));
        refuse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The refusal is stored and saved locally before moving on; unlike acceptance, it
                // is not sent to the server here.
                configuration.setTermsAndConditionsAccepted(false);
                configuration.save();
                termsController.nextScreen();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        termsController.onResume(this);
    }

    @Override
    protected void onPause() {
        // The controller is paused before the base class pause runs.
        termsController.onPause();
        super.onPause();
    }

    public void reloadWebview() {
        // Moved onto the UI thread because the web view may only be touched there.
        runOnUiThread(new Runnable() {
            public void run() {
                webView.reload();
            }
        });
    }

    /**
     * The terms were accepted: the acceptance is kept and sent to the server, then the flow goes
     * on.
     */
    public void updateTermsOfUse() {
        // Order: the local flag is saved first, then the acceptance is sent to the server, then
        // the flow moves on.
        configuration.setTermsAndConditionsAccepted(true);
        configuration.save();
        new TermsAndConditionsHandler(controller).saveAcceptanceStatus(true);
        termsController.nextScreen();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.TERMS_OF_SERVICE_SCREEN_ID;
    }
}
