package com.gallavio.client.ui;

/**
 * A full screen of the application, as the platform-neutral code sees it. The platform object
 * behind it (an Activity on Android) is returned by getUiScreen; the id is one of the screen ids
 * declared in Controller.
 */
public interface Screen {

    /**
     * @return the platform object of this screen
     */
    Object getUiScreen();

    /**
     * @return the id of this screen (see the *_SCREEN_ID constants of Controller)
     */
    int getScreenId();
}
