package com.gallavio.client.ui;

/**
 * The screen where the user picks (or creates) a label for some items; the result goes to a
 * LabelPickerResultReceiver.
 */
public interface LabelPickerScreen extends Screen {
}
