package com.gallavio.android.activities;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * One page of the open item screen: shows the picture of an item, zoomable when the argument
 * "setZoomable" says so, with the item's metadata infos (argument "metadata_infos") below it.
 * The picture is the best local file the source plugin found (the item, its preview or its
 * thumbnail); when it is only the thumbnail, the neater remote version (the preview downloaded
 * from the server) replaces it as soon as it has been fetched.
 */
public class SourceHolderFragment extends Fragment {

    private static final String TAG_LOG = SourceHolderFragment.class.getSimpleName();

    protected OpenItemRepresentation resource;

    private GallavioSubsamplingScaleImageView imageView;

    /**
     * The framework needs an empty constructor to recreate the fragment.
     */
    public SourceHolderFragment() {
    }

    /**
     * Sets what the page shows; the page is updated if it is already shown.
     */
    public void setResource(OpenItemRepresentation resource) {
        this.resource = resource;
        // imageView is set only between createContentView and onDestroyView. Before that,
        // createContentView shows the resource itself.
        if (imageView != null) {
            showResource();
        }
    }

    public boolean isImageZoomed() {
        // False whenever the page has no view.
        return imageView != null && imageView.isZoomed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout page = new FrameLayout(getActivity());
        page.addView(createContentView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Parcelable[] infos = getArguments() != null ? getArguments().getParcelableArray("metadata_infos") : null;
        // With no arguments, or with a null or empty array, the page has no infos view.
        if (infos != null && infos.length > 0) {
            StringBuilder text = new StringBuilder();
            for (Parcelable p : infos) {
                // Assumes every element of the array is a ParcelableMetadataInfo.
                ParcelableMetadataInfo info = (ParcelableMetadataInfo) p;
                if (text.length() > 0) {
                    text.append('\n');
                }
                // The name comes with no key: its value alone heads the infos
                if (info.getKey() != null) {
                    text.append(info.getKey()).append(": ");
                }
                text.append(info.getValue());
            }
            TextView infosView = new TextView(getActivity());
            infosView.setText(text);
            // White text on black at alpha 0x99 (about 60%). The padding is in pixels, not dp.
            infosView.setTextColor(0xFFFFFFFF);
            infosView.setBackgroundColor(0x99000000);
            infosView.setPadding(16, 8, 16, 8);
            page.addView(infosView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        return page;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that showResource and a late neater-version callback do nothing once the view
        // is gone.
        imageView = null;
        super.onDestroyView();
    }

    /**
     * The view showing the item: a picture view by default.
     */
    protected View createContentView() {
        imageView = new GallavioSubsamplingScaleImageView(getActivity());
        imageView.setZoomable(getArguments() != null && getArguments().getBoolean("setZoomable"));
        showResource();
        return imageView;
    }

    private void showResource() {
        if (resource == null) {
            return;
        }
        // Only a String suggested version is shown, as a file path. An invalid resource or any
        // other type leaves the picture as it is.
        if (resource.isValid() && resource.getSuggestedVersion() instanceof String) {
            showImageFile((String) resource.getSuggestedVersion());
        }
        final OpenItemRepresentation.RemoteNeaterVersion remote = resource.getRemoteNeaterVersion();
        if (remote != null) {
            // Kept so the callback can tell whether setResource changed the item while the
            // download ran.
            final OpenItemRepresentation shown = resource;
            // The download goes to the server, so it must not run on the UI thread
            new Thread() {
                public void run() {
                    final Object neater = remote.get();
                    // If the fragment is detached by then (getActivity() is null), the result is
                    // dropped.
                    if (neater instanceof String && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Shown only if the page still shows the same item
                                if (imageView != null && resource == shown) {
                                    showImageFile((String) neater);
                                }
                            }
                        });
                    }
                }
            }.start();
        }
    }

    private void showImageFile(String path) {
        try {
            imageView.setImageFile(path);
        } catch (IOException e) {
            // If the file cannot be read, the failure is logged and the previous picture stays.
            Log.error(TAG_LOG, "Cannot show image " + path, e);
        }
    }

    /**
     * A metadata info (label and value of one detail of the item) that can be put in the
     * fragment's arguments.
     */
    public static class ParcelableMetadataInfo implements Parcelable {

        public static final Parcelable.Creator<ParcelableMetadataInfo> CREATOR =
                new Parcelable.Creator<ParcelableMetadataInfo>() {
            public ParcelableMetadataInfo createFromParcel(Parcel in) {
                return new ParcelableMetadataInfo(in);
            }

            public ParcelableMetadataInfo[] newArray(int size) {
                return new ParcelableMetadataInfo[size];
            }
        };

        private final String column;
        private final String key;
        private final String value;

        public ParcelableMetadataInfo(MetadataItemInfoFactory.MetadataInfo info) {
            this.column = info.column;
            this.key = info.key;
            this.value = info.value;
        }

        private ParcelableMetadataInfo(Parcel in) {
            // Must read in the same order as writeToParcel writes: column, key, value.
            column = in.readString();
            key = in.readString();
            value = in.readString();
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public int describeContents() {
            // No file descriptors in the contents.
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(column);
            dest.writeString(key);
            dest.writeString(value);
        }
    }
}
