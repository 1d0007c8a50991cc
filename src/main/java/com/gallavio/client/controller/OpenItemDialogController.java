/*
 * Holds what a dialog needs to act on a set of items picked by id: the ids, the source plugin, the
 * screen, and the display manager and localization taken from the controller at construction.
 * Subclasses extend it. In this class the share options are null, and the completion action and
 * the owning screen controller stay null until their setters are called.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

public class OpenItemDialogController {

    private static final String TAG_LOG = OpenItemDialogController.class.getSimpleName();

    protected Vector<Long> itemsIds;
    private Runnable optionCompletedAction = null;
    protected Screen screen;
    protected Controller controller;
    protected DisplayManager displayManager;
    protected Localization localization;
    protected SourcePlugin sourcePlugin;

    /**
     * Filled by setOwner; getOwner returns null until then.
     */
    protected OpenItemScreenController openItemScreenController = null;

    public OpenItemDialogController(Vector<Long> itemsIds, SourcePlugin sourcePlugin, Screen screen, Controller controller) {
        this.itemsIds = itemsIds;
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    /*
     * Gets the list of entries the user can use to share the item
     *
     * @return the list of commands supported by the controller
     */
    public ShareDialogOption[] getDropdownShareOptions() {
        // Returns null, not an empty array, so callers must check for null before looping over the
        // options.
        return null;
    }

    protected Runnable getOptionCompletedAction() {
        return optionCompletedAction;
    }

    protected void setOptionCompletedAction(Runnable optionCompletedAction) {
        this.optionCompletedAction = optionCompletedAction;
    }

    public void setOwner(OpenItemScreenController openItemScreenController) {
        this.openItemScreenController = openItemScreenController;
    }

    public OpenItemScreenController getOwner() {
        return openItemScreenController;
    }
}
