package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.DisplayUtil;
import com.gallavio.android.activities.adapter.SourceBarRecyclerViewAdapter;
import com.gallavio.android.controller.AndroidSourceThumbnailsViewController;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Implement a view which shows the thumbnails for a source.
 * It is part of the horizontal source bar.
 * Displays a number of thumbnails in a thumbnail container.
 */
public class AndroidSourceThumbnailsView extends LinearLayout implements SourceThumbnailsView {

    private static final String TAG_LOG = AndroidSourceThumbnailsView.class.getSimpleName();

    private SourcePlugin sourcePlugin;
    private Activity activity;

    private RecyclerView thumbnailsRecyclerView;
    private Controller controller;
    private Localization localization;
    private Customization customization;
    private TextView counterView;
    private View emptyView;
    private View syncProgressView;
    private final View bucketSeparatorView;

    private SourceBarRecyclerViewAdapter thumbnailsRecyclerViewAdapter;

    private LinearLayout.LayoutParams thumbnailsLayoutParamsReference = null;
    private int thumbnailsPaddingReference = -1;

    private AndroidSourceThumbnailsViewController sourceThumbnailsViewController;

    /**
     * The container screen must be an Activity, since it is cast both to Context and to Activity.
     */
    public AndroidSourceThumbnailsView(Widget containerUiScreen, SourcePlugin source) {
        super((Context) containerUiScreen.getContainerUiScreen());

        sourcePlugin = source;
        activity = (Activity)containerUiScreen.getContainerUiScreen();
        Context context = activity.getApplicationContext();
        AppInitializer appInitializer = AppInitializer.i(context);

        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();
        customization = appInitializer.getCustomization();

        sourceThumbnailsViewController = new AndroidSourceThumbnailsViewController(sourcePlugin, controller);

        setOrientation(LinearLayout.VERTICAL);
        // Vertical stack: the bucket separator header first, then the thumbnails container or the
        // empty placeholder.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // the source bar contains a title view and a thumbnail container
        // inflate the header so we have access to the title and counter
        bucketSeparatorView = View.inflate(getContext(), R.layout.vwbucketseparator, null);
        TextView titleView = (TextView)bucketSeparatorView.findViewById(R.id.bucketseparator_lbltitle);
        String title = sourceThumbnailsViewController.getTitle();
        titleView.setText(title);
        counterView = (TextView)bucketSeparatorView.findViewById(R.id.bucketseparator_lblcounter);
        syncProgressView = bucketSeparatorView.findViewById(R.id.bucketseparator_syncprogress);

        // try to make the title bar clickable
        View titleContainer = bucketSeparatorView.findViewById(R.id.bucketseparator_title_container);
        // The layout may not have a title container; in that case the header is not clickable.
        if (titleContainer != null) {
            titleContainer.setClickable(true);
            titleContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // call the controller that will open the source
                    sourceThumbnailsViewController.openSource(sourcePlugin);
                    // The monitor event is sent only when the framework is enabled and the user
                    // allows sharing; the source is opened in either case.
                    if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
                        String source = sourcePlugin.getLabel();
                        String tag = localization.getLanguage("monitor_tag_goto_source_screen_from_home_shortcut");
                        tag = StringUtil.replaceAll(tag, "${SOURCE}", source);
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "Monitor enabled: " + tag);
                        }
                        MonitorHelper monitorHelper = new MonitorHelper(controller.getCustomization());
                        Monitor monitor = monitorHelper.getMonitor();
                        monitor.sendEvent(activity.getApplicationContext(), tag, null);
                    }
                }
            });
        }

        // add the views to the layout
        addView(bucketSeparatorView);

        // inflate the thumbnails container into this layout
        View container = View.inflate(getContext(), R.layout.vwallsourcesthumbnailscontainer, this);
        thumbnailsRecyclerView = (RecyclerView)container.findViewById(R.id.thumbnailscontainer_recyclerview);
        // Improve performance by setting the adapter contents's fixed size. In some cases a call to the
        // onItemRangeChanged(), notifyItemInserted(), notifyItemRemoved() - or other methods - will trigger a re-requesting
        // layout. We already set the view size and don't expect the size of the children to change.
        thumbnailsRecyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailsRecyclerView.setLayoutManager(llm);

        // the thumbnails view should have matching parent width and the height should be set by the thumbnail layout
        thumbnailsRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                getThumbnailsLayoutParamsReference().height));

        ThumbnailViewFactoryAdapter thumbnailViewFactory =
            new ThumbnailViewFactoryAdapter(sourceThumbnailsViewController.getThumbnailViewFactory((Screen) containerUiScreen.getContainerUiScreen()));
        ThumbnailViewBinder thumbnailViewBinder = sourceThumbnailsViewController.createThumbnailViewBinder();
        Table metadataTable = sourceThumbnailsViewController.getMetadataTable();
        boolean useAsyncLoader = sourceThumbnailsViewController.getUseAsyncLoader();
        thumbnailsRecyclerViewAdapter = new SourceBarRecyclerViewAdapter(thumbnailViewFactory, thumbnailViewBinder, metadataTable, useAsyncLoader);
        thumbnailsRecyclerView.setAdapter(thumbnailsRecyclerViewAdapter);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // SourceThumbnailsView implementation
    // //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set the value of the counter
     *
     * @param counter counter text
     */
    private void setCounter(final String counter) {
        // Can be called from any thread; UI changes are posted to the activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                boolean hideCounter = false;
                // A null counter keeps the old text but makes the counter visible; only a blank
                // string hides it.
                if (counter != null) {
                    if ("".equals(counter.trim())) {
                        hideCounter = true;
                    } else {
                        counterView.setText(counter);
                    }
                }
                counterView.setVisibility(hideCounter ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * When synchronization starts, this method will be called with status=true.
     * When synchronization ends, this method will be called with status=false.
     *
     * @param status
     */
    @Override
    public void setSyncInProgress(final boolean status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncProgressView.setVisibility(status ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void setMetadata(final QueryResult metadata) {
        // Only cursor-backed results are shown; other QueryResult types are ignored without
        // notice.
        if (metadata instanceof CursorQueryResult) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    CursorQueryResult cursorQueryResult = (CursorQueryResult)metadata;
                    Cursor newCursor = cursorQueryResult.getCursor();
                    // A null cursor leaves the adapter, empty view and counter as they were.
                    if (newCursor != null) {
                        thumbnailsRecyclerViewAdapter.changeCursor(newCursor);
                        updateEmptyViewForMetadata(metadata);
                        int counter = newCursor.getCount();
                        setCounter(sourceThumbnailsViewController.computeSourceCounter(counter));
                    }
                }
            });
        }
    }

    @Override
    public void refreshMetadata() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                thumbnailsRecyclerViewAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Change the internal visibility state depending on the metadata content.
     * Hide the thumbnail container and show a placeholder if the source is empty, otherwise show the container.
     * @param metadata metadata used to populate the container
     */
    private void updateEmptyViewForMetadata(QueryResult metadata) {
        // The visibility checks make this idempotent: repeated empty results add only one
        // placeholder, and repeated non-empty results do nothing.
        if (metadata.getCount() == 0) {
            if (thumbnailsRecyclerView.getVisibility() == View.VISIBLE) {
                thumbnailsRecyclerView.setVisibility(View.GONE);
                emptyView = createEmptyView();
                addView(emptyView);

            }
        } else if (thumbnailsRecyclerView.getVisibility() == View.GONE) {
            if (emptyView != null) {
                removeView(emptyView);
                emptyView = null;
            }
            thumbnailsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void destroy() {
        // The adapter is created in the constructor, so the null check only matters if destroy
        // runs after a failed construction.
        if(thumbnailsRecyclerViewAdapter != null) {
            thumbnailsRecyclerViewAdapter.onDestroy();
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
        // nothing to do
    }

    @Override
    public Object getContainerUiScreen() {
        return activity;
    }

    /**
     * @return controller for this view
     */
    @Override
    public SourceThumbnailsViewController getController() {
        return sourceThumbnailsViewController;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Private helper methods
    // //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The layout params for the view depend on the sizes defined in the resources.
     * The view container has its own layout, so we add the thumbnail padding around.
     * @param view the view to adjust
     */
    private void adjustThumbnailViewProperties(View view) {
        int padding = getThumbnailsPaddingReference();
        // Half the padding on each side, so two neighbouring thumbnails are separated by the full
        // padding.
        view.setPadding(AndroidUtils.dipToPx(padding, getContext()) / 2, AndroidUtils.dipToPx(padding, getContext()) / 2,
                AndroidUtils.dipToPx(padding, getContext()) / 2, AndroidUtils.dipToPx(padding, getContext()) / 2);
        view.setLayoutParams(getThumbnailsLayoutParamsReference());
    }

    private int getThumbnailsPaddingReference() {
        // -1 marks an uncached value; a customization value of -1 would be read again on every
        // call.
        if (thumbnailsPaddingReference == -1) {
            thumbnailsPaddingReference = customization.getMinSummaryThumbnailPadding();
        }
        return thumbnailsPaddingReference;
    }

    /**
     * Create a LinearLayout containing the emptiness placeholder,
     * with the container adapted to the RecyclerView
     * @return LinearLayout representing an empty View
     */
    private LinearLayout createEmptyView() {
        LinearLayout emptyViewContainer = new LinearLayout(getContext());
        View.inflate(getContext(), R.layout.vwsourceviewplaceholder, emptyViewContainer);

        TextView textView = (TextView)emptyViewContainer.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        ImageView imageView = (ImageView)emptyViewContainer.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

        textView.setText(sourceThumbnailsViewController.getEmptyViewText());
        // The placeholder icon content must be an Integer drawable resource id, otherwise the cast
        // fails.
        Object imageAsset = customization.getSourcePlaceHolderIcon(sourcePlugin.getId()).getContent();
        int resource = ((Integer)imageAsset).intValue();
        imageView.setImageResource(resource);
        return emptyViewContainer;
    }

    /**
     * Compute the size based on the container width and the thumbnails max width and apply a ratio
     * when the container width is close to a multiple of the thumbnails max width.
     * @return the size determined for the thumbnails
     */
    private LinearLayout.LayoutParams getThumbnailsLayoutParamsReference() {
        // Computed once and shared: every thumbnail gets the same LayoutParams instance, and the
        // size does not follow later screen changes.
        if (thumbnailsLayoutParamsReference == null) {
            int thumbnailMaxWidth = getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_width);
            int thumbnailMaxHeight = getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_height);

            int containerWidth = getContainerWidth();
            // With the screen no wider than one thumbnail, the maximum size is used unscaled.
            if (containerWidth > thumbnailMaxWidth) {
                int maxMultipleThumbs = (int)(1.0f * containerWidth / thumbnailMaxWidth);
                // a magic number representing a threshold to decide a scale factor.
                // Denotes how far we allow the real average thumbnail size to go below the thumbnail max width
                // The factor applied on the thumbnail max dimensions will be 0..1, see below
                float magicRatioTreshold = 0.15f;
                // Fractional part of how many thumbnails fit. Example: width 1030, max 200 gives
                // 5.15, so rest 0.15 and maxMultipleThumbs 5; the ratio is 1 - 0.15/5 = 0.97 and
                // the thumbnails become 194 wide.
                float rest = (1.0f * containerWidth / thumbnailMaxWidth) % 1f;
                if (rest <= magicRatioTreshold) {
                    // assuming magicRatioTreshold = N% the scale factor is 1-[N% / maxMultipleThumbs]
                    // -----------------------------------------------------
                    //  MaxMultipleThumbs         Scale factor
                    //  1                         1-(N%/1)
                    //  2                         1-(N%/2)
                    //  3                         1-(N%/3)
                    //  4                         1-(N%/4)
                    double ratio = 1 - magicRatioTreshold / (double) maxMultipleThumbs;
                    // Compound assignment narrows back to int, dropping any fraction.
                    thumbnailMaxWidth *= ratio;
                    thumbnailMaxHeight *= ratio;
                }
            }

            thumbnailsLayoutParamsReference = new LinearLayout.LayoutParams(
                    thumbnailMaxWidth,
                    thumbnailMaxHeight);
        }
        return thumbnailsLayoutParamsReference;
    }

    private int getContainerWidth() {
        // The whole screen width is used as the container width, not the actual width of this
        // view.
        Point screenSize = DisplayUtil.getScreenSize(getContext().getApplicationContext());
        return screenSize.x;
    }

    /**
     * ThumbnailViewFactory adapter which simply wraps the ThumbnailViewFactory retrieved from the SourceThumbnailsViewController in order
     * to adapt the thumbnails based on the width of the container.
     */
    private class ThumbnailViewFactoryAdapter implements ThumbnailViewFactory {

        private final ThumbnailViewFactory thumbnailViewFactory;

        private ThumbnailViewFactoryAdapter(ThumbnailViewFactory thumbnailViewFactory) {
            this.thumbnailViewFactory = thumbnailViewFactory;
        }

        @Override
        public ThumbnailView createThumbnailView() {
            ThumbnailView thumbnailView = thumbnailViewFactory.createThumbnailView();
            // Adapt the thumbnail view to the container width
            adjustThumbnailViewProperties((View) thumbnailView);
            return thumbnailView;
        }
    }
}
