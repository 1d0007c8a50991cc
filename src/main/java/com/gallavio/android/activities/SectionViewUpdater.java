package com.gallavio.android.activities;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.gallavio.android.activities.adapter.SectionedAdapter;

import java.lang.reflect.Field;

/**
 * This class is responsable of the logic under the section view: when is visible, when update the view and
 * the logic to undestand if a specific scroll or scroll state change leads to an update in the section view.
 */
public class SectionViewUpdater implements View.OnTouchListener, AbsListView.OnScrollListener {

    private static final String TAG_LOG = SectionViewUpdater.class.getSimpleName();

    private boolean isScrolling = false;
    private int previousViewType = -1;
    private SectionedAdapter.Section currentSection;
    private final TextView sectionView;
    private final SectionedAdapter adapter;
    private int fastScrollState = -1;
    private boolean hiddenFromOntouch;

    private Object mFastScroller;
    private int STATE_DRAGGING;
    private Field stateField = null;
    private AbsListView list;

    private int lastScrollState = SCROLL_STATE_IDLE;

    /**
     * Create a new updater to show a section view on a list
     * @param sectionView the view to be updated
     * @param adapter the adapter used by the list
     */
    public SectionViewUpdater(TextView sectionView, SectionedAdapter adapter) {
        this.sectionView = sectionView;
        this.adapter = adapter;
    }

    /**
     * Use reflection to access to FastScrolle Fields (STATE_DRAGGING, mState and mFastScroller)
     * @param list the list whose fast scroller is read
     */
    protected void setupForReflection(AbsListView list) {

        // The fast scroller field is named differently from API 21 on, so the name is picked by
        // platform level.
        String fastScrollFieldName = "mFastScroller";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fastScrollFieldName = "mFastScroll";
        }

        try {
            Field fastScroller = AbsListView.class.getDeclaredField(fastScrollFieldName);
            fastScroller.setAccessible(true);
            mFastScroller = fastScroller.get(list);

            // STATE_DRAGGING is read from the scroller object so that comparisons use that
            // platform's own value.
            Field STATE_DRAGGING_FIELD = mFastScroller.getClass().getDeclaredField("STATE_DRAGGING");
            STATE_DRAGGING_FIELD.setAccessible(true);
            STATE_DRAGGING = STATE_DRAGGING_FIELD.getInt(mFastScroller);

            stateField = mFastScroller.getClass().getDeclaredField("mState");
            stateField.setAccessible(true);
            fastScrollState = stateField.getInt(mFastScroller);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // The list field is compared here but never assigned, so reflection setup runs again on
        // every callback.
        if (list != view) {
            setupForReflection(view);
        }

        lastScrollState = scrollState;

        int firstItem = view.getFirstVisiblePosition();
        // The scrolling flag from before this event is kept so the view is only refreshed when the
        // flag actually flips.
        boolean inTransition = isScrolling;

        // update fast scroll state
        updateFastScrollState();

        // check the change of scroll state
        switch (scrollState) {
            case SCROLL_STATE_FLING:
            case SCROLL_STATE_TOUCH_SCROLL:
                isScrolling = true;
                break;
            case SCROLL_STATE_IDLE:
                isScrolling = false;
                break;
        }

        // A touch release that already hid the view wins once over fast-scroll dragging, then the
        // flag is cleared.
        if (hiddenFromOntouch) {
            // the view was hidden on touch release, keep it hidden
            hiddenFromOntouch = false;
        } else if (fastScrollState == STATE_DRAGGING) {
            isScrolling = true;
        }

        if (inTransition != isScrolling) {
            updateView(firstItem);
        }

        // on old platforms hide the section view when a fling reaches the top or bottom of the list
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && isScrolling && scrollState == SCROLL_STATE_FLING &&
                (firstItem == 0 || view.getFirstVisiblePosition() == view.getCount() - countVisibleItems(view))) {

            isScrolling = false;
            updateView(firstItem);
        }
    }

    private int countVisibleItems(AbsListView view) {
        // note: count is 1 to n, while getFirst... and getLast... are 0 to n-1
        return (view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (list != view) {
            setupForReflection(view);
        }

        boolean changeInTransition = false;

        // update fast scroll state
        updateFastScrollState();

        // update the item view type
        if (adapter.getItemViewType(firstVisibleItem) != previousViewType) {
            changeInTransition = true;
            previousViewType = adapter.getItemViewType(firstVisibleItem);
        } else if (isScrolling) {
            changeInTransition = true;
        }

        if (changeInTransition) {
            updateView(firstVisibleItem);
        }
    }


    private void updateView(int firstVisibleItem) {
        setSectionViewVisible(isScrolling);

        // Text is rewritten only when the section differs, avoiding redundant setText calls while
        // scrolling within one section.
        if (isScrolling) {
            SectionedAdapter.Section section = adapter.getItemSection(firstVisibleItem);
            if (isNewSection(section)) {
                currentSection = section;
                if (sectionView != null && currentSection != null) {
                    sectionView.setText(currentSection.toString().toUpperCase());
                }
            }
        }
    }

    private void setSectionViewVisible(boolean active) {
        sectionView.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * A null section never replaces an existing one, so the last label stays shown; with no
     * current section anything counts as new.
     */
    private boolean isNewSection(SectionedAdapter.Section section) {
        boolean res = false;
        if (currentSection != null) {
            if (section == null) {
                res = false;
            } else {
                res = !section.equals(currentSection);
            }
        } else {
            res = true;
        }
        return res;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 2 is the fling scroll state, so a release during a fling leaves the view to
        // onScrollStateChanged.
        if (((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) && lastScrollState != SCROLL_STATE_FLING) {
            // turn off scrolling and hide the view; the event is not consumed
            isScrolling = false;
            setSectionViewVisible(false);
            hiddenFromOntouch = true;
        }
        // Returning false lets the list still handle the touch itself.
        return false;
    }

    protected void updateFastScrollState() {
        try {
            // stateField is null until reflection succeeds, so this reads nothing before setup.
            if (stateField != null) {
                fastScrollState = stateField.getInt(mFastScroller);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
