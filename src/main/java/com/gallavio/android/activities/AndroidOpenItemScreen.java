/*
 * Builds its views and resolves the source and the provider from the intent. It hands the provider
 * and its query result to the source's OpenItemScreenController, registers itself and calls open.
 * The controller then drives the screen through the OpenItemScreen methods, each of which posts
 * its view change with runOnUiThread. Pager pages come from the source's Playback, and
 * onPageSelected and moveTo keep the pager and the controller's track in step. The controller
 * belongs to the source plugin and outlives the activity, so onDestroy releases it only while this
 * activity is still its screen.
 */
package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.InfoBarView;
import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.android.controller.FamilyQueryResultProvider;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * The open item screen (screen 7) of pictures, videos and files: the items of the browsed set
 * are pages of a pager, one source holder fragment per item, and swiping moves the source's
 * player to the item shown. It reads from its intent the source (SOURCE_PLUGIN_ID_PARAM) and the
 * provider of the browsed set (OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM), and is driven by the
 * source's open item screen controller: play control, info bar, details, action bar and the
 * item actions of the menu (save to device, share, add to album, delete).
 */
public class AndroidOpenItemScreen extends BasicActivity implements OpenItemScreen {

    private static final String TAG_LOG = AndroidOpenItemScreen.class.getSimpleName();

