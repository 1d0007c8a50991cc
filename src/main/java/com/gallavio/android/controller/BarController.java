/*
 * Forwards refresh, destroy and bus messages to every registered notification bar controller, in
 * the order the bars were added.
 */
package com.gallavio.android.controller;

import com.gallavio.util.bus.BusMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The BarController is container of all the notification bars controllers.
 *
 */
public class BarController extends NotificationBarController {

    /**
     * This is an ArrayList, so a bar added twice receives each call twice, and removeBarController
     * drops only the first occurrence. Bars must not be added or removed from inside these
     * callbacks, or the for-each loops throw ConcurrentModificationException.
     */
    private List<NotificationBarController> bars = new ArrayList<NotificationBarController>();

    public BarController(AndroidMainScreenController mainScreenController) {
        super(mainScreenController);
    }

    public void addBarController(NotificationBarController bar) {
        bars.add(bar);
    }
    
    public void removeBarController(NotificationBarController bar) {
        bars.remove(bar);
    }

    @Override
    public void refresh() {
        for(NotificationBarController bar: bars) {
            bar.refresh();
        }
    }

    @Override
    public void onDestroy() {
        for(NotificationBarController bar: bars) {
            bar.onDestroy();
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        for(NotificationBarController bar: bars) {
            bar.receiveMessage(message);
        }
    }
}
