package com.gallavio.android.controller;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

public class BusNotifiedActionModeCallback implements ActionMode.Callback {

    /**
     * Returning false from the item and prepare hooks means this callback handles no actions itself; it only posts
     * bus messages.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Bus.getInstance().sendMessage(new ActionModeCreatedBusMessage(mode));
        // The created message is posted before true is returned, which lets the action mode start.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Bus.getInstance().sendMessage(new ActionModeDestroyedBusMessage(mode));
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Carries the ActionMode so bus handlers can tell which mode was created or destroyed.
     */
    private class ActionModeBusMessage extends BusMessage {
        private ActionMode mode;

        public ActionModeBusMessage(ActionMode m) {
            mode = m;
        }

        public ActionMode getActionMode() {
            return mode;
        }
    }

    public class ActionModeCreatedBusMessage extends ActionModeBusMessage {
        public ActionModeCreatedBusMessage(ActionMode m) {
            super(m);
        }
    }


    public class ActionModeDestroyedBusMessage extends ActionModeBusMessage {
        public ActionModeDestroyedBusMessage(ActionMode m) {
            super(m);
        }
    }
}
