package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.android.source.media.FolderRowThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

/**
 * Controller of the full view of the music source: the track list, with the same data and
 * filters as the other media sources, and the size rule for tracks that can be picked.
 */
public class AndroidMusicFullViewController extends AndroidChronologicalFullViewController {

    public AndroidMusicFullViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }

    /**
     * Tracks are grouped by playlists (labels), not by folders.
     */
    @Override
    public boolean supportsFolderFilter() {
        return false;
    }

    /**
     * Folders of tracks are shown as rows, like the tracks.
     */
    @Override
    public FolderView createFolderView() {
        // Throws ClassCastException when the container screen is not an Activity.
        return new FolderRowThumbnailView((Activity) view.getContainerUiScreen());
    }

    /**
     * Returns null when the item may be selected, or the message telling it is bigger than the
     * given maximum size (a maximum of 0 or less means no limit).
     */
    protected String getItemNotSelectableErrorMessage(Tuple item, long maxSize) {
        Long size = MediaMetadataUtils.getItemSize(item);
        // Only a known size above a positive maximum blocks selection. A track of unknown size is
        // always selectable, and so is one exactly at the limit: with a maximum of 100 MB, a 100
        // MB track passes.
        if (maxSize > 0 && size != null && size > maxSize) {
            String message = localization.getLanguageWithSource("multiselect_cannot_select_for_size", sourcePlugin.getTag());
            String maxFileSizeFormatted = StringUtil.getFormattedSize(maxSize,
                    localization.getLanguage("accountsettings_unitsMB"), localization.getLanguage("accountsettings_unitsGB"));
            // The ${MAX_SIZE} placeholder of the message becomes the maximum, formatted in the MB
            // or GB unit.
            return StringUtil.replaceAll(message, "${MAX_SIZE}", maxFileSizeFormatted);
        }
        return null;
    }
}
