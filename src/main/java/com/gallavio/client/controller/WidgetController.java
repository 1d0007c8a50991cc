package com.gallavio.client.controller;

import com.gallavio.client.ui.Widget;

/**
 * The controller of a widget, told of the widget life cycle.
 */
public interface WidgetController {

    void onPause();

    /**
     * Called with the widget being resumed.
     */
    void onResume(Widget widget);

    void onDestroy();
}
