/*
 * Binds cursor rows to thumbnail views that all come from one factory and one binder. The row id,
 * taken by default from column 0 by the base class, is used to fetch the item's Tuple from the
 * metadata Table through MediaMetadataUtils. The local bind result decides whether the base class
 * goes on to the remote thumbnail, and both steps may run off the main thread when async is set.
 * Sections are built from the same tuple when a section factory is supplied.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

public class MetadataAdapter extends BaseASyncCursorAdapter implements SectionedAdapter {

    private static final String TAG_LOG = MetadataAdapter.class.getSimpleName();

    /**
     * Maps an item tuple to its section; without a factory no sections are produced.
     */
    public interface MetadataSectionFactory {
        public SectionedAdapter.Section createSectionForItem(Tuple item);
    }

    private final ThumbnailViewFactory mThumbnailViewFactory;
    private final ThumbnailViewBinder mThumbnailViewBinder;
    private final Table mMetadata;
    private final MetadataSectionFactory mMetadataSectionFactory;

    public MetadataAdapter(Context context,
            ThumbnailViewFactory thumbnailViewFactory,
            ThumbnailViewBinder thumbnailViewBinder,
            Table metadata,
            MetadataSectionFactory metadataSectionFactory,
            boolean async) {
        super(context, async);

        this.mThumbnailViewFactory = thumbnailViewFactory;
        this.mThumbnailViewBinder = thumbnailViewBinder;
        this.mMetadata = metadata;
        this.mMetadataSectionFactory = metadataSectionFactory;
    }

    @Override
    protected boolean bindMetadataAndLocalThumbnail(ThumbnailView thumbnailView, Long id, ThumbnailView.BindToken token, Object extras) {
        // Stays false when the tuple is missing or the binder throws, and false stops the base
        // class from starting the remote step.
        boolean bound = false;
        try {
            final Tuple item = getItemTuple(id);
            if (item != null) {
                bound = mThumbnailViewBinder.bindMetadataAndLocalThumbnail(thumbnailView, item, token);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to bind metadata", e);
        }
        return bound;
    }

    @Override
    protected void bindRemoteThumbnail(ThumbnailView thumbnailView, Long id, ThumbnailView.BindToken token, Object extras) {
        // Failures are only logged, so a failed remote load leaves whatever the local step already
        // bound.
        try {
            final Tuple item = getItemTuple(id);
            if (item != null) {
                mThumbnailViewBinder.bindRemoteThumbnail(thumbnailView, item, token);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to bind thumbnail", e);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup vg) {
        // Every row gets the same kind of view, and CursorAdapter calls bindView on it after
        // creation.
        return (View)mThumbnailViewFactory.createThumbnailView();
    }

    public Section getItemSection(int position) {
        Section section = null;
        if (mMetadataSectionFactory != null) {
            try {
                // Uses the same tuple lookup as binding; the result is null when there is no
                // factory, no item, or an exception.
                final Tuple item = getItemTuple(getItemId(position));
                if (item != null) {
                    section = mMetadataSectionFactory.createSectionForItem(item);
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to create section for item at position: " + position, e);
            }
        }
        return section;
    }

    /**
     * Protected so that subclasses can change how an id is resolved to a tuple, and every bind and
     * section lookup goes through it.
     */
    protected Tuple getItemTuple(Long itemId) {
        return MediaMetadataUtils.retrieveItemTuple(itemId, this.mMetadata);
    }

}
