/*
 * Shows the account's name, storage description, a pie chart of used against free quota, an
 * unlimited-storage marker and a square profile picture, all found in an inflated layout. Clicks
 * on the container or the picture open account settings through the controller, but only once
 * setMainScreenCtrl has supplied one. Callers fill each part through the setters.
 * createProfileBitmapFromByte turns stored bytes into a Bitmap that can be passed to
 * setAccountImage.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.chart.PieGraph;
import com.gallavio.android.chart.PieSlice;
import com.gallavio.android.controller.AndroidMainScreenController;

import java.util.Arrays;

/**
 * The information of the account will be set with the help of this class.
 */
public class MenuAccountView extends RelativeLayout implements View.OnClickListener {

    protected TextView accountName;
    protected TextView storageText;
    protected PieGraph storageProgress;
    protected View unlimitedStorageSymbol;
    protected ImageView accountImage;
    protected LinearLayout content;
    protected AndroidMainScreenController mainScreenController;

    public MenuAccountView(Context context) {
        super(context);
        setup();
    }

    public MenuAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    protected void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and then added, so the lookups below search this
        // view's new child.
        View body = inflater.inflate(R.layout.vwmenuaccountitem, null);
        addView(body);

        content = (LinearLayout) findViewById(R.id.account_item_container);
        content.setOnClickListener(this);
        accountImage = (ImageView)findViewById(R.id.account_item_imageview);
        accountImage.setOnClickListener(this);
        accountName = (TextView)findViewById(R.id.account_item_name);
        storageText = (TextView)findViewById(R.id.account_item_storage_description);
        storageProgress = (PieGraph)findViewById(R.id.account_item_storage_progress);
        unlimitedStorageSymbol = findViewById(R.id.account_item_unlimited_storage);
    }

    public void setMainScreenCtrl(AndroidMainScreenController mainScreenController) {
        this.mainScreenController = mainScreenController;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a controller is set are ignored.
        if (mainScreenController != null) {
            mainScreenController.showAccountSettingsScreen();
        }
    }

    public void setAccountName(String accountName) {
        this.accountName.setText(accountName);
    }

    public void setStorageText(String storageText) {
        this.storageText.setText(storageText);
    }

    public void setStorageProgress(long usedQuota, long freeQuota) {
        Resources resources = getResources();
        // Old slices are cleared so repeated calls do not stack up. A zero or negative quota adds
        // no slice, so 0 and 0 leave the chart empty, while 3 and 7 give one chart-colored slice
        // and one gray slice.
        storageProgress.removeSlices();
        if (usedQuota > 0) {
            PieSlice slice = new PieSlice();
            slice.setColor(resources.getColor(R.color.fg_chart_color));
            slice.setValue(usedQuota);
            storageProgress.addSlice(slice);
        }
        if (freeQuota > 0) {
            PieSlice slice = new PieSlice();
            slice.setColor(resources.getColor(R.color.gray));
            slice.setValue(freeQuota);
            storageProgress.addSlice(slice);
        }
    }

    public void setAccountImage(Bitmap accountBMP) {
        if(accountBMP != null){
            // The shorter side sets the size, giving a centered square crop; a 400x300 bitmap
            // becomes 300x300.
            int dims = Math.min(accountBMP.getWidth(), accountBMP.getHeight());
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(accountBMP, dims, dims);
            accountImage.setImageBitmap(thumbnail);
        }else {
            // With no bitmap, a one-byte array holding 1 is saved as the configuration's user
            // picture before the placeholder is shown. Unlike onClick, this path needs the
            // controller to be set.
            byte [] photoImage = new byte[1];
            Arrays.fill(photoImage, (byte) 1);
            mainScreenController.getController().getConfiguration().setUserPicture(photoImage);
            mainScreenController.getController().getConfiguration().save();
            accountImage.setImageResource(R.drawable.circle_account_placeholder);
        }
    }

    public void setUnlimitedStorageVisible(boolean unlimitedStorageVisible) {
        // INVISIBLE keeps the symbol's space in the layout.
        this.unlimitedStorageSymbol.setVisibility(unlimitedStorageVisible ? VISIBLE : INVISIBLE);
    }

    public Bitmap createProfileBitmapFromByte(byte []imageArray) {
        Bitmap bmp = null;
        // A null array gives null, and BitmapFactory also returns null for bytes it cannot decode,
        // so callers get null in both cases.
        if (imageArray != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmp = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length, options);
        }
        return bmp;
    }
}
