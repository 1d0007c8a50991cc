/*
 * Renders a video thumbnail cell. The layout, the image ids and the placeholder are
 * video-specific, and the image comes from the media store mini thumbnail. In the detailed view a
 * duration label is shown. Setting item metadata posts the duration update to the UI thread, and
 * reset clears that label before the base reset runs.
 */
package com.gallavio.android.source.media.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

/**
 * The video thumbnail
 */
public class VideoThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = VideoThumbnailView.class.getSimpleName();

    public VideoThumbnailView(Activity activity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(activity, summaryView, useRoundedCornersInDetailedView);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwvideothumbnail;
    }

    @Override
    protected int getThumbnailResourceId() {
        return R.id.videothumbnail_laythumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgvideo;
    }

    @Override
    protected ImageView buildView(Activity app) {
        ImageView r = super.buildView(app);
        // The duration area is made visible only in the detailed view; in the summary view its
        // visibility stays as the layout sets it.
        if (!isSummaryView()) {
            findViewById(R.id.videothumbnail_layduration).setVisibility(View.VISIBLE);
        }
        return r;
    }

    @Override
    public void setItemMetadata(final Tuple item) {
        super.setItemMetadata(item);

        // The label is written on the UI thread after the base class has handled the item; item is
        // final so that the Runnable can capture it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setItemInternal(item);
            }
        });
    }

    public void setItemInternal(Tuple item) {
        // An undefined or non-positive duration leaves the label untouched. It then keeps its
        // current text: empty after reset, or the previous item's duration if reset was not
        // called.
        if (!item.isUndefined(item.getColIndexOrThrow("duration"))) {
            Long duration = item.getLongField(item.getColIndexOrThrow("duration"));
            if(duration > 0) {
                TextView lblDuration = (TextView)findViewById(R.id.videothumbnail_lblduration);
                lblDuration.setText(StringUtil.getStringDuration(duration));
            }
        }
    }

    /**
     * Reset the thumbnail data
     */
    @Override
    public void reset() {
        // Clearing the label here stops an old duration from showing on a reused thumbnail whose
        // new item has none.
        TextView lblDuration = (TextView)findViewById(R.id.videothumbnail_lblduration);
        lblDuration.setText("");
        super.reset();
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // Fetches the MINI_KIND thumbnail for the given media store id; passing null options means
        // default decoding.
        return MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(), itemId, MediaStore.Video.Thumbnails.MINI_KIND, null);
    }

    @Override
    public int getSourceId() {
        return SourcePluginManager.VIDEOS_ID;
    }

}
