package com.gallavio.client.ui;

import java.io.File;

/**
 * Receives the directory chosen in the "save to" screen.
 */
public interface SaveToResultReceiver {

    /**
     * @param directory the chosen directory, null if none was chosen
     * @param parentScreen the screen that opened the chooser
     */
    void receiveSaveToResult(File directory, Screen parentScreen);
}
