package com.gallavio.client.ui.view;

/**
 * A container (screen or widget) showing full source views.
 */
public interface FullSourceViewContainer {

    /**
     * @return the full source view shown now, or null
     */
    FullSourceView getCurrentFullSourceView();
}