    /**
     * Consecutive ids starting at Menu.FIRST, distinct from one another and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_DOWNLOAD = Menu.FIRST;
    private static final int MENU_SHARE = Menu.FIRST + 1;
    private static final int MENU_ADD_TO_LABEL = Menu.FIRST + 2;
    private static final int MENU_DELETE = Menu.FIRST + 3;
    private static final int MENU_REMOVE_FROM_LABEL = Menu.FIRST + 4;
    private static final int MENU_POST_TO_FAMILY = Menu.FIRST + 5;
    private static final int MENU_IMPORT_TO_MY_ACCOUNT = Menu.FIRST + 6;

    protected Controller controller;
    protected Localization localization;
    protected SourcePlugin sourcePlugin;
    protected OpenItemScreenController openItemController;

    private SourceHolderViewPager pager;
    private MediaItemStatePagerAdapter adapter;
    private ImageButton playButton;
    private ImageView colorImage;
    private ProgressBar progressBar;
    private TextView detailsView;
    private InfoBarView infoBar;

    /**
     * Set by showPlayControl and invoked by onPlaySelected; null until the controller shows a play
     * control.
     */
    private OnPlayListener onPlayListener;
    /**
     * Whether the download item is visible; set through setDownloadIconVisibile, which rebuilds
     * the menu.
     */
    private boolean downloadIconVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();
        setContentView(R.layout.act_open_item);
        pager = (SourceHolderViewPager) findViewById(R.id.openitem_pager);
        playButton = (ImageButton) findViewById(R.id.openitem_play);
        colorImage = (ImageView) findViewById(R.id.openitem_color_image);
        progressBar = (ProgressBar) findViewById(R.id.openitem_progress);
        detailsView = (TextView) findViewById(R.id.openitem_details);
        infoBar = (InfoBarView) findViewById(R.id.openitem_infobar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        sourcePlugin = controller.getSourcePluginManager().getSourcePlugin(
                getIntent().getIntExtra(DisplayManager.SOURCE_PLUGIN_ID_PARAM, SourcePluginManager.NO_SOURCE_ID));
        QueryResultProvider provider = (QueryResultProvider) getIntent().getParcelableExtra(
                DisplayManager.OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM);
        // With either one missing the screen has nothing to show. Returning after finish leaves
        // openItemController null, which onResume, onDestroy and the menu check for.
        if (sourcePlugin == null || provider == null) {
            Log.error(TAG_LOG, "No source or no items to open");
            finish();
            return;
        }
        openItemController = sourcePlugin.getOpenItemScreenController();
        // Both the provider and its query result, read with this activity as context, reach the
        // controller before the screen registers and open runs.
        openItemController.setMediaQueryResult(provider);
        openItemController.setQueryResult(provider.provideQueryResult(this));

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPlaySelected();
            }
        });
        // Pages are built before setOpenItemScreen and open, so the pager exists when the
        // controller first draws.
        if (usesPages()) {
            setUpPages();
        } else {
            pager.setVisibility(View.GONE);
        }
        openItemController.setOpenItemScreen(this);
        openItemController.open();
    }

    /**
     * The items are shown as pages of the pager; screens showing one item at a time say no.
     */
    protected boolean usesPages() {
        return true;
    }

    private void setUpPages() {
        Playback playback = sourcePlugin.getItemPlayer().getPlayback();
        // One page per item of the source's Playback.
        adapter = new MediaItemStatePagerAdapter(getSupportFragmentManager(), playback);
        pager.setAdapter(adapter);
        // Starts on the playback's current track without animation; a null track leaves the pager
        // on its first page.
        Integer track = playback.getPosition().getTrack();
        if (track != null) {
            pager.setCurrentItem(track.intValue(), false);
        }
        // The listener is added after the initial setCurrentItem, so that first jump does not call
        // moveTo.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Integer current = openItemController.getCurrentPosition().getTrack();
                // moveTo runs only when the page differs from the controller's track, e.g. a swipe
                // to page 3 while the track is 2. A page change that matches the track, as one
                // made from code, is not sent back.
                if (current == null || current.intValue() != position) {
                    openItemController.moveTo(position);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (openItemController != null) {
            // Tells the controller the screen is ready on every resume.
            openItemController.screenReady();
        }
    }

    @Override
    protected void onDestroy() {
        // Another open item screen may have registered with the same per-source controller since
        // then; only the registered screen tears it down.
        if (openItemController != null && openItemController.getOpenItemScreen() == this) {
            openItemController.onDestroyScreen();
        }
        super.onDestroy();
    }

    /**
     * The user tapped the play control (or the play mark of a video page).
     */
    public void onPlaySelected() {
        if (onPlayListener != null) {
            onPlayListener.onPlay();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are always added and only their visibility varies, so the ids stay the same across
        // rebuilds.
        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, localization.getLanguage("open_item_menu_download"))
            .setVisible(downloadIconVisible);
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, localization.getLanguage("open_item_menu_share"));
        menu.add(Menu.NONE, MENU_ADD_TO_LABEL, Menu.NONE, localization.getLanguage("open_item_menu_add_to_label"));
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, localization.getLanguage("open_item_menu_delete"));
        // Offered while browsing a label (album)
        menu.add(Menu.NONE, MENU_REMOVE_FROM_LABEL, Menu.NONE,
                localization.getLanguage("open_item_menu_remove_from_label"))
            .setVisible(openItemController != null && openItemController.doesCurrentItemBelongToLabel());
        FamilyPlugin familyPlugin = controller.getSourcePluginManager().getFamilyPlugin();
        menu.add(Menu.NONE, MENU_POST_TO_FAMILY, Menu.NONE, localization.getLanguage("menu_post_to_family"))
            .setVisible(familyPlugin != null && familyPlugin.isEnabled());
        // Offered on an item of the family hub
        menu.add(Menu.NONE, MENU_IMPORT_TO_MY_ACCOUNT, Menu.NONE, localization.getLanguage("menu_import_to_my_account"))
            .setVisible(getIntent().getParcelableExtra(DisplayManager.OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM)
                    instanceof FamilyQueryResultProvider);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_DOWNLOAD:
                openItemController.downloadButtonSelected();
                return true;
            case MENU_SHARE:
                openItemController.sendToNativeApps();
                return true;
            case MENU_ADD_TO_LABEL:
                openItemController.addToLabelButtonSelected();
                return true;
            case MENU_DELETE:
                openItemController.deleteButtonSelected();
                return true;
            case MENU_REMOVE_FROM_LABEL:
                openItemController.removeFromLabelButtonSelected();
                return true;
            case MENU_POST_TO_FAMILY:
                openItemController.postToFamilyHubSelected();
                return true;
            case MENU_IMPORT_TO_MY_ACCOUNT:
                // The import call takes a list; the current item's id is its only entry.
                Vector<Long> itemsIds = new Vector<Long>();
                itemsIds.add(openItemController.getId());
                new FamilyHubActionHandler(controller).importItemsToMyAccount(itemsIds, this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //------------------------------------------------------------------ OpenItemScreen

    public void setDetails(final String title, Long size, Vector labels, Vector values,
                           String timeModified, String[] detectedFaces, boolean playIconVisibility) {
        // Pairs labels with values up to the shorter list. For example, title a.jpg with labels
        // [Size] and values [2 MB] gives "a.jpg" then a line "Size: 2 MB". A null title leaves the
        // first line empty. The text is built on the caller's thread and only set on the UI
        // thread.
        final StringBuilder text = new StringBuilder(title != null ? title : "");
        for (int i = 0; i < labels.size() && i < values.size(); i++) {
            text.append('\n').append(labels.get(i)).append(": ").append(values.get(i));
        }
        runOnUiThread(new Runnable() {
            public void run() {
                detailsView.setText(text);
                detailsView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the representation on the current page.
     */
    public void setImage(final OpenItemRepresentation resource, int operationType) {
        runOnUiThread(new Runnable() {
            public void run() {
                // adapter is null when usesPages is false, and the page fragment may not exist, so
                // the representation is then dropped.
                SourceHolderFragment page = adapter != null ? adapter.getFragment(pager.getCurrentItem()) : null;
                if (page != null) {
                    page.setResource(resource);
                }
            }
        });
    }

    /**
     * Each page takes its zoom from the arguments its source plugin gave it.
     */
    public void setImageZoomable(boolean zoomable) {
    }

    public void setOpenItemState(final OpenItemState openItemState) {
        runOnUiThread(new Runnable() {
            public void run() {
                infoBar.setState(openItemState);
            }
        });
    }

    public void setTitle(final String title) {
        runOnUiThread(new Runnable() {
            public void run() {
                AndroidOpenItemScreen.super.setTitle(title);
            }
        });
    }

    public void close() {
        runOnUiThread(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    public void setOpenItemProgress(final Progress progress) {
        runOnUiThread(new Runnable() {
            public void run() {
                infoBar.setProgress(progress);
            }
        });
    }

    public void showPlayControl(OnPlayListener onPlayListener, final int operationType) {
        // Stored before the UI post, so a tap handled afterwards reaches the newest listener.
        this.onPlayListener = onPlayListener;
        runOnUiThread(new Runnable() {
            public void run() {
                // PREPARE shows the spinner in place of the button; otherwise the button shows
                // pause for PAUSE and play for any other type.
                boolean preparing = operationType == PREPARE;
                progressBar.setVisibility(preparing ? View.VISIBLE : View.GONE);
                playButton.setImageResource(operationType == PAUSE
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                playButton.setVisibility(preparing ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * @param operationType a message telling why the item cannot be played, or null
     */
    public void hidePlayControl(final String operationType) {
        runOnUiThread(new Runnable() {
            public void run() {
                playButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // A null message leaves the details view as it was.
                if (operationType != null) {
                    detailsView.setText(operationType);
                    detailsView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void showActionBar(final OpenItemScreenController.ActionBarListener actionBarListener) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Null when the theme has no action bar; the listener is told even then.
                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }
                if (actionBarListener != null) {
                    actionBarListener.onActionBarVisibilityChanged(true);
                }
            }
        });
    }

    public void hideActionBar(final OpenItemScreenController.ActionBarListener actionBarListener) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
                if (actionBarListener != null) {
                    actionBarListener.onActionBarVisibilityChanged(false);
                }
            }
        });
    }

    public void setProgressBarVisible(final boolean shouldShow) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * An item of the browsed set was deleted: the items are read again (the playback still lists
     * the deleted one) and the pages rebuilt on the item that took its place; the screen closes
     * when no item is left.
     */
    public void onFileDeleted() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The provider is read again from the intent and queried afresh.
                QueryResultProvider provider = (QueryResultProvider) getIntent().getParcelableExtra(
                        DisplayManager.OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM);
                openItemController.setQueryResult(provider.provideQueryResult(AndroidOpenItemScreen.this));
                Playback playback = sourcePlugin.getItemPlayer().getPlayback();
                // A missing or empty playback means no item is left.
                if (playback == null || playback.size() == 0) {
                    finish();
                } else if (adapter != null) {
                    // Clamped to the new last index: on page 4 of 5 items, a delete that leaves 4
                    // gives min(4, 3) = 3, the new last item.
                    int page = Math.min(pager.getCurrentItem(), playback.size() - 1);
                    // A new adapter rebuilds the pages to match the playback just read; moveTo
                    // then puts the controller on the same page.
                    adapter = new MediaItemStatePagerAdapter(getSupportFragmentManager(), playback);
                    pager.setAdapter(adapter);
                    pager.setCurrentItem(page, false);
                    openItemController.moveTo(page);
                }
            }
        });
    }

    public void setDownloadIconVisibile(boolean visible) {
        downloadIconVisible = visible;
        runOnUiThread(new Runnable() {
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    public void setColorAsImage(final int color) {
        runOnUiThread(new Runnable() {
            public void run() {
                colorImage.setBackgroundColor(color);
                colorImage.setImageResource(R.drawable.common_imgmusic_thumb_notext);
                colorImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Counts the faces in the picture at the path (a plain path or a file:// address), off the UI
     * thread, and tells the controller.
     */
    public void launchFaceDetectionTask(final String path, final Long dbldID) {
        new Thread() {
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Android's FaceDetector accepts only RGB_565 bitmaps.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // The preview path is a file:// address, which decodeFile does not open
                Bitmap bitmap = BitmapFactory.decodeFile(path.startsWith("file://")
                        ? path.substring("file://".length()) : path, options);
                // An unreadable file ends the task without telling the controller.
                if (bitmap == null) {
                    return;
                }
                // The detector needs an even width
                if (bitmap.getWidth() % 2 != 0) {
                    // A 641-pixel-wide picture, for example, is cut to 640 by dropping its
                    // rightmost column.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight());
                }
                // At most faces.length faces, here 10, are found and counted.
                FaceDetector.Face[] faces = new FaceDetector.Face[10];
                int count = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), faces.length)
                        .findFaces(bitmap, faces);
                if (openItemController != null) {
                    // Called on this background thread with the id passed in, and skipped when no
                    // controller was set.
                    openItemController.onFacesDetected(dbldID, count);
                }
            }
        }.start();
    }

    public void showFaceDetectedTooltip() {
        controller.getDisplayManager().showMessage(this,
                localization.getLanguage("open_item_faces_detected_tooltip"));
    }

    /**
     * The tooltip is a message that goes away by itself.
     */
    public void hideFaceDetectionTooltip() {
    }

    /**
     * Sends the item to the cast device, when one is connected.
     */
    public void castItem(SourcePlugin sourcePlugin, Tuple item) {
        Cast cast = CastControllerFactory.getFactory().getCastByFactory(this);
        // Nothing is sent when there is no cast controller or it is not casting.
        if (cast != null && cast.isCasting()) {
            cast.castItem(sourcePlugin, item);
        }
    }

    //------------------------------------------------------------------ Screen, Widget

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.OPEN_ITEM_SCREEN_ID;
    }

    public Object getContainerUiScreen() {
        return this;
    }

    /**
     * Destroying the widget closes the activity.
     */
    public void destroy() {
        finish();
    }

    public void pause() {
    }

    public void resume() {
    }
}
