/*
 * Supplies the picture layout, view ids and placeholder drawable to the generic media thumbnail
 * view. It fetches provider thumbnails from MediaStore image thumbnails at mini size and reports
 * the pictures source id.
 */
package com.gallavio.android.source.media.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.digicel.space.R;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.source.SourcePluginManager;

/**
 * A view that displays an item thumbnail.
 */
public class PictureThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = PictureThumbnailView.class.getSimpleName();


    /**
     * Initializes a new PictureThumbnailView.
     *
     * @param context The activity hosting the view
     */
    public PictureThumbnailView(Activity context, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(context, summaryView, useRoundedCornersInDetailedView);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicturethumbnail;
    }

    @Override
    protected int getThumbnailResourceId() {
        return R.id.picturethumbnail_laythumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        // -1 is returned instead of a resource id for the fixed image.
        return -1;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgpicture;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // Looks up the mini-size thumbnail for the MediaStore image id with default decode
        // options; Android returns null when no thumbnail can be produced.
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(),
                itemId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        return bitmap;
    }

    @Override
    public int getSourceId() {
        return SourcePluginManager.PICTURES_ID;
    }
    
}
