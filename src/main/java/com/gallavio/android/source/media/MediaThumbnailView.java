/*
 * Construction goes through buildView. It inflates the layout the subclass names, creates the
 * three marks and the states layer, and adds them to the container in drawing order. It then
 * returns the image view the base class draws thumbnails in. Later, setItemMetadata refreshes the
 * marks through updateMarks, and highlight changes are posted to the UI thread.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.android.widget.statelayer.CustomStatesLayer;
import com.gallavio.storage.Tuple;

/**
 * Square thumbnail of a media item (picture, video, file, music tile) in the home bars and in the
 * full source grids. Each subclass names its layout, the container the marks are laid over, and
 * the image views of the thumbnail; this class builds the view, its marks (local only, upload,
 * access denied) and its states layer, and handles highlight and download state.
 */
public abstract class MediaThumbnailView extends MediaBaseThumbnailView {

    /** Corner radius of the detailed thumbnails, in dp, when they are rounded. */
    private static final int ROUNDED_CORNER_DP = 4;

    // Set from buildView, which runs within the super constructor: no initializer here, or it
    // would clear the value after buildView.
    private ViewGroup thumbnailContainer;

    public MediaThumbnailView(Activity activity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(activity, summaryView, useRoundedCornersInDetailedView);
    }

    /**
     * The tiles are square: the width defines the height too.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the height follow the width; for
        // example, a cell 120 px wide is measured 120 px high.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * @return the layout of the thumbnail
     */
    protected abstract int getLayoutResourceId();

    /**
     * @return the id of the container in the layout the marks are laid over
     */
    protected abstract int getThumbnailResourceId();

    /**
     * @return the id of the image view showing the item thumbnail, or -1 if there is none
     */
    protected abstract int getThumbnailImageResourceId();

    /**
     * @return the id of the image view showing a fixed image in place of a thumbnail, or -1 if
     *         there is none
     */
    protected abstract int getThumbnailFixedImageResourceId();

    /**
     * Inflates the layout into this view, adds the marks and the states layer to the container
     * and returns the image view the thumbnails are drawn in: the thumbnail image, else the fixed
     * image, else an image view kept out of the layout.
     */
    @Override
    protected ImageView buildView(Activity activity) {
        // attachToRoot true puts the layout's views inside this view, so the findViewById calls
        // below search them.
        LayoutInflater.from(activity).inflate(getLayoutResourceId(), this, true);
        // The container id must exist in the layout and belong to a ViewGroup, or the addView
        // calls below fail.
        thumbnailContainer = (ViewGroup) findViewById(getThumbnailResourceId());

        // createMarks fills the inherited mark fields before they are added; the order of the
        // addView calls sets the drawing order, later views on top.
        createMarks();
        thumbnailContainer.addView(localOnlyMark);
        thumbnailContainer.addView(upArrowMark);
        thumbnailContainer.addView(accessDeniedMark);
        // Added last so the states are drawn above the marks
        thumbnailContainer.addView(statesLayer);

        // Only detailed views, only when asked for, and only from Android 5 where outlines exist;
        // in every other case the corners stay square.
        if (!summaryView && useRoundedCornersInDetailedView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The dp value is scaled by the screen density; for example, a density of 2.0 gives an
            // 8 px radius.
            final float radius = ROUNDED_CORNER_DP * activity.getResources().getDisplayMetrics().density;
            thumbnailContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Uses the view's current size each time the outline is asked for, so the
                    // rounding fits the container as measured.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            // The outline alone only shapes the shadow; clipping to it is what rounds the drawn
            // content.
            thumbnailContainer.setClipToOutline(true);
        }

        setOnTouchListener(new ThumbnailTouchListener());

        ImageView image = null;
        // -1 means the layout has no such view. The thumbnail image is tried before the fixed
        // image, and the first one found is used.
        if (getThumbnailImageResourceId() != -1) {
            image = (ImageView) findViewById(getThumbnailImageResourceId());
        } else if (getThumbnailFixedImageResourceId() != -1) {
            image = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        }
        if (image == null) {
            // When the layout has neither image, a detached view keeps the result non-null for the
            // base class; images set on it are never shown.
            image = new ImageView(activity);
        }
        return image;
    }

    private void createMarks() {
        // Each mark starts hidden (see createMark), so a new thumbnail shows no mark until
        // updateMarks runs.
        accessDeniedMark = createMark(R.drawable.ic_visual_indicator_cloud_with_cross);
        localOnlyMark = createMark(R.drawable.ic_visual_indicator_cloud_with_arrow_up);
        upArrowMark = createMark(R.drawable.ic_visual_indicator_arrow_up);

        statesLayer = new CustomStatesLayer(getContext());
        statesLayer.setImageResource(R.drawable.all_layers);
    }

    private RoundedImageView createMark(int drawableId) {
        RoundedImageView mark = new RoundedImageView(getContext());
        // The CENTER gravity of FrameLayout params places each mark in the middle of the
        // container.
        mark.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mark.setImageResource(drawableId);
        mark.setVisibility(View.GONE);
        return mark;
    }

    /**
     * Stores the item and shows its marks.
     */
    @Override
    public void setItemMetadata(Tuple item) {
        super.setItemMetadata(item);
        // Runs after the super call, so the marks are computed from the new item.
        updateMarks();
    }

    /**
     * A highlighted thumbnail (pressed) is shaded.
     */
    @Override
    public void setHighlighted(final boolean highlighted) {
        // Posted to the UI thread, so callers on any thread may use it. true sets a fresh overlay
        // drawable; false removes the overlay.
        runOnUiThread(new Runnable() {
            public void run() {
                setForeground(highlighted
                        ? new ColorDrawable(getResources().getColor(R.color.thumbnail_highlight_overlay))
                        : null);
            }
        });
    }

    @Override
    public void setItemDownloading() {
        markItemDownloading();
    }

    /**
     * Once the label is laid out, ends it with an ellipsis on one line if its text is wider than
     * the label.
     */
    protected void addEllipsizeIfNeeded(final TextView textView) {
        // Posted so that the label has a width from layout. A width of zero or less (not yet laid
        // out, or taken up by padding) leaves the label unchanged.
        textView.post(new Runnable() {
            public void run() {
                int available = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                CharSequence text = textView.getText();
                // For example, 150 px of text in a 100 px label with 10 px of padding on each side
                // leaves 80 px, so the label becomes one line ending in an ellipsis; text that
                // fits keeps its wrapping.
                if (available > 0 && text != null
                        && textView.getPaint().measureText(text.toString()) > available) {
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });
    }
}
