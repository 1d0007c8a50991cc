package com.gallavio.client.source.local;

import com.gallavio.client.source.SourcePlugin;

import java.io.File;

/**
 * A local file may be tracked as an excluded item of a source when the source keeps excluded items
 * and the file passes the source's base checks.
 */
public class SourceExcludedItemsConstraint extends SourceBaseLocalItemsConstraint implements ExcludedItemsConstraint {

    public SourceExcludedItemsConstraint(SourcePlugin sourcePlugin) {
        super(sourcePlugin);
    }

    @Override
    public boolean allowsItem(File file, boolean isUpdate) {
        // The source check comes first, so the base checks and their logging are skipped when
        // excluded items are not kept.
        return getSourcePlugin().supportsExcludedItems() && super.allowsItem(file, isUpdate);
    }
}
