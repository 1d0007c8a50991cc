package com.gallavio.client.controller;

import com.gallavio.client.ui.Screen;

/**
 * The controller of a screen, told of the screen life cycle.
 */
public interface ScreenController {

    void onPause();

    /**
     * Called with the screen being resumed.
     */
    void onResume(Screen screen);

    void onDestroy();
}
