package com.gallavio.android.widget.statelayer;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.digicel.space.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This custom image view displays a stack of images on top of each other,
 * depending on the states of the view
 * The displayed layers are:
 * - a background image
 * - a thumbnail of a media
 * + the following layers, created when a state of the view is true (e.g. according to the status of media the view represents)
 * - an icon for a media stored the cloud
 * - an icon for a media which will be downloaded on the device
 * - an icon for a media which will be uploaded on the cloud
 * - a progress layer
 */
public class CustomStatesLayer extends ImageView {

    private static final String TAG_LOG = CustomStatesLayer.class.getCanonicalName();

    /**
     * Lazily filled by getStatesToValue() with every ThumbnailState at its default, so lookups
     * never see a missing key; always go through that getter, since constructors of the superclass
     * may call onCreateDrawableState before this field is touched.
     */
    private Map<ThumbnailState, Boolean> statesToValue = null;

    /**
     * The fade running on the progress layer while ONGOING is true; null when none.
     */
    private ObjectAnimator progressAnimator = null;

    public CustomStatesLayer(Context context) {
        super(context);
        init(null);
    }

    public CustomStatesLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomStatesLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Only reads states when inflated from XML; with no attributes every state keeps its enum
     * default.
     */
    protected void init(AttributeSet attrs) {
        if (attrs != null) {
            ThumbnailStateAttributeSet s = ThumbnailStateAttributeSet.from(attrs);
            this.setCloudItem(s.is(ThumbnailState.CLOUD_ITEM));
            this.setOngoing(s.is(ThumbnailState.ONGOING));
            this.setOverQuota(s.is(ThumbnailState.OVERQUOTA));
            this.setToDownload(s.is(ThumbnailState.TO_DOWNLOAD));
            this.setToUpload(s.is(ThumbnailState.TO_UPLOAD));
            this.setIsFacebook(s.is(ThumbnailState.IS_FACEBOOK));
            this.setIsDropbox(s.is(ThumbnailState.IS_DROPBOX));
        }
    }

    /**
     * Appends one drawable-state attribute for each state currently true, so a StateListDrawable
     * in the layers can show or hide the matching icon.
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {

        Vector<Integer> states = new Vector<Integer>();
        for (Iterator<ThumbnailState> iterator = getStatesToValue().keySet().iterator(); iterator.hasNext(); ) {
            ThumbnailState thumbnailState = iterator.next();
            if (getStatesToValue().get(thumbnailState)) {
                states.add(thumbnailState.getAttributeId());
            }
        }
        // The extra space must be reserved here, before merging, or mergeDrawableStates would
        // overflow the array returned by the superclass.
        final int[] stateSet = super.onCreateDrawableState(extraSpace + states.size());
        int[] statesToAdd = new int[states.size()];
        int k = 0;
        for (Iterator<Integer> iterator = states.iterator(); iterator.hasNext(); ) {
            Integer intAttributeid =  iterator.next();
            statesToAdd[k++] = intAttributeid;
        }
        mergeDrawableStates(stateSet, statesToAdd);

        return stateSet;
    }

    public void setCloudItem(boolean isCloudItem) {
        setStateValue(ThumbnailState.CLOUD_ITEM, isCloudItem);
    }

    /**
     * a generic method for switching on or off the state of the view
     * it also triggers any related action, e.g. an animation
     * <p/>
     * this does NOT do any checking of any underlying state for the image/media
     * for ex.
     * if the media is downloaded, then it should not be set as "to download
     */
    public void setStateValue(ThumbnailState state, boolean stateValue) {
        // Unboxing relies on the map holding every enum value; a null key or a state outside the
        // enum would throw here. Setting the same value again is a no-op and skips the drawable
        // refresh.
        if (getStatesToValue().get(state) != stateValue) {
            getStatesToValue().put(state, stateValue);

            // Any change of ONGOING stops the current fade; only the switch to true starts a new one.
            if (state.equals(ThumbnailState.ONGOING) && progressAnimator != null) {
                progressAnimator.cancel();
                progressAnimator = null;
            }
            if (state.equals(ThumbnailState.ONGOING) && stateValue) {
                // started a new animation, make it fade each time

                LayerDrawable progressDrawable = (LayerDrawable) this.getDrawable();
                Drawable sld  = (StateListDrawable) progressDrawable.findDrawableByLayerId(R.id.progressLayer);
                Drawable mutate = sld.mutate();// makes sure we don't influence all the images using this progress layer
                mutate.setAlpha(0);
                // ObjectAnimator exists only from API 11 on, so older devices just get the layer
                // at alpha 0 with no fade.
                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
                    // Pulses alpha 0 to 255 over one second, then reverses, repeating until the
                    // view stops drawing it.
                    ObjectAnimator fadeout = ObjectAnimator.ofInt(mutate, "alpha",  0 , 255);
                    fadeout.setDuration(1000);
                    fadeout.setInterpolator(new AccelerateDecelerateInterpolator());
                    fadeout.setRepeatCount(ObjectAnimator.INFINITE);
                    fadeout.setRepeatMode(ObjectAnimator.REVERSE);
                    fadeout.start();
                    progressAnimator = fadeout;
                }
            }
            // Makes onCreateDrawableState run again so the new state set reaches the drawables.
            refreshDrawableState();
        }
    }

    public boolean getStateValue(ThumbnailState state) {
        return getStatesToValue().get(state);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (progressAnimator != null && isOngoing()) {
            progressAnimator.cancel();
            progressAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public boolean isCloudItem() {
        return getStateValue(ThumbnailState.CLOUD_ITEM);
    }

    public void setToDownload(boolean isToDownload) {
        setStateValue(ThumbnailState.TO_DOWNLOAD, isToDownload);
    }

    public void setToUpload(boolean isToUpload) {
        setStateValue(ThumbnailState.TO_UPLOAD, isToUpload);
    }

    public void setIsFacebook(boolean isFacebook) {
        setStateValue(ThumbnailState.IS_FACEBOOK, isFacebook);
    }

    public void setIsDropbox(boolean isDropbox) {
        setStateValue(ThumbnailState.IS_DROPBOX, isDropbox);
    }

    public boolean isToDownload() {
        return getStateValue(ThumbnailState.TO_DOWNLOAD);
    }

    public boolean isToUpload() {
        return getStateValue(ThumbnailState.TO_UPLOAD);
    }

    /**
     * Not synchronized; intended for use on the UI thread only.
     */
    private Map<ThumbnailState, Boolean> getStatesToValue() {
        if (statesToValue == null) {
            statesToValue = new HashMap<ThumbnailState, Boolean>();

            for (ThumbnailState s : ThumbnailState.values()) {
                statesToValue.put(s, s.getDefaultValue());
            }
        }
        return statesToValue;

    }



    public void setOngoing(boolean isOngoingTransfer) {
        setStateValue(ThumbnailState.ONGOING, isOngoingTransfer);
    }

    public boolean isOngoing() {
        return getStateValue(ThumbnailState.ONGOING);
    }


    public void setOverQuota(boolean isOverQuota) {
        setStateValue(ThumbnailState.OVERQUOTA, isOverQuota);
    }

    public boolean isOverQuota() {
        return getStateValue(ThumbnailState.OVERQUOTA);
    }

}
