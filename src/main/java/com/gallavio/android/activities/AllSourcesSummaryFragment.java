/*
 * Hosts the all-sources summary. onCreate builds an AllSourcesSummaryController around this
 * fragment, and onCreateView builds a vertical list inside a ScrollView and then asks the
 * controller to refresh. The controller fills the list through resetList and addSourceBarView,
 * which may be called from other threads and are moved to the UI thread. The bar views are kept in
 * sourceBarViews so that a reset or destroy can call destroy on each one; pause, resume and
 * destroy are forwarded to the controller.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.AllSourcesSummaryController;
import com.gallavio.client.ui.AllSourcesSummaryWidget;
import com.gallavio.client.ui.view.SourceThumbnailsView;

import java.util.Vector;

/**
 * The "all sources" tab of the home screen (widget id -123456): a scrolling list with one
 * thumbnail bar per source, filled by the AllSourcesSummaryController.
 */
public class AllSourcesSummaryFragment extends Fragment implements AllSourcesSummaryWidget {

    private AllSourcesSummaryController allSourcesSummaryController;
    private LinearLayout sourcesList;
    /**
     * Every bar added since the last reset is kept here, even while no list view exists, so that
     * destroy can still release it.
     */
    private final Vector<SourceThumbnailsView> sourceBarViews = new Vector<SourceThumbnailsView>();

    public AllSourcesSummaryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allSourcesSummaryController = new AllSourcesSummaryController(
                AppInitializer.i(getActivity()).getController(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        // Makes the list stretch to the full screen height even when there are only a few bars.
        scrollView.setFillViewport(true);
        sourcesList = new LinearLayout(getActivity());
        sourcesList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(sourcesList, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Called only after sourcesList exists, so bars the controller adds during the refresh
        // have a view to go into.
        allSourcesSummaryController.refreshUI();
        return scrollView;
    }

    @Override
    public void resetList() {
        runOnUiThread(new Runnable() {
            public void run() {
                destroySourceBarViews();
                // sourcesList is still null before onCreateView; in that case only the stored bars
                // are released.
                if (sourcesList != null) {
                    sourcesList.removeAllViews();
                }
            }
        });
    }

    @Override
    public void addSourceBarView(final SourceThumbnailsView sourceBarView) {
        runOnUiThread(new Runnable() {
            public void run() {
                sourceBarViews.add(sourceBarView);
                if (sourcesList != null) {
                    sourcesList.addView((View) sourceBarView);
                }
            }
        });
    }

    private void runOnUiThread(Runnable r) {
        // On the main thread the work runs at once, so callbacks made during refreshUI take effect
        // before onCreateView returns. Without an activity there is nothing to post to, so the
        // work also runs in place.
        if (Looper.myLooper() == Looper.getMainLooper() || getActivity() == null) {
            r.run();
        } else {
            getActivity().runOnUiThread(r);
        }
    }

    private void destroySourceBarViews() {
        for (SourceThumbnailsView view : sourceBarViews) {
            view.destroy();
        }
        sourceBarViews.clear();
    }

    @Override
    public Object getContainerUiScreen() {
        return getActivity();
    }

    @Override
    public void destroy() {
        allSourcesSummaryController.onDestroy();
        // Unlike resetList, this releases the bars directly on the calling thread and leaves the
        // list view as it is.
        destroySourceBarViews();
    }

    @Override
    public void pause() {
        allSourcesSummaryController.onPause();
    }

    @Override
    public void resume() {
        allSourcesSummaryController.onResume(this);
    }
}
