/*
 * Grid-style folder tile that inflates the folder thumbnail layout and always measures square.
 * setFolder shows the folder's name with the plain or magic-folder icon, then limits the label to
 * a truncated ending. setViewEnabled dims the icon, switches the label color and swaps the touch
 * listener. Highlight changes are posted to the UI thread and are skipped while the item is
 * selected.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.view.FolderView;

public class FolderThumbnailView extends MediaBaseThumbnailView implements FolderView {

    private static final String TAG_LOG = FolderThumbnailView.class.getSimpleName();
    protected FrameLayout vwHighlighted;
    protected TextView lblName;
    protected ImageView vwIcon;
    private Folder folder;

    public FolderThumbnailView(Activity containerActivity) {
        super(containerActivity, false, true);
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View vw = inflater.inflate(R.layout.vwfolderthumbnail, null);
        lblName = (TextView)vw.findViewById(R.id.folderthumbnail_name);
        vwIcon = (ImageView)vw.findViewById(R.id.folderthumbnail_icon);
        vwHighlighted = (FrameLayout)vw.findViewById(R.id.folderthumbnail_highlight);
        addView(vw);
        setOnTouchListener(new ThumbnailTouchListener());
        return vwIcon;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long id) {
        // Folders have no provider bitmap. The icon is set by setFolder.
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
        lblName.setTextColor(getResources().getColor(enabled? R.color.folder_thumb_text : R.color.folder_thumb_text_disabled));
        setOnTouchListener(enabled?new ThumbnailTouchListener():new DisabledTouchListener());
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
        // A null folder shows an empty name and the plain folder icon.
        String name = folder != null ? folder.getName() : "";
        lblName.setText(name);

        int placeholderResourceId;
        if(folder != null && folder.isMagicFolder()){
            placeholderResourceId = R.drawable.omh_folder_icon;
        }else{
            placeholderResourceId = R.drawable.folder_icon;
        }

        vwIcon.setImageResource(placeholderResourceId);

        // Must run after setText, because the pre-ICS path reads the laid-out lines of the new
        // text.
        addEllipsizeIfNeeded(lblName);
    }

    public Folder getFolder() {
        return folder;
    }

    /**
     * Makes the view square
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // We only need a square icon view so we just use the width to define both width and height
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Before ICS, the text is cut by hand once the label has been laid out. From ICS on, the
     * TextView's own end ellipsizing is used.
     */
    private void addEllipsizeIfNeeded(final TextView textView) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewTreeObserver vto = textView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = textView.getViewTreeObserver();
                    // The listener removes itself first, so the truncation runs once per call, and
                    // the setText below does not retrigger it.
                    obs.removeGlobalOnLayoutListener(this);
                    int lineCount = textView.getLineCount();
                    // With more than four lines, the text is cut at the end of the fourth line
                    // (index 3) and its last three characters are replaced by "...". For example,
                    // if that line ends at character 80, characters 0 to 76 are kept and the
                    // result is 80 characters long.
                    if(lineCount > 4) { // truncate to four lines ending with "..."
                        final int secondLineIndex = 3;
                        int index = textView.getLayout().getLineEnd(secondLineIndex);
                        String newText = textView.getText().subSequence(0, (index - 3)) + "...";
                        textView.setText(newText);
                    }
                }
            });
        } else {
            // On ICS and later, the TextView adds the ellipsis at the end itself.
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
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
