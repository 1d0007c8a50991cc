package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.StringUtil;

/**
 * Keeps the logic to find the navigation to a screen from a screen
 * to another screen, following the application configuration and customization.
 */
public class AppFlowNavigator {


    /**
     * Returned whenever no flow rule applies, so callers must check for it before showing a
     * screen.
     */
    public static final int NO_SCREEN = -1;

    private final Configuration configuration;
    private final Customization customization;

    public AppFlowNavigator(Configuration configuration, Customization customization) {
        this.configuration = configuration;
        this.customization = customization;
    }

    /**
     * Gets the next screen to be shown following the normal application flow.
     * The next screen is chosen according configuration and customization.
     *
     * @param currentScreen
     * @return the next screen id or NO_SCREEN if there is no next screen.
     */
    public int getNextScreenInFlow(Screen currentScreen) {
        return getNextScreenInFlow(currentScreen.getScreenId());
    }

    /**
     * Maps a screen id to the next one in the flow; ids without a rule return NO_SCREEN. The
     * checks chain, so one call can skip several screens that are disabled or already shown.
     */
    public int getNextScreenInFlow(int currentScreenId) {
        int nextScreenId;
        switch(currentScreenId){
            case Controller.SPLASH_SCREEN_ID:
                // Start of the flow: an old-client exit has priority over intro, login and every
                // later step.
                nextScreenId = checkForOldClient();
                break;
            case Controller.EMAIL_REQUEST_SCREEN_ID:
            case 18:
            case Controller.TERMS_OF_SERVICE_SCREEN_ID:
                // Screens 3, 18 and 25 continue into the subscription, terms and setup checks.
                nextScreenId = checkSubscripionScreenAlreadyShown();
                break;
            case Controller.LOGIN_SCREEN_ID:
            case Controller.SIGNUP_SCREEN_ID:
            case Controller.OAUTH2_SCREEN_ID:
                // Screens 1, 2 and 23 go on to the email request check, which then falls through
                // to the subscription, terms and setup checks.
                nextScreenId = checkEmailRequest();
                break;
            case Controller.INTRO_SCREEN_ID: {
                nextScreenId = checkCredentialAndGetNextScreen();
                break;
            }
            case Controller.SETUP_SCREEN_ID:
                // Screen 19 always leads to 4, which ends the flow.
                nextScreenId = Controller.HOME_SCREEN_ID;
                break;
            default:
                nextScreenId = NO_SCREEN;
        }
        return nextScreenId;
    }

    public int getPreviousScreenInFlow(Screen currentScreen) {
        return getPreviousScreenInFlow(currentScreen.getScreenId());
    }

    /**
     * Gets the previous screen for the normal application flow.
     *
     * @param currentScreenId
     * @return the previous screen id or NO_SCREEN if the screen has no previous screen to show
     *         or if there is no specific flow defined, e.g. from the home screen you can
     *         navigate anywhere directly.
     */
    public int getPreviousScreenInFlow(int currentScreenId) {
        int previousScreenId;
        switch (currentScreenId) {
            case Controller.LOGIN_SCREEN_ID:
            case Controller.SIGNUP_SCREEN_ID:
                // With a first run and login URL, signup is never offered, so there is no screen
                // to go back to.
                if (StringUtil.isNotNullNorEmpty(customization.getFirstRunAndLoginUrl())) {
                    //A first run and login URL is customized: no signup screen prompted
                    previousScreenId = NO_SCREEN;
                } else {
                    if (customization.getMobileSignupEnabled()) {
                        previousScreenId = Controller.WELCOME_SCREEN_ID;
                    } else {
                        previousScreenId = NO_SCREEN;
                    }
                }
                break;
            default:
                previousScreenId = NO_SCREEN;
                break;
        }
        return previousScreenId;
    }

