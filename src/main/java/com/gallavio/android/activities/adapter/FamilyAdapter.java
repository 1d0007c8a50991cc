/*
 * Cursor adapter for family items whose view factory and binder are chosen per item type, read as
 * a string from cursor column 1. The type is passed to BaseASyncCursorAdapter as the extras and
 * comes back into the bind steps, while the item's Tuple is fetched by id from an adapter-owned
 * FamilyItemsMetadata. Items of type "file" are always bound synchronously. getView replaces
 * CursorAdapter's version so that a recycled view is reused only when its tag matches the row's
 * type. Sections are built from the item tuple when a section factory is given.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinderProvider;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

public class FamilyAdapter extends BaseASyncCursorAdapter implements SectionedAdapter {

    private static final String TAG_LOG = FamilyAdapter.class.getSimpleName();

    /**
     * Maps an item tuple to its section; a null factory means getItemSection always returns null.
     */
    public interface MetadataSectionFactory {
        public SectionedAdapter.Section createSectionForItem(Tuple item);
    }

    private final ThumbnailViewFactoryProvider mThumbnailViewFactoryProvider;
    private final ThumbnailViewBinderProvider mThumbnailViewBinderProvider;
    private final MetadataSectionFactory mMetadataSectionFactory;
    private final FamilyItemsMetadata familyItemsMetadata;

    public FamilyAdapter(Context appContext,
            ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
            ThumbnailViewBinderProvider thumbnailViewBinderProvider,
            MetadataSectionFactory metadataSectionFactory,
            boolean mAsync) {
        super(appContext, mAsync);

        // Each adapter creates its own FamilyItemsMetadata, and every tuple lookup by id goes
        // through it.
        this.familyItemsMetadata = new FamilyItemsMetadata();
        this.mThumbnailViewFactoryProvider = thumbnailViewFactoryProvider;
        this.mThumbnailViewBinderProvider = thumbnailViewBinderProvider;
        this.mMetadataSectionFactory = metadataSectionFactory;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mDataValid, mCursor and mContext are CursorAdapter fields; the cursor must be moved to
        // the row before the type is read and the view is bound.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v = null;
        try {
            // The view tag holds the type set in createViewForType, so a view of one type is never
            // rebound to a row of another type.
            if (convertView == null) {
                v = newView(mContext, mCursor, parent);
            } else if (getItemType(mCursor).equals(convertView.getTag())) {
                v = convertView;
            } else {
                v = newView(mContext, mCursor, parent);
            }
            bindView(v, mContext, mCursor);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to create view", e);
        }
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Returns null when the row's type is null, because createViewForType creates nothing in
        // that case.
        return createViewForType(getItemType(cursor));
    }

    @Override
    protected Object getExtras(Cursor cursor) {
        return getItemType(cursor);
    }

    @Override
    protected boolean getUseAsyncBinderForItem(Long id, Object extras) {
        final boolean async = super.getUseAsyncBinderForItem(id, extras);
        // Non-short-circuit & on two booleans: async only when the constructor flag is true and
        // the type is not "file".
        return async & useAsyncBinderForItemType((String)extras);
    }

    private boolean useAsyncBinderForItemType(String type) {
        // Items of type "file" are bound synchronously even when the adapter is async.
        return !type.equals("file");
    }

    @Override
    protected boolean bindMetadataAndLocalThumbnail(ThumbnailView thumbnailView, Long id, ThumbnailView.BindToken token, Object extras) {
        // extras is the type string that getExtras read from column 1.
        return bindMetadataForType(thumbnailView, (String)extras, id, token);
    }

    @Override
    protected void bindRemoteThumbnail(ThumbnailView thumbnailView, Long id, ThumbnailView.BindToken token, Object extras) {
        bindThumbnailForType(thumbnailView, (String)extras, id, token);
    }

    private View createViewForType(String type) {
        View v = null;
        if (type != null) {
            // Each type gets a factory from the provider, and the type is stored in the tag for
            // getView's reuse check.
            final ThumbnailViewFactory factory = mThumbnailViewFactoryProvider.getThumbnailViewFactoryForType(type);
            v = (View)factory.createThumbnailView();
            v.setTag(type);
        }
        return v;
    }

    private boolean bindMetadataForType(ThumbnailView thumbnailView, String type, Long id, ThumbnailView.BindToken token) {
        // Returns false when the item is missing or binding throws, which makes the base class
        // skip the remote thumbnail step.
        boolean bound = false;
        try {
            final Tuple item = getItemTuple(id);
            if (item != null) {
                bound = mThumbnailViewBinderProvider.getThumbnailViewBinderForType(type).bindMetadataAndLocalThumbnail(thumbnailView, item, token);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to bind view", e);
        }
        return bound;
    }

    private void bindThumbnailForType(ThumbnailView thumbnailView, String type, Long id, ThumbnailView.BindToken token) {
        try {
            final Tuple item = getItemTuple(id);
            if (item != null) {
                mThumbnailViewBinderProvider.getThumbnailViewBinderForType(type).bindRemoteThumbnail(thumbnailView, item, token);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to bind view", e);
        }
    }

    private Tuple getItemTuple(Long itemId) {
        return familyItemsMetadata.getItem(itemId);
    }

    private String getItemType(Cursor cursor) {
        String itemType = null;
        try {
            // Column 1 is expected to hold the item type; a read failure is logged and null is
            // returned.
            itemType = cursor.getString(1);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to read item type", e);
        }
        return itemType;
    }

    public Section getItemSection(int position) {
        Section section = null;
        if (mMetadataSectionFactory != null) {
            try {
                // getItemId(position) is CursorAdapter's per-position id, which is then used for
                // the same tuple lookup as binding. Null is returned when there is no factory, no
                // item, or an exception.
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
}
