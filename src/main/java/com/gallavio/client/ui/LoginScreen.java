package com.gallavio.client.ui;

/**
 * The screen where the user logs in with an existing account.
 */
public interface LoginScreen extends AccountScreen {
}
