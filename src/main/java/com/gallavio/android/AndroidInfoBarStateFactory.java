package com.gallavio.android;

import com.digicel.space.R;
import com.gallavio.android.activities.view.InfoBarView.AndroidInfoBarState;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.OpenItemScreen.OpenItemState;

import java.util.Locale;

/**
 * Builds what the info bar of an open item shows for each state of the item: the message (the
 * localization key "open_item_infobar_" plus the state name in lower case), an icon and whether
 * a progress bar runs. The default state has no message, which hides the bar.
 */
public class AndroidInfoBarStateFactory {

    private static final String KEY_PREFIX = "open_item_infobar_";

    private AndroidInfoBarStateFactory() {
    }

    public static AndroidInfoBarState buildState(OpenItemState state, Localization localization) {
        // Returns before the localization lookup, so the default state needs no message key. The
        // empty message hides the bar.
        if (state == OpenItemState.DEFAULT_STATE) {
            return new AndroidInfoBarState("", -1, false);
        }
        // The key follows the constant name, so NOT_ENOUGH_SPACE reads
        // "open_item_infobar_not_enough_space". Renaming a constant changes its key.
        // Locale.ENGLISH keeps the key independent of the device locale.
        String message = localization.getLanguage(KEY_PREFIX + state.name().toLowerCase(Locale.ENGLISH));
        switch (state) {
            // Only UPLOADING and SAVING run the progress bar. -1 is passed wherever no drawable is
            // given.
            case UPLOADING:
                return new AndroidInfoBarState(message, R.drawable.ic_visual_indicator_cloud_with_arrow_up, true);
            case SAVING:
                return new AndroidInfoBarState(message, -1, true);
            case NEED_WIFI_TO_UPLOAD:
            case NEED_NETWORK_TO_UPLOAD:
                return new AndroidInfoBarState(message, R.drawable.ic_visual_indicator_arrow_up, false);
            case NOT_ENOUGH_SPACE:
            case NOT_ENOUGH_SPACE_SUBS_ENABLED:
                return new AndroidInfoBarState(message, R.drawable.ic_visual_indicator_cloud_with_cross, false);
            // Any other state shows its message with no icon and no progress.
            default:
                return new AndroidInfoBarState(message, -1, false);
        }
    }
}
