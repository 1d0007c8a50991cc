package com.gallavio.android.controller;

import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * The controller of the selective upload view of a chronological media source: it shows the
 * excluded items (those on the device but not in the digital life), and a click always toggles
 * the selection of an item instead of opening it.
 */
public class AndroidChronologicalSelectiveUploadViewController extends AndroidChronologicalFullViewController
        implements SelectiveUploadViewController {

    private static final String TAG_LOG = AndroidChronologicalSelectiveUploadViewController.class.getSimpleName();

    public AndroidChronologicalSelectiveUploadViewController(AndroidChronologicalSelectiveUploadView view,
            Controller controller) {
        super(view, controller);
        // The marks layer over the thumbnails is turned off for this view.
        setMarksLayerOverThumbnailsEnabled(false);
    }

    /**
     * This view never reports any selected illicit items: the list is always empty and the count
     * always 0.
     */
    public Vector<Long> getSelectedIllicitItemsIds() {
        return new Vector<Long>(0);
    }

    public int getSelectedIllicitItemsCount() {
        return 0;
    }

    @Override
    public Table getDataTable() {
        // The items offered are the excluded ones, not the synced metadata table.
        return sourcePlugin.getExcludedMetadataTable();
    }

    /**
     * The view is a selection list: items are selected, never opened.
     */
    @Override
    public boolean isMultiSelectEnabled() {
        return true;
    }

    public void notifyScanCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "notifyScanCompleted");
        }
        // The data is reloaded before the progress bar is hidden, so the finished list is shown in
        // its place.
        reloadDataSetAndUpdateView();
        // The progress bar is hidden only when the host screen is a SelectiveUploadScreen; other
        // hosts are left as they are.
        if (view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            ((SelectiveUploadScreen) view.getContainerUiScreen()).setVisibilityOfProgressBar(false);
        }
    }

    /**
     * Returning false leaves the back key unconsumed, so the host handles it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * An item bigger than the allowed size cannot be selected.
     */
    @Override
    protected String isItemSelectable(Long id) {
        // A non-null return is the message saying why the item cannot be selected; null means it
        // can be.
        Tuple item = getTupleForItemId(id);
        if (item != null) {
            long maxSize = customization.getMaxAllowedFileSizeForItems();
            // The size must be strictly greater than the limit to block; a file of exactly the
            // maximum size can be selected. Throws if the table has no "size" column.
            if (item.getLongField(item.getColIndexOrThrow("size")) > maxSize) {
                String message = localization.getLanguageWithSource("multiselect_cannot_select_for_size",
                        sourcePlugin.getTag());
                String maxSizeFormatted = StringUtil.getFormattedSize(maxSize,
                        localization.getLanguage("accountsettings_unitsMB"),
                        localization.getLanguage("accountsettings_unitsGB"));
                // Puts the formatted limit, in MB or GB units, into the ${MAX_SIZE} placeholder of
                // the localized message.
                return StringUtil.replaceAll(message, "${MAX_SIZE}", maxSizeFormatted);
            }
            return null;
        }
        // Items without a tuple in the data table are left to the parent's rule.
        return super.isItemSelectable(id);
    }
}
