/*
 * Builds one grid thumbnail: an image view plus status marks for access denied, local-only items,
 * uploads, and a states layer for cloud, download and origin flags. A caller takes a bind token
 * for an item id, stores the item tuple, then passes a thumb path, which is parsed into a file
 * path or a provider id. The image is set on the UI thread only while that token is still valid.
 * Marks come from the tuple's columns and from the tasks queued in the app's network task
 * executor. Bus listeners for upload, download, save and connectivity messages compare each
 * message with the item bound at that moment.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.PictureProfileBusMessage;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.android.widget.statelayer.CustomStatesLayer;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.SaveItemsTask;
import com.gallavio.client.engine.SaveItemsTaskStartedMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.concurrent.Task;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.File;
import java.util.Vector;

public abstract class MediaBaseThumbnailView extends FrameLayout implements ThumbnailView {

    private static final String TAG_LOG = MediaBaseThumbnailView.class.getSimpleName();

    /**
     * Used only on the OutOfMemoryError path, where it is converted with pxToDip and used as both
     * the width and the height of the scaled decode.
     */
    private final static int THUMBNAIL_SIZE = 176; // px
    protected final ImageView thumbImageView;
    protected RoundedImageView upArrowMark;
    protected RoundedImageView localOnlyMark;
    protected RoundedImageView accessDeniedMark;
    protected CustomStatesLayer statesLayer;
    protected DownloadMessageListener downloadMessageListener;
    protected UploadMessageListener uploadMessageListener;
    protected ConnectivityMessageListener connectivityMessageListener;
    protected String thumbPath;
    protected long mediaProviderId = -1;
    protected boolean marksEnabled = true;
    protected boolean cloudMarkEnabled = true;
    protected boolean deviceMarkEnabled = true;
    private com.gallavio.client.ui.view.OnClickListener onClickListener;
    private com.gallavio.client.ui.view.OnLongClickListener onLongClickListener;
    private boolean selected;
    protected Tuple item;
    /**
     * Tells freeBitmap whether the drawable now shown may have its bitmap recycled; every path
     * that swaps the image updates it.
     */
    private boolean showingRecycableImage;
    protected boolean summaryView;
    protected boolean useRoundedCornersInDetailedView;
    protected Activity activity;
    /**
     * Guarded by bindTokenLock and holds at most one token, for the item id bound last;
     * invalidating it makes image loads queued for that item do nothing.
     */
    private BindToken currentBindToken;
    private MissingThumbnailHandler missingThumbnailHandler;

    private final Object bindTokenLock = new Object();

    public MediaBaseThumbnailView(Activity activity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(activity);
        this.activity = activity;
        this.summaryView = summaryView;
        this.useRoundedCornersInDetailedView = useRoundedCornersInDetailedView;
        // buildView runs inside the superclass constructor, so a subclass's own field initializers
        // have not run yet when it is called.
        this.thumbImageView = buildView(activity);
        // The listeners are registered here and again whenever the view is attached, and leave the
        // bus when it is detached. They check the bound item when each message arrives, so a
        // recycled view still follows its current item.
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        Bus.getInstance().registerMessageHandler(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
        Bus.getInstance().registerMessageHandler(SaveItemsTaskStartedMessage.class, getDownloadMessageListener());
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, getConnectivityMessageListener());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The getters cache their handlers, so these calls register the same instances that
        // onDetachedFromWindow later unregisters.
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        Bus.getInstance().registerMessageHandler(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
        Bus.getInstance().registerMessageHandler(SaveItemsTaskStartedMessage.class, getDownloadMessageListener());
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, getConnectivityMessageListener());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Handlers leave the bus before the superclass detach runs, so once detached the view gets
        // no more status messages.
        Bus.getInstance().unregisterMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        Bus.getInstance().unregisterMessageHandler(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
        Bus.getInstance().unregisterMessageHandler(SaveItemsTaskStartedMessage.class, getDownloadMessageListener());
        Bus.getInstance().unregisterMessageHandler(ConnectivityChangeMessage.class, getConnectivityMessageListener());
        super.onDetachedFromWindow();
    }


    /**
     * Looks the plugin up again through the app-wide plugin manager on every call, so the result
     * follows whatever getSourceId returns at that moment.
     */
    protected SyncSource getSyncSource() {
        return AppInitializer.i(MediaBaseThumbnailView.this.getContext()).getSourcePluginManager().getSourcePlugin(getSourceId()).getSyncSource();
    }

    protected SourcePlugin getSourcePlugin() {
        return AppInitializer.i(MediaBaseThumbnailView.this.getContext()).getSourcePluginManager().getSourcePlugin(getSourceId());
    }

    /**
     * Returns the existing token when the id matches, and otherwise replaces it. For example,
     * binding 7 gives token A, and binding 7 again returns A. Binding 9 invalidates A, creates B
     * and calls reset(), so a queued A image load is skipped. On the very first bind no reset
     * happens. A null id never equals a stored id, so it always forces a new token.
     */
    public BindToken getBindToken(Long itemId) {
        synchronized(bindTokenLock) {
            // Create a new tokene only when needed
            if (currentBindToken != null) {
                if (!currentBindToken.getItemId().equals(itemId)) {
                    currentBindToken.invalidate();
                    currentBindToken = new BindToken(itemId);
                    // I know the view is bound here. From the contract I know
                    // I can call reset on the view. I can do it here and I
                    // don't need to rely on another thread.
                    reset();
                }
            } else {
                currentBindToken = new BindToken(itemId);
            }
        }
        return currentBindToken;
    }

    protected Activity getActivity() {
        return activity;
    }

    public boolean isSummaryView() {
        return summaryView;
    }

    // Implementation of ThumbnailView
    public void setItemSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isItemSelected() {
        return selected;
    }

    /**
     * Only stores the tuple; the marks, listeners and missing-thumbnail callback read it later,
     * and nothing on screen changes here.
     */
    public void setItemMetadata(Tuple item) {
        this.item = item;
    }

    //Implementation of ThumbnailView

    /**
	 * The thumb may be a real path on SD card or a URI which define
	 * wich thumbnails we need to load from content provider.
	 *
	 *
	 * The thumb path may be missing.
	 *
	 * @param thumbFromTuple
	 * @param token
	 */
    public void setThumbnailPath(String thumbFromTuple, BindToken token) {
    	// A path that getThumbPath turns into "" leaves showRealImage doing nothing, so the view
    	// keeps its current drawable instead of showing the placeholder.
    	if(StringUtil.isNotNullNorEmpty(thumbFromTuple)){
    		this.thumbPath = getThumbPath(thumbFromTuple);
    		showRealImage(token);
    	} else {
    		showPlaceHolder(token);
    	}
    }

	private String getThumbPath(final String thumbFromTuple) {
		// Only a provider path sets an id, so one left by an earlier bind does not stay.
		this.mediaProviderId = -1;
		String thumbPath = thumbFromTuple;
		if(thumbPath.startsWith("file://") && thumbPath.length() > "file://".length()){
			// The path is a real file path - remove the file:// prefix
			thumbPath = thumbPath.substring("file://".length());
		} else if(thumbPath.startsWith("provider://") && thumbPath.length() > "provider://".length()){
			// The path is a Uri - extract the id
        	String thumbUriId = thumbPath.substring("provider://".length());
        	// A non-numeric suffix makes Long.parseLong throw NumberFormatException out of
        	// setThumbnailPath, with the id still -1 from the reset above.
        	this.mediaProviderId = Long.parseLong(thumbUriId);
        } else if (thumbPath.startsWith("/")) {
            // no conversion needed
        } else {
			// Bad content - reset the URI
			thumbPath = "";
		}
		return thumbPath;
	}

    public Object getThumbnailView() {
        return this;
    }

    public void setOnClickListener(final com.gallavio.client.ui.view.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setOnLongClickListener(com.gallavio.client.ui.view.OnLongClickListener listener) {
        this.onLongClickListener = listener;
    }

    public Tuple getItem() {
        return item;
    }

    public Long getItemId() {
        return item == null ? null : (Long)item.getKey();
    }

    // End implementation of ThumbnailView

    public void reset() {
        // Runs on the caller's thread, unlike the mark updates, which resetMarks posts to the UI
        // thread.
        thumbImageView.setImageDrawable(null);
        setItemSelected(false);
        resetMarks();
        mediaProviderId = -1;
        item = null;
    }

    public void showRealImage(final BindToken token) {
        if (thumbImageView != null && StringUtil.isNotNullNorEmpty(thumbPath)) {
            // The provider bitmap is fetched from the subclass on the calling thread and is always
            // marked recyclable.
            if (mediaProviderId != -1) {
            	Bitmap bitmap = getThumbnailFromProvider(mediaProviderId);
                final BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                setThumbImageDrawable(bitmapDrawable, true, token);
            } else {
                setBitmapDrawable(token);
            }
        }
    }

    private void showPlaceHolder(final BindToken token) {
    	if (thumbImageView != null) {
    		setThumbImageResource(getPlaceHolderResourceId(), token);
    	}
    }

    private void setBitmapDrawable (final BindToken token) {
        try {
            // This constructor decodes the file at thumbPath immediately, which is where a large
            // image can throw the OutOfMemoryError caught below.
            final BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), thumbPath);
            // Handle the recyclability of the bitmap at whatever level the image
            // is set. If is a local file and it was just scaled, it is recyclable
            // if not, don't try to recycle it.
            boolean recyclable = thumbPath.startsWith("file://")
                    || thumbPath.startsWith("/");

            setThumbImageDrawable(drawable, recyclable, token);
            // The drawable is still queued when the file is absent; the handler is then told about
            // the current item so it can deal with the missing thumbnail.
            if ((missingThumbnailHandler != null) && (!(new File(thumbPath).exists()))) {
                missingThumbnailHandler.handleMissingThumbnailForItem(item);
            }

        } catch (OutOfMemoryError tr) {
            // This can happen when decoding a very large image, retry with a scaled bitmap
            Log.error(TAG_LOG, "OutOfMemoryError, trying to avoid it", tr);

            // The fallback decodes a smaller bitmap and sets it through setThumbImageBipmap, which
            // runs on this thread and does not check the bind token.
            AndroidMediaUtils mediaUtils = (AndroidMediaUtils)PlatformFactory.createMediaUtils();
            boolean recyclable =
                thumbPath.startsWith("file://") ||
                thumbPath.startsWith("/");
            Bitmap bitmap =
                mediaUtils.getScaledImageBitmap(
                    mediaUtils.pxToDip(THUMBNAIL_SIZE),
                    mediaUtils.pxToDip(THUMBNAIL_SIZE),
                    thumbPath);

            // If the scaled decode also returns null, nothing is set, and the missing-file check
            // is not made on this path.
            if (bitmap != null) {
                setThumbImageBipmap(bitmap, recyclable);
                if ((missingThumbnailHandler != null) && (!(new File(thumbPath).exists()))) {
                    missingThumbnailHandler.handleMissingThumbnailForItem(item);
                }
            }
        }
    }

    /**
     * Sets the bitmap at once on the calling thread, without freeBitmap, so the previous image is
     * not recycled here.
     */
    public void setThumbImageBipmap(Bitmap bitmap, boolean recycable) {
        thumbImageView.setImageBitmap(bitmap);
        showingRecycableImage = recycable;
    }

    /**
     * The token is checked when the runnable runs, not when it is queued, so a rebind in between
     * drops this image; a null token always applies.
     */
    protected void setThumbImageDrawable(final Drawable d, final boolean recycable, final BindToken token) {
        runOnUiThread(new Runnable() {
            public void run() {
                if ((token == null) || token.isValid()) {
                    // Both image setters lock on the image view, so freeing the old bitmap and
                    // setting the new one cannot interleave with the other setter.
                    synchronized (thumbImageView) {
                        freeBitmap();
                        thumbImageView.setImageDrawable(d);
                        showingRecycableImage = recycable;
                    }
                }
            }
        });
    }

    protected void setThumbImageResource(final int resId, final BindToken token) {
        runOnUiThread(new Runnable() {
            public void run() {
                if ((token == null) || token.isValid()) {
                    synchronized (thumbImageView) {
                        freeBitmap();
                        thumbImageView.setImageResource(resId);
                        // Resource images are never marked recyclable, so freeBitmap leaves them
                        // alone.
                        showingRecycableImage = false;
                    }
                }
            }
        });
    }

    protected void runOnUiThread(final Runnable runnable) {
        // Activity.runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so ordering against other posted work depends on the caller's thread.
        getActivity().runOnUiThread(new Runnable() {
           public void run() {
             runnable.run();
           }
        });
    }

    // This MUST be called on the UI thread
    protected void freeBitmap() {
        final Drawable drawable = thumbImageView.getDrawable();
        // Clears the drawable whenever the flag is set and it is a BitmapDrawable, even if
        // AndroidMediaUtils declines the recycle, so the view never keeps a recycled bitmap.
        if (showingRecycableImage && (drawable instanceof BitmapDrawable)) {
            BitmapDrawable bd = (BitmapDrawable)drawable;
            if (AndroidMediaUtils.isRecyclable(bd)) {
                bd.getBitmap().recycle();
            }
            thumbImageView.setImageDrawable(null);
        }
    }

    protected void resetMarks() {
        // Hides all three mark views and clears every states-layer flag, but leaves the states
        // layer's own visibility as it was.
        runOnUiThread(new Runnable() {
            public void run() {
                accessDeniedMark.setVisibility(View.GONE);
                localOnlyMark.setVisibility(View.GONE);
                upArrowMark.setVisibility(View.GONE);
                statesLayer.setCloudItem(false);
                statesLayer.setOngoing(false);
                statesLayer.setToDownload(false);
                statesLayer.setIsFacebook(false);
                statesLayer.setIsDropbox(false);
            }
        });
    }

    protected void updateMarks() {

        // The checks run in priority order: access denied, then local only, then origin, then
        // remote only. Each update method changes its own view, so the first one that returns true
        // decides what the later branches reset. For example, a sync_status of 2 shows the denied
        // mark and hides the local and upload marks.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (!marksEnabled) {
                    accessDeniedMark.setVisibility(View.GONE);
                    localOnlyMark.setVisibility(View.GONE);
                    upArrowMark.setVisibility(View.GONE);
                    statesLayer.setVisibility(View.GONE);
                    statesLayer.setIsFacebook(false);
                    statesLayer.setIsDropbox(false);
                } else {
    
                    // An access denied mark is displayed if the item is unauthorized
                    if (updateAccessDeniedMark()) {
                        localOnlyMark.setVisibility(View.GONE);
                        upArrowMark.setVisibility(View.GONE);
                        statesLayer.setCloudItem(false);
                    // An up arrow is displayed if the item is local only to the phone
                    } else if (updateLocalOnlyMark()) {
                        statesLayer.setCloudItem(false);
                        statesLayer.setIsFacebook(false);
                        statesLayer.setIsDropbox(false);
                    //special state for origin if the item is not local
                    } else if (updateOriginState()) {
                    	statesLayer.setCloudItem(false);
                    	if (isOriginFacebook()) {
                    		statesLayer.setIsFacebook(true);
                    	}
                    	if (isOriginDropbox()) {
                    		statesLayer.setIsDropbox(true);
                    	}
                    // A Remote only mark is displayed only when the thumbnail
                    // has not been downloaded yet
                    } else if (updateRemoteOnlyMark()) {
                    	statesLayer.setIsFacebook(false);
                    	statesLayer.setIsDropbox(false);
                    } else {
                        statesLayer.setIsFacebook(false);
                        statesLayer.setIsDropbox(false);
                    }
                }
                // The download mark is refreshed after the other marks even when marks are
                // disabled, on API 11 and later only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    updateDownloadMark();
                }
            }
        });
    }
    
    protected void markItemDownloading() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //if the item is local then do not mark it as it is in "queue" to be downloaded.
            if (MediaMetadataUtils.isLocalItem(getItem())) {
                // A local item is dropped from the monitor's operation list and its download mark
                // and animation are cleared.
                DownloadMonitor downloadMonitor = AppInitializer.i(activity).getDownloadMonitor();
                downloadMonitor.removeFromOperationList(getSyncSource().getSourceUri(), getItemId());
                setToDownload(false);
                enableDownloadAnimation(false);
            //in case of remote items - ones that need to be downloaded the mark should be added
            } else {
                setToDownload(true);
                // A remote item always shows the download mark; it animates only when the network
                // is up and a matching download task is running.
                enableDownloadAnimation(isNetworkConnected() && isDownloadInProgress());
            }
        }
    }

    /**
     * The result is a logical OR of two sources. One is any queued gallery download or pending
     * save task for this item. The other is the tuple showing a remote-dirty record whose path is
     * already local. Runs on the UI thread when updateMarks calls it.
     */
    protected void updateDownloadMark() {
        boolean toDownload = false;
        // It is either already scheduled for download...
        AppInitializer initializer = AppInitializer.i(getContext());
        Vector<Task> tasks = initializer.getNetworkTaskExecutor().getTasks();
        for (Task task : tasks) {
            if (task instanceof ItemDownloadToGalleryTask) {
                ItemDownloadToGalleryTask download = (ItemDownloadToGalleryTask)task;
                if (getItemId() != null &&
                    getItemId().equals(download.getItemId())) {
                    // Sources are compared by object identity, not by URI.
                    if (download.getSyncSource() == getSyncSource()) {
                        // We got a match, it's in the download list
                        toDownload = true;
                        // Only a matching gallery download touches the animation; with no match it
                        // stays as it was.
                        enableDownloadAnimation(
                                AppInitializer.i(getContext()).getNetworkTaskExecutor().isRunning(download));
                    }
                }
            } else if (task instanceof SaveItemsTask) {
                SaveItemsTask saveItemsTask = (SaveItemsTask) task;
                if (saveItemsTask.isItemDownloadPending(getItemId(), getSourcePlugin())) {
                    toDownload = true;
                }
            }
        }

        // ... Or the thumbnail is not local and the record is dirty (a download will be
        // performed at next sync). We show the download icon only if we are sure the
        // thumb has not been downloaded since downloading a thumbnail doesn't reset the
        // item dirty state because we just download them by need.
        // Note that item may be null if we are just in the process of creating the thumbnail
        if (item != null) {
            int itemRemoteDirtyIndex = item.getColIndexOrThrow("item_remote_dirty");
            int itemPathIndex = item.getColIndexOrThrow("item_path");
            boolean remoteitem = false;
            //for remote item or thumb paths thumbnail is mandatory to exist.
            //so if not url is set it means that the item is pending to be downloaded
            //from server.
            //
            String itemPath = item.getStringFieldOrNullIfUndefined(itemPathIndex);
            // A null, empty or "http" path counts as remote; updateRemoteOnlyMark uses the same
            // rule for the cloud flag.
            if (StringUtil.isNullOrEmpty(itemPath) || itemPath.startsWith("http")) {
                remoteitem = true;
            }

            boolean dirtyRemote = false;
            Long dirtyValue = item.getLongFieldOrNullIfUndefined(itemRemoteDirtyIndex);
            if(dirtyValue != null) {
                if (dirtyValue == 1) {
                    dirtyRemote = true;
                } else {
                    dirtyRemote = false;
                }
            }
            toDownload |= dirtyRemote & !remoteitem;
        }

        setToDownload(toDownload);
    }

    private boolean isNetworkConnected() {
	// Creates a fresh NetworkStatus on each call, so the answer is the state at call time.
	NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
	return networkStatus.isConnected();
    }

    /**
     * Stops at the first gallery download task with the same item id and sync source, and reports
     * whether the executor is running it; false when none matches.
     */
    private boolean isDownloadInProgress() {
        boolean isInProgress = false;
        AppInitializer initializer = AppInitializer.i(getContext());
        Vector<Task> tasks = initializer.getNetworkTaskExecutor().getTasks();
        for (Task task : tasks) {
            if (!(task instanceof ItemDownloadToGalleryTask)) {
                continue;
            }
            ItemDownloadToGalleryTask download = (ItemDownloadToGalleryTask)task;
            if (getItemId().equals(download.getItemId()) &&
            	download.getSyncSource() == getSyncSource()) {
                // We got a match, the download is in progress
                isInProgress = AppInitializer.i(getContext()).getNetworkTaskExecutor().isRunning(download);
                break;
            }
        }
        return isInProgress;
    }

    // updates the access denied mark image
    private boolean updateAccessDeniedMark() {
        boolean set = false;

        // With no item the denied mark is left as it was and false is returned, so updateMarks
        // falls through to the next check.
        if (item != null) {
            int syncStatusCol = item.getColIndexOrThrow("sync_status");
            if (!item.isUndefined(syncStatusCol)) {
                long syncStatus = item.getLongField(syncStatusCol);
                // Only the exact value 2 shows the mark; an undefined column counts as not denied.
                if (syncStatus == 2) {
                    set = true;
                }
            }
            accessDeniedMark.setVisibility(set ? View.VISIBLE : View.GONE);
        }

        return set;
    }

    private boolean updateLocalOnlyMark() {
        boolean set = false;

	if (item != null) {
	    if (deviceMarkEnabled) {
                int syncStatusCol = item.getColIndexOrThrow("upload_content_status");
                if (!item.isUndefined(syncStatusCol)) {
                    long syncStatus = item.getLongField(syncStatusCol);
                    if (syncStatus != MediaMetadata.ITEM_COMPLETELY_UPLOADED &&
                    	syncStatus != MediaMetadata.ITEM_COPYRIGHTED) {
                        set = true;
                    }
                }
	    }
            // When set, the arrow only starts animating if a matching upload task is running.
            // Otherwise the arrow keeps its current state; it is explicitly hidden only when the
            // item is not local-only.
            if (set) {
		AppInitializer initializer = AppInitializer.i(getContext());
		Vector<Task> tasks = initializer.getNetworkTaskExecutor().getTasks();
		for (Task task : tasks) {
		    if (task instanceof ItemUploadTask) {
		        ItemUploadTask upload = (ItemUploadTask)task;

		        if (getItemId().equals(upload.getItemId())) {
		            // if it is running then show the animation
			    if (AppInitializer.i(getContext()).getNetworkTaskExecutor().isRunning(upload)) {
			        // The animation is only ever turned on from this scan; an upload that ends is
			        // handled by the upload listener.
			        enableUploadAnimation(true);
                            }
		        }
		    }
                }
            } else {
                upArrowMark.setVisibility(View.GONE);
		enableUploadAnimation(false);
            }

            localOnlyMark.setVisibility(set ? View.VISIBLE : View.GONE);
        }

        return set;
    }

    private boolean updateRemoteOnlyMark() {
    	boolean set = false;

        if (item != null) {
            if (cloudMarkEnabled) {
                int itemPathIndex = item.getColIndexOrThrow("item_path");
                String itemPath = item.getStringFieldOrNullIfUndefined(itemPathIndex);
                if (StringUtil.isNullOrEmpty(itemPath) || itemPath.startsWith("http")) {
                	set = true;
                }
            }
            // The cloud flag is written whenever an item is bound, so turning cloudMarkEnabled off
            // clears it on the next update.
            statesLayer.setCloudItem(set);
        }

    	return set;
    }

    private boolean updateOriginState() {
    	boolean isOneMediaHubItem = true;

        if (item != null) {
        	// Returns true only for a non-null item that this MediaMetadataUtils check rejects;
        	// updateMarks then sets the origin flags instead of the cloud flag.
        	isOneMediaHubItem = MediaMetadataUtils.isOneMediaHubItem(item);
        } else {
        	return false;
        }
        return !isOneMediaHubItem;
    }

    private boolean isOriginFacebook(){
        if (item == null) {
            return false;
        }
		return MediaMetadataUtils.isFacebookItem(item);
    }

    private boolean isOriginDropbox(){
        if (item == null) {
            return false;
        }
        return MediaMetadataUtils.isDropboxItem(item);
    }

    public void setMarksEnabled(boolean marksEnabled) {
        this.marksEnabled = marksEnabled;
    }

    public void setMissingThumbnailHandler(MissingThumbnailHandler handler) {
        missingThumbnailHandler = handler;
    }

    /**
     * Posts to the UI thread and does nothing when the states layer is not built; the two helpers
     * below follow the same pattern.
     */
    private void setToDownload(final boolean b) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (statesLayer != null) {
                    statesLayer.setToDownload(b);
                }
            }
        });
    }

    private void setCloutItem(final boolean b) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (statesLayer != null) {
                    statesLayer.setCloudItem(b);
                }
            }
        });
    }

    private void setIsFacebook(final boolean b) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (statesLayer != null) {
                    statesLayer.setIsFacebook(b);
                }
            }
        });
    }

    /**
     * Registered for both gallery-download and save-started messages. Download messages count only
     * when their child task is an ItemDownloadToGalleryTask for the same item id and source URI.
     * On API 11 and later the marks and the monitor are updated; below that only the monitor's
     * operation list is kept.
     */
    private class DownloadMessageListener implements BusMessageHandler {

        public void receiveMessage(BusMessage message) {
            DownloadMonitor downloadMonitor = AppInitializer.i(activity).getDownloadMonitor();
            if (message instanceof DownloadTaskMessage) {
                DownloadTaskMessage msg = (DownloadTaskMessage)message;
                if (msg.getRefreshChildTask() instanceof ItemDownloadToGalleryTask) {
                    long id = msg.getItemId();
                    String source = msg.getSyncSource().getSourceUri();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // getItemId() == id unboxes the Long and compares numbers, not references.
                        if ((getItemId() != null && getSyncSource() != null) &&
                            getItemId() == id && 
                            source.equals(getSyncSource().getSourceUri())) {
                            // A failed or cancelled download puts the cloud flag back, and a
                            // successful one clears it; both clear the download mark and leave the
                            // monitor's list.
                            if (msg.isCompletedMessage()) {
                                if (msg.isFailed() || msg.isCancelled()) {
                                    setToDownload(false);
                                    setCloutItem(true);
                                } else {
                                    setToDownload(false);
                                    setCloutItem(false);
                                }
                                downloadMonitor.removeFromOperationList(source, getItemId());
                            }
                            if (msg.isScheduledMessage()) {
                                setToDownload(true);
                                downloadMonitor.addToOperationList(source, getItemId());
                            }
                            // Offline, a start shows a static download mark instead of the
                            // animation; either way the item joins the monitor's list.
                            if (msg.isStartMessage() || msg.isRestartMessage()) {
                                if (isNetworkConnected()) {
                                    enableDownloadAnimation(true);
                                } else {
                                    setToDownload(true);
                                    enableDownloadAnimation(false);
                                }
                                downloadMonitor.addToOperationList(source, getItemId());
                            }
                        }
                    } else {
                        if (getItemId() == id && source.equals(getSyncSource().getSourceUri())) {
                            if (msg.isCompletedMessage()) {
                                downloadMonitor.removeFromOperationList(source, getItemId());
                            }
                            if (msg.isScheduledMessage()) {
                                downloadMonitor.addToOperationList(source, getItemId());
                            }
                            if (msg.isStartMessage() || msg.isRestartMessage()) {
                                downloadMonitor.addToOperationList(source, getItemId());
                            }
                        }
                    }
                }
            } else if (message instanceof SaveItemsTaskStartedMessage) {
                SaveItemsTaskStartedMessage msg = (SaveItemsTaskStartedMessage)message;
                // This message can only switch the download mark on; clearing it is left to
                // download completion messages and later mark updates.
                if (msg.isItemDownloadPending(getItemId(), getSourcePlugin())) {
                    setToDownload(true);
                }

            }
        }

        /**
         * Returning true asks the bus for a separate thread; every view change made here goes
         * through the runOnUiThread helpers, so it does not rely on the calling thread.
         */
        public boolean runOnSeparateThread() {
            return true;
        }
    }

    private class ConnectivityMessageListener implements BusMessageHandler {

        /**
         * Acts only when the network is lost. If the monitor still has this item scheduled, the
         * animation stops and a static download mark stays; regaining the network changes nothing
         * here.
         */
        public void receiveMessage(BusMessage message) {
            DownloadMonitor downloadMonitor = AppInitializer.i(activity).getDownloadMonitor();
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (message instanceof ConnectivityChangeMessage)) {
                if (!isNetworkConnected()) {
                    String source = getSyncSource().getSourceUri();
                    if (downloadMonitor.isItemScheduleToPreformOperation(source, getItemId())) {
                        enableDownloadAnimation(false);
                        setToDownload(true);
                    }
                }
            }
        }

        public boolean runOnSeparateThread() {
            return true;
        }
    }

    private void enableUploadAnimation(final boolean enable) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (enable) {
                    // Fades from transparent to opaque over 1000 ms and reverses forever, so one
                    // full pulse takes 2 seconds.
                    AlphaAnimation alpha = new AlphaAnimation(0, 1);
                    alpha.setDuration(1000);
                    alpha.setRepeatCount(Animation.INFINITE);
                    alpha.setRepeatMode(Animation.REVERSE);
                    alpha.setInterpolator(new AccelerateDecelerateInterpolator());
                    upArrowMark.setVisibility(View.VISIBLE);
                    // start an animation only if we have not successfully started it before
                    // otherwise we can have a dim arrow (as the animation could be constantly restarted)
                    if (upArrowMark.getAnimation() == null) {
                        // An animation is built on every call but started only when the arrow has
                        // none attached.
                        upArrowMark.startAnimation(alpha);
                    }
                } else {
                    // clear the old animation and hide the arrow
                    upArrowMark.clearAnimation();
                    upArrowMark.setVisibility(View.GONE);
                }
            }
        });
    }

    private void enableDownloadAnimation(final boolean enable) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                 if (statesLayer != null) {
                     // Enabling also forces the download flag on; disabling only clears the
                     // ongoing flag and leaves the download mark showing.
                     if (enable && !statesLayer.isToDownload()) {
                         statesLayer.setToDownload(true);
                     }
                 statesLayer.setOngoing(enable);
                 }
            }
        });
    }

    protected BusMessageHandler getUploadMessageListener() {
        // Lazily created once, so the constructor, attach and detach all pass the same handler
        // object to the bus.
        if (uploadMessageListener == null) {
            uploadMessageListener = new UploadMessageListener();
        }
        return uploadMessageListener;
    }

    protected BusMessageHandler getDownloadMessageListener() {
        if (downloadMessageListener == null) {
            downloadMessageListener = new DownloadMessageListener();
        }
        return downloadMessageListener;
    }

    protected BusMessageHandler getConnectivityMessageListener() {
        if (connectivityMessageListener == null) {
            connectivityMessageListener = new ConnectivityMessageListener();
        }
        return connectivityMessageListener;
    }

    protected class DisabledTouchListener implements View.OnTouchListener {

        /**
         * Returning true consumes every event, so a view using this listener never highlights,
         * clicks or long-clicks.
         */
        public boolean onTouch(View view, MotionEvent me) {
            //do not let it to propagate  the event to dispatchTouchEvent when item is disabled (during bulk actions)
            return true;
        }
    }


    /**
     * Tracks one gesture. Down marks the view as pressed and schedules a long click after the
     * long-press timeout and a highlight after the tap timeout. Up highlights and posts a click
     * unless a long click already fired. The pressed state is cleared by performClick, by cancel
     * or by an outside touch.
     */
    public class ThumbnailTouchListener implements View.OnTouchListener {

        private boolean pressed = false;
        private boolean longClickPerformed = false;

        private Handler handler;

        private CheckClickRunnable checkClick = new CheckClickRunnable();
        private CheckLongClickRunnable checkLongClick = new CheckLongClickRunnable();

        public boolean onTouch(View view, MotionEvent me) {
            boolean touchHandled = false;
            // Any action not listed here, such as a move, returns false.
            switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchHandled = true;
                setPressed(true);
                longClickPerformed = false;
                if (onLongClickListener != null) {
                    getHandler().removeCallbacks(checkLongClick);
                    getHandler().postDelayed(checkLongClick, ViewConfiguration.getLongPressTimeout());
                }
                if (onClickListener != null) {
                    getHandler().removeCallbacks(checkClick);
                    getHandler().postDelayed(checkClick, ViewConfiguration.getTapTimeout());
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchHandled = true;
                if (isPressed()) {
                    setHighlighted(true);
                    // If the user has performed a long click, avoid
                    // performing also the click
                    if (!longClickPerformed && onClickListener != null) {
                        // Handler.post returns false when the looper cannot take the message, and
                        // the click is then run directly so it is not lost.
                        if (!getHandler().post(new PerformClickRunnable())) {
                            performClick();
                        }
                    } else {
                        setHighlighted(false);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                touchHandled = true;
                setPressed(false);
                setHighlighted(false);
                break;
            }
            }

            return touchHandled;
        }

        private Handler getHandler() {
            if (handler == null) {
                // A Handler made with no arguments binds to the current thread's looper; the first
                // touch event creates it, so the delayed runnables run on that thread.
                handler = new Handler();
            }
            return handler;
        }

        // It's safe to give setHighlighted(false) before giving the
        // click event since the current thread will be the UI thread
        // in any case
        private void performClick() {
            if (onClickListener != null) {
                onClickListener.onClick();
            }
            this.setPressed(false);
            MediaBaseThumbnailView.this.setHighlighted(false);
            // The profile message carries the item only while it is selected; otherwise it carries
            // null.
            PictureProfileBusMessage pictureProfileBusMessage = (isItemSelected()) ? new PictureProfileBusMessage(getItem()) : new PictureProfileBusMessage(null);
            Bus.getInstance().sendMessage(pictureProfileBusMessage);
        }

        private void performLongClick() {
            onLongClickListener.onLongClick();
            // The flag is set after the listener returns and is checked on the next up event,
            // which then skips the click.
            longClickPerformed = true;
        }

        private boolean isPressed() {
            return pressed;
        }

        private void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        private class CheckClickRunnable implements Runnable {
            public void run() {
                // Highlights only if the finger is still down once the tap timeout has passed.
                if (pressed) {
                    MediaBaseThumbnailView.this.setHighlighted(true);
                }
            }
        }

        private class CheckLongClickRunnable implements Runnable {
            public void run() {
                if (pressed) {
                    performLongClick();
                }
            }
        }

        private class PerformClickRunnable implements Runnable {
            public void run() {
                performClick();
            }
        }

    }

    /**
     * Matches by item id and by sync source name, where the download listener matches by source
     * URI. A start turns the upload animation on, and a cancel, completion or failure turns it
     * off.
     */
    private class UploadMessageListener implements BusMessageHandler {

        public void receiveMessage(BusMessage message) {
            // The cast has no check because this handler is registered only for UploadTaskMessage.
            UploadTaskMessage msg = (UploadTaskMessage)message;
            // Calling equals on the message id means a view with no bound item never matches.
            if (msg.getItemId().equals(getItemId())) {
                if (msg.getSyncSource().getName().equals(getSyncSource().getName())) {
                    if (msg.isStartMessage()) {
                        enableUploadAnimation(true);
                    } else if (msg.isCancelled() || msg.isCompletedMessage() || msg.isFailed()) {
                        enableUploadAnimation(false);
                    }
                }
            }
        }

        public boolean runOnSeparateThread() {
            return true;
        }

    }

    /**
     * Called from the constructor to create the main image view, which is then stored in a final
     * field.
     */
    protected abstract ImageView buildView(Activity activity);

    protected abstract int getPlaceHolderResourceId();

    protected abstract Bitmap getThumbnailFromProvider(long mediaProviderId2);

    protected boolean isAboutThisSource(MetadataBusMessage metadataMessage) {
        // Compares source URIs, so two plugin instances for the same source count as a match.
        return metadataMessage.getRefreshablePlugin().getSyncSource().getSourceUri().equals(this.getSyncSource().getSourceUri());
    }


}
