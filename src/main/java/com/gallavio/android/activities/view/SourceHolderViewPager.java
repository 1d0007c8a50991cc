package com.gallavio.android.activities.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.gallavio.android.activities.MediaItemStatePagerAdapter;
import com.gallavio.android.activities.SourceHolderFragment;

/**
 * The idea here is to control the touch/scroll events based on the zoom state of the current picture.
 */
public class SourceHolderViewPager extends ViewPager implements ViewPager.OnPageChangeListener {

    private static final String TAG_LOG = SourceHolderViewPager.class.getSimpleName();

    private OnPageChangeListener mOnPageChangeListener;
    private int state;
    private float offset = 0;
    private long lastUpEvent = 0;


    public SourceHolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each page is separated by a 50-pixel margin.
        this.setPageMargin(50);
        // we set here the listener to keep control of the page transitions
        mOnPageChangeListener = this;
        // The pager listens to its own page changes so that it can record the scroll offset and
        // state.
        this.setOnPageChangeListener(mOnPageChangeListener);
    }

    private boolean isCurrentImageZoomed() {
        boolean ret = false;
        SourceHolderFragment sourceHolderFragment = getCurrentSourceHolderFragment();
        if (sourceHolderFragment != null) {
            ret = sourceHolderFragment.isImageZoomed();
        }
        return ret;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // if current image is zoomed, then doesn't scroll
        boolean ret = true;
        // A zoomed image keeps horizontal drags for panning, so the pager does not switch pages
        // while the image is zoomed.
        if (!isCurrentImageZoomed()) {
            ret = super.canScroll(v, checkV, dx, x, y);
        }
        return ret;
    }

    @Override
    protected  void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The page margin is taken off both the new and old widths, so pages are laid out narrower
        // than the view by the margin.
        super.onSizeChanged(w - this.getPageMargin(), h, oldw - this.getPageMargin(), oldh);
    }

    // may return null when there is no adapter or no fragment for the current item
    private SourceHolderFragment getCurrentSourceHolderFragment() {
        // This assumes the adapter is a MediaItemStatePagerAdapter, and the cast fails for any
        // other adapter type.
        MediaItemStatePagerAdapter pagerAdapter = (MediaItemStatePagerAdapter)this.getAdapter();
        return pagerAdapter != null ? pagerAdapter.getFragment(this.getCurrentItem()) : null;
    }

    public OnPageChangeListener getOnPageScrollListener() {
        return mOnPageChangeListener;
    }

    /**
     * Both ViewPager's own scroll hook and the listener callback: the pager's hook dispatches to
     * this listener, so the call coming back from that dispatch must not go up again.
     */
    private boolean dispatchingScroll = false;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!dispatchingScroll) {
            dispatchingScroll = true;
            try {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            } finally {
                dispatchingScroll = false;
            }
        }
        offset = positionOffset;
    }

    @Override
    public void onPageSelected(int pos) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        this.state = state;
    }

}
