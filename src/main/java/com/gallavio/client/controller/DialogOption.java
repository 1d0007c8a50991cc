package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * One answer of a selection dialog shown by DisplayManager.promptSelection. Subclasses override
 * onClick to act on the choice; the default does nothing (the dialog just closes).
 */
public class DialogOption {

    protected final DisplayManager displayManager;
    protected final Screen screen;
    private final String label;
    private final int value;
    /**
     * Options are primary unless setDark(true) is called.
     */
    private boolean dark = false;

    public DialogOption(DisplayManager displayManager, Screen screen, String label, int value) {
        this.displayManager = displayManager;
        this.screen = screen;
        this.label = label;
        this.value = value;
    }

    /**
     * Called when the user picks this option.
     */
    public void onClick() {
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * A dark option is drawn as the secondary (dismissing) answer.
     */
    public void setDark(boolean dark) {
        this.dark = dark;
    }

    public boolean isDark() {
        return dark;
    }

    /**
     * Returning the label lets any display that renders objects through toString show the option's
     * text.
     */
    @Override
    public String toString() {
        return label;
    }
}
