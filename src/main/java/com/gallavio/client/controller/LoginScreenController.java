package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Controls the login screen: the credentials typed by the user become the basic credentials of
 * the configuration, then the platform AuthenticationController performs the login.
 */
public class LoginScreenController {

    private static final String TAG_LOG = LoginScreenController.class.getSimpleName();

    protected Controller controller;
    protected LoginScreen screen;
    protected Configuration configuration;
    protected Customization customization;
    protected Localization localization;
    protected DisplayManager displayManager;
    protected SourcePluginManager sourcePluginManager;
    protected NetworkStatus networkStatus;

    public LoginScreenController(Controller controller, LoginScreen screen, NetworkStatus networkStatus) {
        this.controller = controller;
        this.screen = screen;
        this.networkStatus = networkStatus;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.sourcePluginManager = controller.getSourcePluginManager();
    }

    /**
     * Stores the credentials shown in the screen and starts the login; the authentication
     * controller reports the outcome (and checks the network).
     */
    public void login() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Login of user " + screen.getUsername());
        }
        CredentialsProvider credentialsProvider = configuration.getCredentialsProvider();
        // Only username and password come from the screen. The stored credentials info is carried
        // into the new credentials.
        BasicCredentials current = credentialsProvider.getBasicCredentials();
        // Another user's data is on the device: the post login tasks reset it
        if (!StringUtil.isNullOrEmpty(current.getUsername())
                && !current.getUsername().equals(screen.getUsername())) {
            // An empty stored username, as on a first login, never flags a change. The comparison
            // is case-sensitive, so a name typed with different capitals counts as another
            // account.
            configuration.setLoginAccountChanged(true);
        }
        credentialsProvider.updateBasicCredentials(new BasicCredentials(screen.getUsername(),
                screen.getPassword(), current.getCredentialsInfo()));
        // Saved before the login starts, so the typed credentials and the account-changed flag are
        // stored whatever the login outcome.
        configuration.save();

        // A new authentication controller is created for every login call.
        PlatformFactory.createAuthenticationController(screen, controller).login();
    }

    /**
     * @return true if the credentials in the screen differ from the stored ones
     */
    public boolean hasChanges() {
        BasicCredentials current = configuration.getCredentialsProvider().getBasicCredentials();
        // Both fields are compared, so a changed password alone counts as a change.
        return !StringUtil.areEqualOrBothNull(screen.getUsername(), current.getUsername())
                || !StringUtil.areEqualOrBothNull(screen.getPassword(), current.getPassword());
    }
}
