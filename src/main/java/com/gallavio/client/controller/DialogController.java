package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * A small helper over the DisplayManager for the common dialogs.
 */
public class DialogController {

    final DisplayManager displayManager;
    private final Controller controller;

    public DialogController(DisplayManager displayManager, Controller controller) {
        this.displayManager = displayManager;
        this.controller = controller;
    }

    /**
     * Shows a message with an OK button.
     *
     * @return the id of the dialog
     */
    public int showOkDialog(Screen screen, String message) {
        return displayManager.showOkDialog(screen, message, null);
    }

    /**
     * Asks the user to pick one of the options; the chosen option's onClick runs.
     *
     * @return the id of the dialog
     */
    public int promptSelection(Screen screen, String question, DialogOption[] options, int defaultValue) {
        return displayManager.promptSelection(screen, question, options, defaultValue);
    }

    /**
     * A dialog option that runs an action when picked.
     */
    public static class RunnableDialogOption extends DialogOption {

        /**
         * May be null; onClick then does nothing and the option just closes the dialog.
         */
        private final Runnable action;

        public RunnableDialogOption(DisplayManager displayManager, Screen screen, String label,
                                    int value, Runnable action) {
            super(displayManager, screen, label, value);
            this.action = action;
        }

        /**
         * Any work done by the action runs after the user's choice. If the action is null, the
         * option behaves like a plain DialogOption.
         */
        @Override
        public void onClick() {
            if (action != null) {
                action.run();
            }
        }
    }
}
