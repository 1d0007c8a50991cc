/*
 * Shows a status message with an optional icon and progress bar, inflated from a layout into this
 * RelativeLayout. Callers pass either an OpenItemScreen state, which the factory turns into an
 * AndroidInfoBarState using the app's localization, or such a state directly. An empty or null
 * message hides the message layout and the bar. setProgress switches the bar between a spinner and
 * a percentage. It must be called after setState, because setState always resets the bar to
 * indeterminate.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AndroidInfoBarStateFactory;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.StringUtil;

/**
 * Widget displaying a message and a progress bar.
 */
public class InfoBarView extends RelativeLayout {
    private TextView infoBarMessage;
    private ImageView infoBarImage;
    private ProgressBar infoBarProgress;
    private LinearLayout infoBarLayout;

    public InfoBarView(Context context) {
        super(context);
        init();
    }

    public InfoBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InfoBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout must be inflated into this view before the lookups below can find its
        // children.
        View.inflate(getContext(), R.layout.info_bar_view, this);
        infoBarMessage = (TextView)findViewById(R.id.info_bar_message);
        infoBarImage   = (ImageView)findViewById(R.id.info_bar_image);
        infoBarProgress = (ProgressBar)findViewById(R.id.info_bar_progress);
        infoBarLayout = (LinearLayout)findViewById(R.id.openitem_info_layout);
    }

    public void setProgress(Progress progress) {
        int percentage = progress.getPercentage();
        infoBarProgress.setMax(100);
        infoBarProgress.setProgress(percentage);
        // A value of zero shows a spinner instead of an empty bar; 45, for example, draws a
        // determinate bar at 45 of 100.
        boolean indeterminate = (percentage == 0);
        infoBarProgress.setIndeterminate(indeterminate);
    }

    public void setState(OpenItemScreen.OpenItemState state) {
        AndroidInfoBarState infoBarState = AndroidInfoBarStateFactory.buildState(state,
                AppInitializer.i(getContext()).getLocalization());
        setState(infoBarState);
    }

    public void setState(AndroidInfoBarState state) {
        if (StringUtil.isNullOrEmpty(state.getMessage())) {
            infoBarLayout.setVisibility(GONE);
            infoBarProgress.setVisibility(GONE);
        } else {
            infoBarLayout.setVisibility(VISIBLE);
            infoBarMessage.setText(state.getMessage());
            // The field is read directly, since the enclosing class may access the nested class's
            // private members.
            infoBarProgress.setVisibility(state.showProgress ? VISIBLE : GONE);
            infoBarProgress.setIndeterminate(true);
            // A drawable id of -1 means no icon is shown.
            if(state.getDrawableId() != -1){
                infoBarImage.setVisibility(VISIBLE);
                infoBarImage.setImageResource(state.getDrawableId());
            }else{
                infoBarImage.setVisibility(GONE);
            }

        }
    }

    /**
     * A struct to identify a particular state of InfoBarView.
     */
    public static class AndroidInfoBarState {
        /**
         * The state is mutable: each with-method changes this instance and returns it rather than
         * a new one.
         */
        private String message;
        private int drawableId;
        private boolean showProgress;

        public AndroidInfoBarState(String message, int drawableId, boolean showProgress) {
            this.message = message;
            this.drawableId = drawableId;
            this.showProgress = showProgress;
        }

        public String getMessage() {
            return message;
        }

        public AndroidInfoBarState withMessage(String message) {
            this.message = message;
            return this;
        }

        public int getDrawableId() {
            return drawableId;
        }

        public AndroidInfoBarState withDrawableId(int drawableId) {
            this.drawableId = drawableId;
            return this;
        }

        public boolean isShowProgress() {
            return showProgress;
        }

        public AndroidInfoBarState withProgress(boolean showProgress) {
            this.showProgress = showProgress;
            return this;
        }
    }
}
