/*
 * Selective-upload controller for music built on the full music view, with the marks overlay
 * turned off. It reads rows from the source plugin's excluded metadata table and reports no
 * illicit items. After a scan it reloads the data and then hides the progress bar. Items found in
 * the table are checked against the customization's maximum file size.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * The selective upload view controller for music on Android
 */
public class AndroidMusicSelectiveUploadViewController
extends AndroidMusicFullViewController
implements SelectiveUploadViewController {

    private static final String TAG_LOG = AndroidMusicSelectiveUploadViewController.class.getSimpleName();

	public AndroidMusicSelectiveUploadViewController(MusicSelectiveUploadView view, Controller controller) {
		super(view, controller);
        setMarksLayerOverThumbnailsEnabled(false);
	}
	
    public Vector getSelectedIllicitItemsIds() {
        return null;
    }

    public int getSelectedIllicitItemsCount() {
        return 0;
    }

    public Table getDataTable() {
        // Rows come from the excluded metadata table, not the regular one.
        return sourcePlugin.getExcludedMetadataTable();
    }

	/* (non-Javadoc)
	 * @see
	 * com.gallavio.client.controller.SelectiveUploadViewController#notifyScanCompleted()
	 */
	public void notifyScanCompleted() {
		if(Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "notifyScanCompleted");
		}
		// Reload data
		reloadDataSetAndUpdateView();
		enableProgressBarVisibility(false);
	}

	protected void enableProgressBarVisibility(boolean visibility) {

		// The bar changes only when the container screen is a SelectiveUploadScreen; otherwise the
		// call does nothing.
		if (this.view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
			SelectiveUploadScreen sus = (SelectiveUploadScreen) this.view.getContainerUiScreen();
			sus.setVisibilityOfProgressBar(visibility);
		}
	}

    public boolean onBackPressed() {
        return false;
    }

	@Override
	protected String isItemSelectable(Long id) {
		// When a tuple is found, the size-limit message decides selectability. An id with no tuple
		// falls back to the inherited check.
		Tuple item = getTupleForItemId(id);

		if(item != null) {
			return getItemNotSelectableErrorMessage(item, customization.getMaxAllowedFileSizeForItems());
		} else {
			return super.isItemSelectable(id);
		}
	}
}
