/*
 * Shows one music track as a row with its title, its artist (with the album in parentheses) and a
 * background color picked from the track size, and keeps a playing, preparing or idle state for
 * the row. buildView inflates the layout, stores its child views in fields and attaches the status
 * marks and states layer to the square container. setItemMetadata, setItemSelected and
 * setHighlighted then change those stored views through runOnUiThread, so buildView must have run
 * first. Each markAs call is passed to a PluginToMarkAsPlaying helper and also updates the
 * tri-state playing field. No cover art is loaded: getThumbnailFromProvider returns null and
 * showRealImage does nothing.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.widget.statelayer.CustomStatesLayer;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.util.MusicTrackUtils;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Row thumbnail view used in the full screen. It shows some textual info
 * about the item such as artist, title, album.
 */
public class MusicRowThumbnailView extends MediaBaseThumbnailView implements MarkableAsPlaying {

    private static final String TAG_LOG = MusicRowThumbnailView.class.getSimpleName();

    private TextView lblTitle;
    private TextView lblArtist;
    private ImageView imgCoverImage;
    private View imgTrackBackground;
    private ImageView equalizerImageView;
    private FrameLayout imgPreparingContainer;
    private View vwSelected;
    private View vwHighlighted;
    private View vwCheckmark;

    // Used to track the state of the item: true playing, false not playing, null preparing
    private Boolean playing = false;

    /**
     * Built once per view with the hosting activity and this view. It receives each markAsPlaying,
     * markAsPreparing and markAsNonPlaying call before this view changes its own state.
     */
    private final PluginToMarkAsPlaying pluginToMarkAsPlaying;

    public MusicRowThumbnailView(Activity containerActivity, Boolean forSummary, Boolean useRoundedCornersInDetailedView) {
        super(containerActivity, forSummary, useRoundedCornersInDetailedView);
        pluginToMarkAsPlaying = new PluginToMarkAsPlaying(getActivity(), this);
    }

