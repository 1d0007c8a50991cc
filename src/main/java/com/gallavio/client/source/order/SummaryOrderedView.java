package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.storage.Table;

/**
 * An ordered view meant to be used for the summary screen.
 */
public class SummaryOrderedView extends ChronologicalOrderedView {

    /**
     * Sort with the items whose upload status is not 2 first, and if equal, by last modified,
     * descending.
     */
    public static final MediaOrderingCriterion LOCAL_FIRST_THEN_LAST_MODIFIED =
            new MediaOrderingCriterion("last_modified", "upload_content_status",
                MediaMetadata.ITEM_COMPLETELY_UPLOADED, false);

    /**
     * Creates a new ordered view
     * @param metadata is the table containing the metadata about the sync items
     */
    public SummaryOrderedView(Table metadata, SourcePlugin sourcePlugin, Controller controller) {
        this(metadata, sourcePlugin, controller, null);
    }

    /**
     * @param criterion is an extra criterion to use for sorting
     */
    public SummaryOrderedView(Table metadata, SourcePlugin sourcePlugin, Controller controller, MediaOrderingCriterion criterion) {
        // The extra criterion only adds a secondary order column; its special column settings are
        // ignored.
        super(metadata, sourcePlugin, controller, getCriterion(criterion));
    }

    /**
     * Example: with extra column "name", the order is "(upload_content_status != 2) DESC,
     * last_modified DESC,name, COALESCE(...) DESC"; since the text ends in a column name, no DESC
     * is added after it.
     */
    public static MediaOrderingCriterion getCriterion(MediaOrderingCriterion extraCriterion) {
        StringBuilder criterion = new StringBuilder();
        criterion.append("last_modified").append(" DESC");

        if (extraCriterion != null && extraCriterion.orderColumn != null) {
            criterion.append(",").append(extraCriterion.orderColumn);
        }

        return new MediaOrderingCriterion(
                criterion.toString(),
                "upload_content_status",
                MediaMetadata.ITEM_COMPLETELY_UPLOADED,
                false);
    }
}
