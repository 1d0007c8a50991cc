package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.digicel.space.R;
import com.gallavio.client.ui.view.MarkableAsPlaying;

/**
 * A class that implements the MarkableAsPlaying behavior.
 */
class PluginToMarkAsPlaying implements MarkableAsPlaying {
	
	/**
	 * OFF uses INVISIBLE, not GONE, so a hidden mark still takes up its space and the layout does
	 * not shift when states change.
	 */
	private static final int OFF = View.INVISIBLE;
	private static final int ON = View.VISIBLE;
	
	/**
	 * The host view for this object.
	 * The object interacts with this view to implement the related behavior.
	 */
	private final View view;
	/**
	 * Activity used to run the view updates on the UI thread.
	 */
	private final Activity activity;
    /**
     * The ImageView used when the view is not marked as playing, regardless of the other states
     * (the preparing/playing priority does not matter).
     */
    private ImageView imageViewForNonPlaying;
    /**
     * The ImageView used when the view is marked as preparing but not playing.
     * The painted image is a progress spinner; the ImageView itself is animated.
     */
    private ImageView imageViewForPreparing;
    /**
     * The ImageView used as the (static) background for imageViewForPreparing.
     */
    private ImageView imageViewForPreparingBackground;
    /**
     * The ImageView used when the view is marked as playing but not preparing.
     * The painted image is a set of animated bars that indicate that the playing process is
     * underway.
     */
    private ImageView imageViewForPlaying;
    /**
     * The main FrameLayout used when the view is marked as preparing but not playing.
     * The painted image is a progress spinner contained in it but it is needed to set the
     * visibility of the related container and not the visibility of the ImageView itself only.
     */
    private FrameLayout frameLayoutForPreparing;
    
    public PluginToMarkAsPlaying(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }
    
    /**
     * Views are found by tag under the host view, so the host layout must define each tag used
     * below.
     */
    private View findViewWithTag(String tag) {
    	return view.findViewWithTag(tag);
    }
    
	/**
	 * Looks up the views used to show the playing, preparing and non playing states.
	 */
	private void findViewsForDynamicMarks() {
    	// Throws NullPointerException if the "imageViewForNonPlaying" or "imageViewForPlaying" tag
    	// is missing, since their backgrounds are used right away.
    	imageViewForNonPlaying = (ImageView)findViewWithTag("imageViewForNonPlaying");
        imageViewForPlaying = (ImageView)findViewWithTag("imageViewForPlaying");
        // Give the playing view the same background as the non playing one
        imageViewForPlaying.setBackgroundDrawable(imageViewForNonPlaying.getBackground());

        // Looked up again on every call because the host view can be rebound, which would make
        // cached references stale.
        frameLayoutForPreparing = (FrameLayout)findViewWithTag("frameLayoutForPreparing");
        imageViewForPreparing = (ImageView)findViewWithTag("imageViewForPreparing");
        imageViewForPreparingBackground = (ImageView)findViewWithTag("imageViewBackgroundForPreparing");
        // The spinner is drawn over the same background as the non playing view
        if (imageViewForPreparingBackground != null) {
        	imageViewForPreparingBackground.setBackgroundDrawable(
        			imageViewForNonPlaying.getBackground());
        }
	}
    
    /// BEGIN - MarkableAsPlaying interface ///
    
    @Override
	public void markAsPlaying() {
		// All mark changes run on the activity's UI thread, so callers may use them from any
		// thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// refresh the view references
				findViewsForDynamicMarks();
				
		        // Exactly one of the three marks is left visible; the others are set OFF first.
		        frameLayoutForPreparing.setVisibility(OFF);
		        imageViewForNonPlaying.setVisibility(OFF);
		        imageViewForPlaying.setVisibility(ON);
		        // The cast assumes the playing drawable is an AnimationDrawable; a null drawable
		        // just skips starting the animation.
		        AnimationDrawable anim = (AnimationDrawable)imageViewForPlaying.getDrawable();
		        if (anim != null) {
		        	anim.start();
		        }
			}
		});
	}

	@Override
	public void markAsPreparing() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// refresh the view references
				findViewsForDynamicMarks();
				
		        imageViewForNonPlaying.setVisibility(OFF);
		        imageViewForPlaying.setVisibility(OFF);
		        // The frame, not only the spinner, is turned ON so its background shows too.
		        frameLayoutForPreparing.setVisibility(ON);
                // Animation
                Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.spinning);
				// A new spin animation is loaded and attached on every call.
				imageViewForPreparing.setAnimation(anim);
			}
		});
	}
    
    @Override
    public void markAsNonPlaying() {
    	activity.runOnUiThread(new Runnable() {
			public void run() {
				// refresh the view references
				findViewsForDynamicMarks();
				
		        imageViewForPlaying.setVisibility(OFF);
		        frameLayoutForPreparing.setVisibility(OFF);
		        // The non playing mark is shown; any spinner animation stays attached to its now
		        // hidden view.
		        imageViewForNonPlaying.setVisibility(ON);
			}
		});
    }
    
    /// END - MarkableAsPlaying interface ///
}
