/*
 * Device tile that inflates a layout holding a name label, an icon and a highlight overlay. It
 * shows the device description with a Windows or Mac desktop icon in place of a real thumbnail.
 * setDevice writes into the views bound by buildView, so it needs those views to exist. Highlight
 * changes are posted to the UI thread and apply only while the item is not selected.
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
import com.gallavio.client.source.Device;
import com.gallavio.client.source.SourcePluginManager;

public class DeviceThumbnailView extends MediaBaseThumbnailView {

    protected FrameLayout vwHighlighted;
    protected TextView lblName;
    protected ImageView vwIcon;
    private Device device;

    public DeviceThumbnailView(Activity containerActivity) {
        super(containerActivity, false, true);
    }

    /**
     * Forces square dimensions for the view when required
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When square dimensions are forced, the width spec is passed as the height spec too, so
        // the measured height follows the width. Subclasses can override isForceSquareDimensions
        // to use the real height spec.
        if (isForceSquareDimensions()) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    protected boolean isForceSquareDimensions() {
        return true;
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {
        // getInflatedView is a separate hook so subclasses can supply a different layout, as long
        // as it has the same three child ids.
        View vw = getInflatedView();
        lblName = (TextView)vw.findViewById(R.id.devicethumbnail_name);
        vwIcon = (ImageView)vw.findViewById(R.id.devicethumbnail_icon);
        vwHighlighted = (FrameLayout)vw.findViewById(R.id.devicethumbnail_highlight);
        addView(vw);
        setOnTouchListener(new ThumbnailTouchListener());
        return vwIcon;
    }

    protected View getInflatedView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(R.layout.vwdevicethumbnail, null);
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long id) {
        // There is no provider bitmap for devices. The icon always comes from
        // getPlaceHolderResourceId.
        return null;
    }

    @Override
    public void setItemDownloading() {
        // device view doesn't support download
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // Any device type other than WINDOWS_PC gets the Mac desktop icon.
        return isWindowsDevice() ? R.drawable.sourceselection_desktop_win : R.drawable.sourceselection_desktop_mac;
    }

    /**
     * Gets the ID of the source for which this view is build
     *
     * @return the ID of the source for which this view is build
     */
    public int getSourceId() {
        return SourcePluginManager.NO_SOURCE_ID;
    }

    private boolean isWindowsDevice() {
        // Requires device to have been set, because it is dereferenced directly.
        return device.getDeviceType().equals(Device.DeviceType.WINDOWS_PC);
    }

    public void setDevice(Device device) {
        this.device = device;
        updateView();
    }

    private void updateView() {
        lblName.setText(device.getDeviceDescription());
        vwIcon.setImageResource(getPlaceHolderResourceId());
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Sets this view highlighted (or not)
     * @param highlighted, if true the view is highlighted
     */
    public void setHighlighted(final boolean highlighted) {
        // While the item is selected, the highlight state is left as it is.
        if(!isItemSelected()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    vwHighlighted.setVisibility(highlighted ? View.VISIBLE
                            : View.GONE);
                }
            });
        }
    }
}
