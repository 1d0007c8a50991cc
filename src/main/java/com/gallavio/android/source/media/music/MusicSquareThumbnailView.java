/*
 * Shows one music track as a square thumbnail: a title label, an artist label and a fixed image
 * whose background color the app customization picks from the track's size in bytes.
 * setItemMetadata stores the tuple, registers the base class's upload, download and connectivity
 * listeners on the shared bus, fills the labels on the UI thread and then updates the marks.
 * Playing, preparing and non-playing marks go to a PluginToMarkAsPlaying helper that wraps this
 * view. No image is loaded from a provider for music.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.util.MusicTrackUtils;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

public class MusicSquareThumbnailView extends MediaThumbnailView implements MarkableAsPlaying {
	
	private static final String TAG_LOG = MusicSquareThumbnailView.class.getSimpleName();
	
	/**
	 * An object that implements the MarkableAsPlaying behavior.
	 */
	private final PluginToMarkAsPlaying pluginToMarkAsPlaying;
    
    public MusicSquareThumbnailView(Activity activity, Boolean isMainView, Boolean useRoundedCornersInDetailedView) {
        super(activity, isMainView, useRoundedCornersInDetailedView);
        // The helper keeps this view and the activity and looks up its mark views by tag on every
        // call, so building it here, before any item is set, is enough.
        pluginToMarkAsPlaying = new PluginToMarkAsPlaying(activity, this);
    }
    
	@Override
	protected int getLayoutResourceId() {
		return R.layout.vwmusicthumbnail;
	}

	@Override
	protected int getThumbnailResourceId() {
		return R.id.musicthumbnail_laythumb;
	}
	
	@Override
	protected int getThumbnailImageResourceId() {
		return -1;
	}

    @Override
    protected ImageView buildView(Activity activity) {
        ImageView ret = super.buildView(activity);
        adjustVisualIndicators();
        
        return ret;
    }

	@Override
	protected int getThumbnailFixedImageResourceId() {
		return R.id.musicthumbnail_fixedimgthumb;
	}
	
	@Override
	protected int getPlaceHolderResourceId() {
		return -1;
	} 

	@Override
	public void setItemMetadata(final Tuple item) {
		this.item = item;
        // The listeners come from the base class getters and start receiving bus messages only
        // from the point an item is set.
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        Bus.getInstance().registerMessageHandler(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, getConnectivityMessageListener());
        
        // setItemInternal changes TextViews, so it is posted to the UI thread; when called off
        // that thread, updateMarks can run before the labels are filled.
        runOnUiThread(new Runnable() {
            public void run() {
            	setItemInternal(item);
            }
        });
        updateMarks();
	}
	
    private void adjustVisualIndicators() {
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }
	
	/**
	 * A null or empty title or artist hides its label with GONE so it takes no space; otherwise
	 * the trimmed text is shown, and only the title is ellipsized. getColIndexOrThrow throws if
	 * the tuple lacks the trackArtist or size column.
	 */
	public void setItemInternal(final Tuple item) {
		String trackName = MusicTrackUtils.getTrackName(item);
		String trackArtist = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(
																  "trackArtist"));
		
		TextView txt = (TextView) findViewById(R.id.musicthumbnail_lbltitle);
		if (StringUtil.isNullOrEmpty(trackName)) {
			txt.setVisibility(View.GONE);
		} else {
			txt.setVisibility(View.VISIBLE);
			txt.setText(trackName.trim());
			addEllipsizeIfNeeded(txt);
		}
		
		txt = (TextView) findViewById(R.id.musicthumbnail_lblartist);
		if (StringUtil.isNullOrEmpty(trackArtist)) {
			txt.setVisibility(View.GONE);
		} else {
            txt.setVisibility(View.VISIBLE);
			txt.setText(trackArtist.trim());
		}
		
		ImageView fixedImage = (ImageView) findViewById(getThumbnailFixedImageResourceId());
		// Obtain the item size in bytes and pick the background color accordingly
		long size = item.getLongField(item.getColIndexOrThrow("size"));
		Customization customization = AppInitializer.i(getContext()).getCustomization();
		// The color depends only on the size, so two tracks with the same byte count get the same
		// color; it is computed even when the layout has no fixed image.
		int color = customization.pickColorForTrackIcon(size);
		if (fixedImage != null) {
			fixedImage.setBackgroundColor(color);
		}
	}

	@Override
	protected Bitmap getThumbnailFromProvider(long id) {
		// we don't show music thumbnails for now
		return null;
	}
	
    /// BEGIN - MarkableAsPlaying interface ///
    
    @Override
	public void markAsPlaying() {
		// Each mark call posts work to the UI thread through the helper, which shows one of the
		// three marks and hides the other two.
		pluginToMarkAsPlaying.markAsPlaying();
	}

	@Override
	public void markAsPreparing() {
		pluginToMarkAsPlaying.markAsPreparing();
	}
    
    @Override
    public void markAsNonPlaying() {
    	pluginToMarkAsPlaying.markAsNonPlaying();
    }
    
    /// END - MarkableAsPlaying interface ///

	@Override
	public int getSourceId() {
		// Ties this view to the music source plugin.
		return SourcePluginManager.MUSIC_ID;
	}
}
