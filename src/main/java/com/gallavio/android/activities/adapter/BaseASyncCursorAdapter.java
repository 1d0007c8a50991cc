/*
 * Binds cursor rows to ThumbnailView views, either on the calling thread or through two thread
 * pools. The first pool is a single low-priority worker for metadata and local thumbnails, and the
 * second is a six-thread high-priority pool for remote thumbnails. bindView reads the row id and
 * extras from the cursor and chooses a path for each item through getUseAsyncBinderForItem.
 * Subclasses supply the two bind steps, and the remote step runs only when the local step returns
 * true. On the async path a bind token taken from the view is checked before each step, so work
 * the token marks invalid is skipped.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.gallavio.client.ui.view.ThumbnailView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provides common logic for asyncronous loading of cursor views containing items
 * bound to local and/or remote thumbnails.
 *
 */
public abstract class BaseASyncCursorAdapter extends CursorAdapter {

    /**
     * Default answer of getUseAsyncBinderForItem, fixed at construction.
     */
    private final boolean mAsync;

    /**
     * Backing queue of the local executor; bindView inspects it to drop a still-pending task for
     * the same view.
     */
    private final BlockingQueue<Runnable> bindLocalQueue;
    private final Executor bindLocalExecutor;

    private final BlockingQueue<Runnable> bindRemoteQueue;
    private final Executor bindRemoteExecutor;

    public BaseASyncCursorAdapter(Context context, boolean async) {
        super(context, null);

        this.mAsync = async;

        this.bindLocalQueue = new LinkedBlockingQueue<Runnable>();
        // One core and one maximum thread over an unbounded queue, so local binds run one at a
        // time in submission order.
        final ThreadPoolExecutor localExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, bindLocalQueue, new PriorityThreadFactory(Thread.MIN_PRIORITY));
        // Lets the idle worker exit after 60 seconds instead of living for the adapter's lifetime;
        // a new one is started on the next submit.
        localExecutor.allowCoreThreadTimeOut(true);
        this.bindLocalExecutor = localExecutor;

        this.bindRemoteQueue = new LinkedBlockingQueue<Runnable>();
        // Six threads over an unbounded queue: tasks beyond six wait in the queue, so remote loads
        // run up to six at once.
        final ThreadPoolExecutor remoteExecutor = new ThreadPoolExecutor(6, 6, 60, TimeUnit.SECONDS, bindRemoteQueue, new PriorityThreadFactory(Thread.MAX_PRIORITY));
        remoteExecutor.allowCoreThreadTimeOut(true);
        this.bindRemoteExecutor = remoteExecutor;
    }

    protected Long getItemId(Cursor cursor) {
        // Assumes column 0 of every row holds the item id as a long; subclasses can override to
        // read it elsewhere.
        return cursor.getLong(0);
    }

    protected Object getExtras(Cursor cursor) {
        return null;
    }

    /**
     * Called once per bindView; subclasses can force a synchronous bind for particular items.
     */
    protected boolean getUseAsyncBinderForItem(Long id, Object extras) {
        return mAsync;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        // Views that are not ThumbnailView instances are left unbound.
        if (view instanceof ThumbnailView) {
            final ThumbnailView thumbnailView = (ThumbnailView) view;
            final Long itemId = getItemId(cursor);
            final Object extras = getExtras(cursor);

            // Synchronous path: both steps run on the caller's thread with a null token, and the
            // remote step runs only if the local one reported success.
            if (!getUseAsyncBinderForItem(itemId, extras)) {
                if (bindMetadataAndLocalThumbnail(thumbnailView, itemId, null, extras)) {
                    bindRemoteThumbnail(thumbnailView, itemId, null, extras);
                }
            } else {
                // The token is taken on the caller's thread before queuing, so the background
                // steps can later check whether it is still valid.
                final ThumbnailView.BindToken token = thumbnailView.getBindToken(itemId);

                final BindLocalTask task = new BindLocalTask(thumbnailView, itemId, token, extras);
                // BindLocalTask equality compares only the view, so a queued task for a recycled
                // view is removed before the new one is added. For example, scrolling rebinds view
                // V from item 5 to item 9 before 5 has started, and only the item 9 task stays
                // queued. A task already running is not in the queue and is not affected.
                if (bindLocalQueue.contains(task)) {
                    bindLocalQueue.remove(task);
                }
                bindLocalExecutor.execute(task);
            }
        }
    }

    protected abstract boolean bindMetadataAndLocalThumbnail(ThumbnailView thumbnailView, Long id, ThumbnailView.BindToken token, Object extras);

    protected abstract void bindRemoteThumbnail(ThumbnailView thumbnailView, Long id, ThumbnailView.BindToken token, Object extras);

    private class BindLocalTask implements Runnable {

        private final ThumbnailView thumbnailView;
        private final Long itemId;
        private final ThumbnailView.BindToken token;
        private final Object extras;

        public BindLocalTask(ThumbnailView thumbnailView, Long itemId,
                ThumbnailView.BindToken token, Object extras) {
            this.thumbnailView = thumbnailView;
            this.itemId = itemId;
            this.token = token;
            this.extras = extras;
        }

        public void run() {
            // Checked before the local bind and again after it, because the view can be rebound
            // while the local step runs.
            if (token == null || token.isValid()) {
                if (bindMetadataAndLocalThumbnail(thumbnailView, itemId, token, extras)) {
                    if (token == null || token.isValid()) {
                        // The remote step is handed to the six-thread pool so that the single
                        // local worker can move on to the next queued view.
                        final BindRemoteTask task = new BindRemoteTask(thumbnailView, itemId, token, extras);
                        bindRemoteExecutor.execute(task);
                    }
                }
            }
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof BindLocalTask) &&
                   (((BindLocalTask)obj).thumbnailView == this.thumbnailView);
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals by hashing only the view.
            return 65 + ((this.thumbnailView != null) ? this.thumbnailView.hashCode() : 0);
        }
    }

    private class BindRemoteTask implements Runnable {

        private final ThumbnailView thumbnailView;
        private final Long itemId;
        private final ThumbnailView.BindToken token;
        private final Object extras;

        public BindRemoteTask(ThumbnailView thumbnailView, Long itemId,
                ThumbnailView.BindToken token, Object extras) {
            this.thumbnailView = thumbnailView;
            this.itemId = itemId;
            this.token = token;
            this.extras = extras;
        }

        public void run() {
            // Rechecked because the task may have waited in the remote queue while the view was
            // rebound.
            if (token == null || token.isValid()) {
                bindRemoteThumbnail(thumbnailView, itemId, token, extras);
            }
        }
    }

    /**
     * Gives every thread of a pool the same Java thread priority: minimum for local binds, maximum
     * for remote ones.
     */
    private static class PriorityThreadFactory implements ThreadFactory {
        private final int mPriority;

        public PriorityThreadFactory(int priority) {
            mPriority = priority;
        }

        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setPriority(mPriority);
            return thread;
        }
    }

}
