package com.gallavio.client.ui;

/**
 * A screen where the user types the credentials of an account (login, signup).
 */
public interface AccountScreen extends Screen {

    String getUsername();

    /**
     * Lets the controller fill the field shown to the user.
     */
    void setUsername(String username);

    String getPassword();

    void setPassword(String password);
}