    protected int checkForOldClient(){
        int nextScreenId;
        boolean mustExit = configuration.getExitAppBecauseOfOldClient();
        if (mustExit) {
            // Screen 16 is terminal here; intro and credential checks are skipped.
            nextScreenId = Controller.EXIT_FROM_OLD_CLIENT_SCREEN_ID;
        } else {
            nextScreenId = checkIntroScreen();
        }
        return nextScreenId;
    }

    protected int checkIntroScreen() {
        int nextScreenId;

        //The intro screen should be shown if both conditions are true
        boolean showCondition1 = StringUtil.isNullOrEmpty(customization.getFirstRunAndLoginUrl());
        boolean showCondition2 = !configuration.isIntroAlreadyShown();

        if (showCondition1 && showCondition2) {
            // Intro is shown only without a first run URL and only once; otherwise credentials are
            // checked.
            nextScreenId = Controller.INTRO_SCREEN_ID;
        } else {
            nextScreenId = checkCredentialAndGetNextScreen();
        }
        return nextScreenId;
    }

    protected int checkSetupAlreadyShown() {
        int nextScreenId;
        boolean screenEnabled = customization.isInteractiveSetupEnabled();
        boolean alreadyShown = configuration.isSetupAlreadyShown();
        boolean isPimOnly = customization.isPIMOnlyAvailable();
        // Setup is skipped for PIM-only builds even when enabled and not yet shown; in every case
        // the chain ends at 4.
        if (screenEnabled && !alreadyShown && !isPimOnly) {
            nextScreenId = Controller.SETUP_SCREEN_ID;
        } else {
            nextScreenId = Controller.HOME_SCREEN_ID;
        }

        return nextScreenId;
    }

    protected int checkSubscripionScreenAlreadyShown() {
        int nextScreenId;
        boolean screenEnabled = customization.isSubscriptionShownAtLogin();
        boolean subscriptionEnable = configuration.getSubscriptionsEnabled();
        boolean alreadyShown = configuration.isSubscriptionScreenAlreadyShown();
        boolean termsAndConditionsAccepted = configuration.getTermsAndConditionsAccepted();
        boolean termsAndConditionsEnable = customization.isTermsAndConditionsShownAtLogin();

        // Subscription comes before terms; terms screen 25 is chosen only when terms are enabled
        // and not yet accepted.
        if (screenEnabled && subscriptionEnable && !alreadyShown) {
            nextScreenId = 18;
        } else if (!termsAndConditionsAccepted && termsAndConditionsEnable){
            nextScreenId = 25;
        } else {
            nextScreenId = checkSetupAlreadyShown();
        }
        return nextScreenId;
    }

    protected int checkCredentialAndGetNextScreen () {
        int nextScreenId;
        if (configuration.getCredentialsCheckPending()) {
            if (StringUtil.isNotNullNorEmpty(customization.getFirstRunAndLoginUrl())) {
                // A pending credential check with a first run URL restarts at screen 0.
                nextScreenId = Controller.SPLASH_SCREEN_ID;
            } else if (configuration.getAuthType() == 1) {
                nextScreenId = Controller.OAUTH2_SCREEN_ID;
            } else if (customization.getMobileSignupEnabled() && !configuration.getForceLogoutWarning()) {
                nextScreenId = Controller.WELCOME_SCREEN_ID;
            } else {
                nextScreenId = Controller.LOGIN_SCREEN_ID;
            }
        } else {
            nextScreenId = checkEmailRequest();
        }
        return nextScreenId;
    }

    protected int checkEmailRequest() {
        int nextScreenId;
        // Email request needs both the customization switch and a pending flag; otherwise the flow
        // moves on to subscription.
        if (customization.isEmailRequestScreenEnabled() && configuration.getEmailRequestPending()) {
            nextScreenId = Controller.EMAIL_REQUEST_SCREEN_ID;
        } else {
            nextScreenId = checkSubscripionScreenAlreadyShown();
        }
        return nextScreenId;
    }

}
