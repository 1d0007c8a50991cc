package com.gallavio.client.ui;

/**
 * The first screen of a new user, leading to login or signup.
 */
public interface WelcomeScreen extends Screen {
}
