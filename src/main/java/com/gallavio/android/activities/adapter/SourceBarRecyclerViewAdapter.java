package com.gallavio.android.activities.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Adapter of the horizontal thumbnail strip of a source on the home screen. Rows come from a
 * cursor whose first column is the item id; each row is bound from the metadata table like in
 * BaseASyncCursorAdapter: metadata and local thumbnail first, then the remote thumbnail when the
 * local bind succeeded. With useAsync both steps run off the UI thread, guarded by the view's
 * bind token so that a recycled view is not bound to a stale item.
 */
public class SourceBarRecyclerViewAdapter extends RecyclerView.Adapter<SourceBarRecyclerViewAdapter.ThumbnailViewHolder> {

    private static final String TAG_LOG = SourceBarRecyclerViewAdapter.class.getSimpleName();

    private final ThumbnailViewFactory thumbnailViewFactory;
    private final ThumbnailViewBinder thumbnailViewBinder;
    private final Table metadata;
    private final boolean useAsync;

    private final ExecutorService bindLocalExecutor;
    private final ExecutorService bindRemoteExecutor;

    private Cursor cursor;

    public SourceBarRecyclerViewAdapter(ThumbnailViewFactory thumbnailViewFactory,
                                        ThumbnailViewBinder thumbnailViewBinder,
                                        Table metadata, boolean useAsync) {
        this.thumbnailViewFactory = thumbnailViewFactory;
        this.thumbnailViewBinder = thumbnailViewBinder;
        this.metadata = metadata;
        this.useAsync = useAsync;
        // Local binds run one at a time, in the order they were asked for. Up to three remote
        // binds run at once. Both executors exist only with useAsync.
        this.bindLocalExecutor = useAsync ? Executors.newSingleThreadExecutor() : null;
        this.bindRemoteExecutor = useAsync ? Executors.newFixedThreadPool(3) : null;
    }

    /**
     * Shows the rows of a new cursor; the previous cursor is closed.
     */
    public void changeCursor(Cursor newCursor) {
        // Handing in the current cursor again does nothing, so the cursor being shown is never
        // closed.
        if (newCursor == cursor) {
            return;
        }
        Cursor old = cursor;
        // The new cursor is in place before the old one is closed, so later binds never read a
        // closed cursor.
        cursor = newCursor;
        notifyDataSetChanged();
        if (old != null && !old.isClosed()) {
            old.close();
        }
    }

    /**
     * Stops the binding threads and closes the cursor.
     */
    public void onDestroy() {
        if (bindLocalExecutor != null) {
            // Interrupts running binds and drops queued ones. Later execute calls throw
            // RejectedExecutionException, which onBindViewHolder catches.
            bindLocalExecutor.shutdownNow();
            bindRemoteExecutor.shutdownNow();
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // After this, getItemCount returns 0.
        cursor = null;
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty.
        return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ThumbnailView thumbnailView = thumbnailViewFactory.createThumbnailView();
        return new ThumbnailViewHolder(thumbnailView);
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        // A position the cursor cannot reach leaves the holder as it was.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return;
        }
        // The first column of the cursor is the item id.
        final Long itemId = cursor.getLong(0);
        final ThumbnailView thumbnailView = holder.thumbnailView;
        if (!useAsync) {
            // Without useAsync, both steps run right here with no token, and the remote step only
            // if the local one succeeded.
            if (bindLocal(thumbnailView, itemId, null)) {
                bindRemote(thumbnailView, itemId, null);
            }
            return;
        }
        // Taken on the UI thread at bind time, so a later bind of the same recycled view
        // invalidates it.
        final ThumbnailView.BindToken token = thumbnailView.getBindToken(itemId);
        try {
            bindLocalExecutor.execute(new Runnable() {
                public void run() {
                    // Checked before and after the local bind, since the view may be recycled
                    // during the lookup.
                    if (token.isValid() && bindLocal(thumbnailView, itemId, token) && token.isValid()) {
                        bindRemoteExecutor.execute(new Runnable() {
                            public void run() {
                                // Checked again because the task may have waited in the queue.
                                if (token.isValid()) {
                                    bindRemote(thumbnailView, itemId, token);
                                }
                            }
                        });
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // destroyed meanwhile
        }
    }

    private boolean bindLocal(ThumbnailView view, Long itemId, ThumbnailView.BindToken token) {
        try {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
            // A missing item counts as a failed bind, so no remote thumbnail is fetched for it.
            return item != null && thumbnailViewBinder.bindMetadataAndLocalThumbnail(view, item, token);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to bind metadata", e);
            return false;
        }
    }

    private void bindRemote(ThumbnailView view, Long itemId, ThumbnailView.BindToken token) {
        try {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
            if (item != null) {
                thumbnailViewBinder.bindRemoteThumbnail(view, item, token);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to bind thumbnail", e);
        }
    }

    /**
     * Holds one thumbnail view of the strip.
     */
    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        final ThumbnailView thumbnailView;

        ThumbnailViewHolder(ThumbnailView thumbnailView) {
            super((View) thumbnailView);
            this.thumbnailView = thumbnailView;
        }
    }
}
