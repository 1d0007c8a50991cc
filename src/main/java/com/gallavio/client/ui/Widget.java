package com.gallavio.client.ui;

/**
 * A part of a screen with its own life cycle (a tab, a source view). Implementations are also
 * built by reflection, so they need a public no-argument constructor.
 */
public interface Widget {

    /**
     * @return the platform object of the screen holding this widget
     */
    Object getContainerUiScreen();

    /**
     * Life cycle calls coming from the screen returned by getContainerUiScreen.
     */
    void destroy();

    void pause();

    void resume();
}
