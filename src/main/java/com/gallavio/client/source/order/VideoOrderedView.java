/*
 * Builds a chronological ordered view that orders media by the creation_date column.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;

/**
 * An ordered view for videos 
 */
public class VideoOrderedView extends ChronologicalOrderedView {
    
    public VideoOrderedView(Table table, SourcePlugin source, Controller controller) {
        super(table, source, controller, getCriterion());
    }

    /**
     * Static so the constructor can pass it to the super call; each call builds a new criterion.
     */
    public static MediaOrderingCriterion getCriterion() {
        // Create the ordering criterion
        return new MediaOrderingCriterion("creation_date");
    }
}
