package com.gallavio.client.ui.view;

import com.gallavio.client.source.SourcePlugin;

/**
 * Opens the view of a source.
 */
public interface SourceOpener {

    /**
     * Callers name only the source, without knowing which screen opens it.
     */
    void openSource(SourcePlugin sourcePlugin);
}
