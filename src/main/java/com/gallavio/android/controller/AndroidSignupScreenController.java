package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SignupScreenController;
import com.gallavio.client.ui.SignupScreen;
import com.gallavio.platform.NetworkStatus;

/**
 * This class controls the signup screen.
 *
 */
public class AndroidSignupScreenController extends SignupScreenController {

    private static final String TAG_LOG = AndroidSignupScreenController.class.getSimpleName();

    /**
     * Stored but not read anywhere in this class.
     */
    private Context appContext;

    /**
     * Constructor.
     *
     * @param controller the main controller
     * @param screen the signup screen
     * @param network the network status
     */
    public AndroidSignupScreenController(Controller controller, SignupScreen screen
            , NetworkStatus network, Context appContext) {
        super(controller, screen, network);
        this.appContext = appContext;
    }
}
