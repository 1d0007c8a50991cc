package com.gallavio.android.activities;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A page of the open item screen for a video: the preview picture of the video with a play mark
 * over it. Tapping the page plays the video through the open item screen's play control.
 */
public class VideoSourceHolderFragment extends SourceHolderFragment {

    @Override
    protected View createContentView() {
        FrameLayout layout = new FrameLayout(getActivity());
        // super creates the picture view and sets imageView, so zoom queries and the neater
        // version still work for videos.
        layout.addView(super.createContentView());
        ImageView playMark = new ImageView(getActivity());
        playMark.setImageResource(android.R.drawable.ic_media_play);
        layout.addView(playMark, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Only the play mark reacts to taps, not the rest of the page.
        playMark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In any other activity, the tap does nothing.
                if (getActivity() instanceof AndroidOpenItemScreen) {
                    ((AndroidOpenItemScreen) getActivity()).onPlaySelected();
                }
            }
        });
        return layout;
    }
}
