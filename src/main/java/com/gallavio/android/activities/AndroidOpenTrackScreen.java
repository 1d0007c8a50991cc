package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuItem;

/**
 * The open item screen (screen 7) of music tracks: one track at a time, shown as a coloured
 * music icon with its details, the play/pause control and previous/next actions. Playing is done
 * by the background music player service the source's player (LinkToBackgroundMediaPlayer) binds
 * to, so the music goes on when the screen is left.
 */
public class AndroidOpenTrackScreen extends AndroidOpenItemScreen {

    /**
     * These ids are kept clear of the parent's Menu.FIRST to Menu.FIRST + 6, so the parent's
     * switch never takes them.
     */
    private static final int MENU_PREVIOUS = Menu.FIRST + 10;
    private static final int MENU_NEXT = Menu.FIRST + 11;

    @Override
    protected boolean usesPages() {
        // There is no pager, so setImage has no page to draw on.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_PREVIOUS, Menu.NONE, localization.getLanguage("open_track_previous"))
            .setIcon(android.R.drawable.ic_media_previous)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_NEXT, Menu.NONE, localization.getLanguage("open_track_next"))
            .setIcon(android.R.drawable.ic_media_next)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Previous and next come first; the parent then adds its item actions.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_PREVIOUS) {
            // Handled here before the parent's menu handling, which would fall to its default
            // branch.
            openItemController.previous();
            return true;
        } else if (item.getItemId() == MENU_NEXT) {
            openItemController.next();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
