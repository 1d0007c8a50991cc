/*
 * Row-style folder tile that inflates the folder row layout and binds a name label, an icon and a
 * highlight overlay. setFolder shows the folder's name with either the plain folder icon or the
 * magic-folder icon. setViewEnabled dims the icon and label and swaps the touch listener between
 * the normal and disabled listeners. Highlight changes are posted to the UI thread and apply only
 * while the item is not selected.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.view.FolderView;

public class FolderRowThumbnailView extends MediaBaseThumbnailView implements FolderView {

    private static final String TAG_LOG = FolderRowThumbnailView.class.getSimpleName();
    private FrameLayout vwHighlighted;
    private TextView lblName;
    private ImageView vwIcon;
    private Folder folder;

    public FolderRowThumbnailView(Activity containerActivity) {
        super(containerActivity, false, true);
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View vw = inflater.inflate(R.layout.vwfolderrowthumbnail, null);
        lblName = (TextView)vw.findViewById(R.id.folderrowthumbnail_name);
        vwIcon = (ImageView)vw.findViewById(R.id.folderrowthumbnail_icon);
        vwHighlighted = (FrameLayout)vw.findViewById(R.id.folderrowthumbnail_highlight);
        addView(vw);
        setOnTouchListener(new ThumbnailTouchListener());
        return vwIcon;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long id) {
        // Folders have no provider bitmap. The icon is set by setFolder from drawable resources.
        return null;
    }

    @Override
    public void setItemDownloading() {
        // folder view doesn't support download
    }

    public void setHighlighted(final boolean highlighted) {
        // While the item is selected, the highlight state is left as it is.
        if(!isItemSelected()) {
            runOnUiThread(new Runnable() {
            	public void run() {
            	    vwHighlighted.setVisibility(highlighted ? View.VISIBLE : View.GONE);
            	}
            });
        }
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.folder_icon;
    }

    public void setViewEnabled(boolean enabled){
        // An alpha of 127 out of 255 shows a disabled icon at about half opacity. A new listener
        // instance is created on every call.
        vwIcon.setAlpha(enabled?255:127); // 255 is the full opaque value
        lblName.setTextColor(getResources().getColor(enabled? R.color.folder_rowthumb_text : R.color.folder_rowthumb_text_disabled));
        setOnTouchListener(enabled?new ThumbnailTouchListener():new DisabledTouchListener());
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
        // A null folder is allowed. It shows an empty name and the plain folder icon.
        String name = folder != null ? folder.getName() : "";
        lblName.setText(name);

        int placeholderResourceId;
        // Only a non-null folder that reports itself as a magic folder gets the alternate icon.
        if(folder != null && folder.isMagicFolder()){
            placeholderResourceId = R.drawable.omh_folder_icon;
        }else{
            placeholderResourceId = R.drawable.folder_icon;
        }

        vwIcon.setImageResource(placeholderResourceId);
    }

    public Folder getFolder() {
        return folder;
    }

    /**
     * Gets the ID of the source for which this view is build
     *
     * @return the ID of the source for which this view is build
     */
    public int getSourceId() {
        // Unused for folders
        return SourcePluginManager.NO_SOURCE_ID;
    }
}
