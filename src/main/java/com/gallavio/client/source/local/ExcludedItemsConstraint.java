package com.gallavio.client.source.local;

import java.io.File;

/**
 * Decides whether a local file that is not part of the digital life may be tracked as an excluded
 * item.
 */
public interface ExcludedItemsConstraint {

    /**
     * Callers pass isUpdate false when the file would become a new item.
     */
    boolean allowsItem(File file, boolean isUpdate);
}
