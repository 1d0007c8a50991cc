package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;

public class PictureOrderedView extends ChronologicalOrderedView {

    /**
     * @param metadataTable is the table to use to run the queries
     * @param sourcePlugin a SourcePlugin interface, needed in order to
     * retrieve constansts for service search
     */
    public PictureOrderedView(Table metadataTable, SourcePlugin sourcePlugin, Controller controller) {
        // Pictures sort by creation_date; the base class adds DESC.
        super(metadataTable, sourcePlugin, controller, getCriterion());
    }

    public static MediaOrderingCriterion getCriterion() {
        // The base class adds DESC to this column, so the newest pictures come first.
        return new MediaOrderingCriterion("creation_date");
    }
}
