package com.gallavio.client.controller;

import com.gallavio.client.ui.SignupScreen;
import com.gallavio.platform.NetworkStatus;

/**
 * The superclass of the platform's signup screen controller. Nothing calls more than its
 * constructor: the signup screen itself sends the new account to the server.
 */
public class SignupScreenController {

    /**
     * Keeps none of its arguments, so subclasses must store what they use.
     */
    public SignupScreenController(Controller controller, SignupScreen screen, NetworkStatus networkStatus) {
    }
}