    /**
     * The three reads share one try block, so the first failure skips the rest. For example, if
     * the trackArtist column is missing, title and album both stay "" as well.
     */
    @Override
    public void setItemMetadata(final Tuple item) {
        super.setItemMetadata(item);
        String artist = "";
        String title = "";
        String album = "";
        try { 
            artist  = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("trackArtist"));
            title   = MusicTrackUtils.getTrackName(item);
            album   = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("trackAlbum"));
        } catch (Exception e) { }

        AppInitializer appInitializer = AppInitializer.i(this.getContext());
        Localization local = appInitializer.getLocalization();
        Customization customization = appInitializer.getCustomization();

        // Choose the appropriate background color
        long size = item.getLongField(item.getColIndexOrThrow("size"));
        // The size column lookup sits outside the try above, so a missing size column throws out
        // of this method instead of being ignored.
        final int color = customization.pickColorForTrackIcon(size);

        // Set the fields, using a placeholder text for an unknown artist
        if (StringUtil.isNullOrEmpty(artist)) {
            // The empty check also covers a null from an undefined field and the "" left by a
            // failed lookup.
            artist = local.getLanguage("musicview_unknown_artist");
        }
        // The album is appended even when the artist is the placeholder. For example, with no
        // artist and album "Blue", the label becomes the localized unknown-artist text followed by
        // " (Blue)".
        if (StringUtil.isNotNullNorEmpty(album)) {
            // Artist (Album Name)
            artist = artist + " (" + album + ")";
        }
        // The posted Runnable captures these as final copies.
        final String title1 = title;
        final String artist1 = artist;
        setDataOnUIThread(title1, artist1, color);
        updateMarks();
    }

    // Makes changes to the UI on the UI thread
    private void setDataOnUIThread(final String title, final String artist, final int color) {
        runOnUiThread(new Runnable() {
            public void run() {
                lblTitle.setText(title);
                lblArtist.setText(artist);
                imgTrackBackground.setBackgroundColor(color);
                // The preparing container gets the same color as the track background, so both
                // layers show the size-based color.
                imgPreparingContainer.setBackgroundColor(color);
            }
        });
    }
    
    @Override
    public void setItemSelected(final boolean selected) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The superclass update runs inside the same posted Runnable, so it and the
                // overlay and checkmark visibility change together on the UI thread.
                MusicRowThumbnailView.super.setItemSelected(selected);

                // The selection layout is invisible by default
                vwSelected.setVisibility((selected) ? View.VISIBLE : View.GONE);
                // The checkmark is invisible by default
                vwCheckmark.setVisibility((selected) ? View.VISIBLE : View.GONE);
            }
        });
    }
    
    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgmusic;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long id) {
        return null; //android provider don't give thumbs for tracks, so we will use only the placeholder
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {
        // The layout is inflated with no parent and is only attached to this view later, inside
        // the Runnable posted below.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.vwmusictrack, null);
        final ViewGroup squarecontainer = (ViewGroup)view.findViewById(R.id.musicsquarethumbnailcontainer);

        // The marks and states layer must exist before the posted Runnable adds them to the square
        // container.
        createMarksImages();
        
        lblArtist = (TextView)view.findViewById(R.id.musictrack_lblartist);
        lblTitle = (TextView)view.findViewById(R.id.musictrack_lbltitle);

        vwSelected = view.findViewById(R.id.musictrack_laySelectedOverlay);
        vwHighlighted = view.findViewById(R.id.musictrack_layHighlightedOverlay);
        vwCheckmark = view.findViewById(R.id.musictrack_imgSelectedCheckmark);
        
        imgCoverImage = (ImageView)view.findViewById(R.id.musictrack_imgcover);
        imgTrackBackground = view.findViewById(R.id.musictrack_background);

        equalizerImageView = (ImageView)view.findViewById(R.id.musictrack_imgequalizer);
        imgPreparingContainer = (FrameLayout)view.findViewById(R.id.musictrack_imgpreparing);

        // The field lookups above run on the calling thread, while attaching the views is posted
        // to the activity's UI thread. Views added later draw above earlier ones, so the states
        // layer, added last, sits on top of the three marks.
        containerActivity.runOnUiThread(new Runnable() {
            public void run() {
                addView(view);
                squarecontainer.addView(localOnlyMark);
                squarecontainer.addView(upArrowMark);
                squarecontainer.addView(accessDeniedMark);
                squarecontainer.addView(statesLayer);
            }
        });
        setOnTouchListener(new ThumbnailTouchListener());
        // The cover ImageView is handed back as this thumbnail's image view, even though
        // showRealImage never draws into it.
        return imgCoverImage;
    }

    /**
     * Creates three centered marks and the states layer. The marks start GONE, and the states
     * layer is left visible.
     */
    private void createMarksImages() {
        accessDeniedMark = new RoundedImageView(getContext());
        accessDeniedMark.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
                                                                      FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                      Gravity.CENTER));
        accessDeniedMark.setImageResource(R.drawable.ic_visual_indicator_cloud_with_cross);
        accessDeniedMark.setVisibility(View.GONE);
        
        localOnlyMark = new RoundedImageView(getContext());
        localOnlyMark.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
                                                                   FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                   Gravity.CENTER));
        localOnlyMark.setImageResource(R.drawable.ic_visual_indicator_cloud_with_arrow_up);
        localOnlyMark.setVisibility(View.GONE);

        upArrowMark = new RoundedImageView(getContext());
        upArrowMark.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
                                                                 FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                 Gravity.CENTER));
        upArrowMark.setImageResource(R.drawable.ic_visual_indicator_arrow_up);
        upArrowMark.setVisibility(View.GONE);

        statesLayer = new CustomStatesLayer(getContext());
        statesLayer.setImageResource(R.drawable.all_layers);
    }

    
    @Override
    public void showRealImage(final ThumbnailView.BindToken token) {
        //do not show any image, we already have a background image color and animation
    }
    
    @Override
    public int getSourceId() {
        return SourcePluginManager.MUSIC_ID;
    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUiThread(new Runnable() {
            public void run() {
                vwHighlighted.setVisibility(highlighted ? View.VISIBLE : View.GONE);
            }
        });
    }
    
    @Override
    public void setItemDownloading() {
        markItemDownloading();
    }
    
    @Override
    public void reset() {
        // The labels are cleared directly rather than through runOnUiThread, so the caller must
        // already be on the UI thread.
        lblTitle.setText("");
        lblArtist.setText("");
        super.reset();
    }
    
    /**
     * Applies again the current playing state to this thumbnail view.
     * 
     * @return false if this thumbnail view is not playing nor preparing
     */
    private boolean mark() {
        Log.trace(TAG_LOG, "mark");

        // The Boolean.equals checks are used because playing may be null, and unboxing null would
        // throw. A null value falls through to the preparing branch.
        if (Boolean.FALSE.equals(playing)) {
            // This item is not the one being played: we don't have to do anything
            return false;
        } else if (Boolean.TRUE.equals(playing)) {
            markAsPlaying();
        } else {
            markAsPreparing();
        }
        return true;
    }
    
    @Override
    public void markAsPlaying() {
        Log.trace(TAG_LOG, "markAsPlaying");

        // The helper is told first, and the equalizer animation and state change follow.
        pluginToMarkAsPlaying.markAsPlaying();

        // Make the item "playing"
        if (equalizerImageView != null) {
            // The equalizer's current drawable is reused if it has one; otherwise the equalizer
            // animation resource is loaded. Both paths are cast to AnimationDrawable and started.
            AnimationDrawable animation = (AnimationDrawable)equalizerImageView.getDrawable();
            if (animation == null) {
                animation = (AnimationDrawable)getResources().getDrawable(R.drawable.equalizer_animation);
            }
            equalizerImageView.setImageDrawable(animation);
            animation.start();
        }
        // The state becomes playing even when the equalizer view is null and no animation ran.
        playing = true;
    }
                
    @Override
    public void markAsPreparing() {
        Log.trace(TAG_LOG, "markAsPreparing");
        pluginToMarkAsPlaying.markAsPreparing();

        // null is the preparing state that mark() maps back to markAsPreparing.
        playing = null;
        
    }
    
    @Override
    public void markAsNonPlaying() {
        Log.trace(TAG_LOG, "markAsNonPlaying");

        pluginToMarkAsPlaying.markAsNonPlaying();
        
        playing = false;
        // The token is null, and showRealImage here has an empty body, so this call has no visible
        // effect.
        showRealImage(null);
    }
}
