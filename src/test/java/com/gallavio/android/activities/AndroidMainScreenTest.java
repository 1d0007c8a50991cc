/*
 * Opens home for a logged-in user and checks, in a single run, the all-sources bars against the
 * customized source order, the calendar's refresh as reported on the bus, the no-connection bar
 * and the help page. The refresh checks rely on jobs.runServices to run the services the app
 * queued. waitForTheRefreshToEnd is called before and after the calendar's refresh, so the
 * collected messages come only from that refresh. Connectivity is switched off through the
 * ConnectivityManager shadow plus a broadcast, and restored before help is opened.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.controller.AndroidSourceThumbnailsViewController;
import com.gallavio.android.source.pim.calendar.CalendarView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Home, opened by the launcher of a logged-in user: a bar per source, the calendar's view from the
 * drawer and its refresh, the no-connection bar, and the help page from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMainScreenTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void homeShowsABarPerSourceItsDrawerOpensTheCalendarAndHelpAndOfflineItShowsTheBar() throws Exception {
        AndroidMainScreen home = jobs.openHome();

        // The all-sources tab shows one titled bar per source that has one, in the order set
        Controller controller = jobs.controller;
        List<String> expected = new ArrayList<String>();
        // Sources missing from the plugin manager or without a bar are skipped; for an order [a,
        // b, c] where b has no bar, the expected titles are [title of a, title of c].
        for (int id : controller.getCustomization().getSourcesOrder()) {
            SourcePlugin source = controller.getSourcePluginManager().getSourcePlugin(id);
            if (source != null && source.hasSourceBarView()) {
                expected.add(new AndroidSourceThumbnailsViewController(source, controller).getTitle());
            }
        }
        // With a single bar any order would pass, so more than one is required for the order check
        // to mean something.
        assertTrue(expected.size() > 1);

        Fragment allSources = home.getSupportFragmentManager()
                .findFragmentByTag(AllSourcesSummaryFragment.class.getCanonicalName());
        assertNotNull(allSources);
        List<String> shown = new ArrayList<String>();
        collectBarTitles(allSources.getView(), shown);
        assertEquals(expected, shown);
        // Identity check: the main screen controller's current tab is that very fragment, not an
        // equal copy.
        assertTrue(controller.getMainScreenController().getCurrentTab() == allSources);

        // The calendar's view, and its refresh syncs the calendar
        HomeJobs.tapDrawer(home, 2);
        assertTrue(home.getCurrentRefreshableView() instanceof CalendarView);
        // What the start ran ends first
        jobs.runServices();
        // Waiting here keeps the start's own refresh from reporting into the list collected below.
        waitForTheRefreshToEnd();
        final List<String> synced = new ArrayList<String>();
        BusService.registerMessageHandler(RefreshMessage.class, new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                RefreshMessage refresh = (RefreshMessage) message;
                // Only final per-source results are kept, as "id:code" strings, so progress
                // messages don't affect the comparison.
                if (refresh.getCode() == RefreshMessage.SOURCE_SUCCESS
                        || refresh.getCode() == RefreshMessage.SOURCE_FAILURE) {
                    synced.add(refresh.getRefreshablePlugin().getId() + ":" + refresh.getCode());
                }
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        });
        Shadows.shadowOf(home).clickMenuItem(R.id.menuid_mainscreen_refresh);
        // The menu refresh must have queued at least one service to run.
        assertTrue(jobs.runServices() > 0);
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !synced.isEmpty();
            }
        });
        // Exactly one result, a success for the calendar (id 2); a refresh of any other source or
        // a failure would change the list.
        assertEquals(Arrays.asList("2:" + RefreshMessage.SOURCE_SUCCESS), synced);
        waitForTheRefreshToEnd();

        // Offline, the no-connection bar shows on home
        ConnectivityManager cm = (ConnectivityManager) jobs.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the broadcast makes the app see the device go offline; idle lets
        // the receiver run before the bar is looked up.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        jobs.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HomeJobs.idle();
        // The bar is found by its "crouton" tag anywhere under the content view.
        View bar = home.findViewById(android.R.id.content).findViewWithTag("crouton");
        assertNotNull(bar);
        assertEquals(controller.getLocalization().getLanguage("roaming_bar_no_connection"),
                ((TextView) bar).getText().toString());

        // Back online, the drawer's help opens the help page in the web view
        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        HomeJobs.tapDrawer(home, R.id.menuid_mainscreen_help);
        // Help starts a new activity, so AppStart.next takes the one just started; its web view
        // must have loaded the customization's help URL.
        AndroidWebViewScreen help = AppStart.next(AndroidWebViewScreen.class);
        assertEquals(controller.getCustomization().getHelpFromUrl(),
                Shadows.shadowOf((WebView) help.findViewById(R.id.webview_page)).getLastLoadedUrl());
    }

    private void waitForTheRefreshToEnd() throws Exception {
        // Polls until the refresh trigger reports that no refresh is in progress.
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !jobs.controller.getRefreshTrigger().isRefreshInProgress();
            }
        });
    }

    private static void collectBarTitles(View view, List<String> titles) {
        // A depth-first walk: a matching view's title is added before its children are visited, so
        // titles come out in layout order; views that aren't groups end the recursion.
        if (view.getId() == R.id.bucketseparator_lbltitle) {
            titles.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectBarTitles(group.getChildAt(i), titles);
            }
        }
    }
}
