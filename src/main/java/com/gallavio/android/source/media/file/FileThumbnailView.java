/*
 * Draws a file item as a thumbnail that shows its base name and upper-cased extension over a fixed
 * image colored by extension, with no bitmap. The image and placeholder ids are -1 and the
 * provider returns null. setItemMetadata splits the name, posts the label and color updates to the
 * UI thread, then registers bus handlers for upload, download and connectivity messages. reset
 * clears both labels before the base reset.
 */
package com.gallavio.android.source.media.file;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;

public class FileThumbnailView extends MediaThumbnailView {
    
    private static final String TAG_LOG = FileThumbnailView.class.getSimpleName();

    public FileThumbnailView(Activity activity,
                             Boolean summaryView,
                             Boolean useRoundedCornersInDetailedView) {
        super(activity, summaryView, useRoundedCornersInDetailedView);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwfilethumbnail;
    }

    @Override
    protected int getThumbnailResourceId() {
        return R.id.filethumbnail_laythumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        // The fixed image below, colored by setColor, is what this thumbnail shows instead of a
        // bitmap.
        return -1;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumbnail_fixedimgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    @Override
    public void setItemMetadata(Tuple itemTuple) {
        // Save the item in case we're going to use it later on
        this.item = itemTuple;
        
        // getColIndexOrThrow requires the tuple to have a "name" column.
        String fileName = itemTuple.getStringField(itemTuple.getColIndexOrThrow("name"));
        String fileExtension = "";
        // Splitting at the last dot makes "report.final.pdf"
        // yield name "report.final" and extension "pdf"; a name with no dot keeps an empty
        // extension.
        int sep = fileName.lastIndexOf('.');
        // A leading dot also splits: ".bashrc" gives an empty name and the extension "bashrc".
        if(sep>=0) {
            fileExtension = fileName.substring(sep+1);
            fileName = fileName.substring(0, sep);
        }

        // The split values reach the Runnable as finals. The texts and color are applied inside
        // runOnUiThread.
        setDataOnUIThread(fileName, fileExtension);

        // These three handlers are registered on every setItemMetadata call, using listeners from
        // the inherited getters.
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class,
                getUploadMessageListener());
        Bus.getInstance().registerMessageHandler(DownloadToGalleryTaskMessage.class,
                getDownloadMessageListener());
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class,
                getConnectivityMessageListener());
    }
    
    private void setDataOnUIThread(final String fileName, final String fileExtension) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView lblFileExtension = (TextView)findViewById(R.id.filethumbnail_lblfileextension);
                // toUpperCase uses the default locale, so "pdf" shows as "PDF". A dotless name
                // shows an empty label.
                lblFileExtension.setText(fileExtension.toUpperCase());

                TextView lblFileName = (TextView)findViewById(R.id.filethumbnail_lblfilename);
                lblFileName.setText(fileName);
                addEllipsizeIfNeeded(lblFileName);

                // Marks are refreshed after both labels are set. The color is applied last.
                updateMarks();

                setColor(fileExtension);
            }
        });
    }
    
    @Override
    public void reset() {
        // Both labels are cleared before the base class resets its own state.
        TextView lblFileExtension = (TextView)findViewById(R.id.filethumbnail_lblfileextension);
        lblFileExtension.setText("");
        TextView lblFileName = (TextView)findViewById(R.id.filethumbnail_lblfilename);
        lblFileName.setText("");
        super.reset();
    }
    
    /**
     * Set the fixed colored image in the thumb according the file extension
     */
    private void setColor(String fileExtension) {
        AppInitializer appInitializer = AppInitializer.i(getActivity());
        // The customization maps the extension, possibly empty, to a color resource id. getColor
        // then resolves that id to the actual color set on the fixed image.
        int colorId = appInitializer.getCustomization().getFileThumbnailIconColor(fileExtension);
        ImageView thumbFixedImage = (ImageView)this.findViewById(getThumbnailFixedImageResourceId());
        thumbFixedImage.setBackgroundColor(getResources().getColor(colorId));
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long longId) {
        // No mediaProvider is available for files
        return null;
    }

    @Override
    public int getSourceId() {
        // Same FILES_ID that FileSourcePlugin passes to its base constructor.
        return SourcePluginManager.FILES_ID;
    }
}
