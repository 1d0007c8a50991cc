package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;

/**
 * A view for files, ordered by modification time, descending.
 */
public class FileOrderedView extends ChronologicalOrderedView {
    /**
     * @param table is the table to use to run the queries
     * @param sourcePlugin a SourcePlugin interface, needed in order to
     * retrieve constansts for service search
     */
    public FileOrderedView(Table table, SourcePlugin sourcePlugin, Controller controller) {
        super(table, sourcePlugin, controller, getCriterion());
    }

    /**
     * Files sort by modification_date; the base class adds DESC.
     */
    public static MediaOrderingCriterion getCriterion() {
        return new MediaOrderingCriterion("modification_date");
    }
}
