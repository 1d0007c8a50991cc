/*
 * Lists the boolean view states that a CustomStatesLayer can show. Each constant ties together an
 * attribute name, a default value and a drawable-state attribute id. CustomStatesLayer seeds its
 * state map from getDefaultValue, and for each state that is true it merges getAttributeId into
 * the drawable state.
 */
package com.gallavio.android.widget.statelayer;

import com.digicel.space.R;

public enum ThumbnailState {

    /**
     * All seven defaults are false, so a new layer starts with no extra drawable states.
     */
    CLOUD_ITEM("state_cloud_item", false, R.attr.state_cloud_item),
    TO_DOWNLOAD("state_to_download", false, R.attr.state_to_download),
    TO_UPLOAD("state_to_upload", false, R.attr.state_to_upload),
    ONGOING("state_ongoing", false, R.attr.state_ongoing),
    OVERQUOTA("state_overquota", false, R.attr.state_over_quota),
    IS_FACEBOOK("state_is_facebook", false, R.attr.state_is_facebook),
    IS_DROPBOX("state_is_dropbox", false, R.attr.state_is_dropbox),

    ;
    private String attributeName;
    private  boolean defaultValue;
    private int attributeId;

    ThumbnailState(String attributeName, boolean defaultVaue, int attributeId) {
        this.attributeName = attributeName;
        this.defaultValue = defaultVaue;
        this.attributeId = attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    public int getAttributeId() {
        return attributeId;
    }
}
