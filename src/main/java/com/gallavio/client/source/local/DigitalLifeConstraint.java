package com.gallavio.client.source.local;

import java.io.File;

/**
 * Decides whether a local file may be (or stay) part of the digital life.
 */
public interface DigitalLifeConstraint {

    /**
     * Callers pass isUpdate false when the file would become a new item.
     */
    boolean allowsItem(File file, boolean isUpdate);
}
