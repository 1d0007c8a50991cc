/*
 * Checks that a plugin's refresh outcome on the bus reflects only that refresh's tasks, not a
 * failure from an earlier refresh. The test signs a user in on a local stub server and subscribes
 * to refresh messages for one plugin. It then drives two child-task lifecycles, a failed one
 * followed by a successful one, and expects one end code per refresh in that order.
 */
package com.gallavio.client.engine;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.SapiServer;

/**
 * A source's refresh monitor ends each refresh with the outcome of that refresh's own tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceRefreshMonitorTest {

    @Rule
    public final TemporaryFolder serverData = new TemporaryFolder();

    @Test
    public void aRefreshAfterAFailedOneSucceeds() throws Exception {
        // The server is given the rule's temporary folder, which JUnit deletes after the test.
        SapiServer server = SapiServer.start(0, serverData.getRoot());
        try {
            server.addUser("anna", "secret1");
            Application app = UploadTestSupport.signIn(server, "anna", "secret1");
            final SourcePlugin pictures = AppInitializer.i(app).getController().getSourcePluginManager()
                    .getSourcePlugin(16);
            // Only end codes for this plugin are recorded, so other codes or other plugins'
            // messages on the shared bus can't change the assertion.
            final List<Integer> ends = new ArrayList<Integer>();
            Bus.getInstance().registerMessageHandler(RefreshMessage.class, new BusMessageHandler() {
                public void receiveMessage(BusMessage message) {
                    RefreshMessage refresh = (RefreshMessage) message;
                    if (refresh.getRefreshablePlugin() == pictures && (refresh.getCode() == RefreshMessage.SOURCE_SUCCESS
                            || refresh.getCode() == RefreshMessage.SOURCE_FAILURE)) {
                        ends.add(refresh.getCode());
                    }
                }

                // Returning false keeps delivery off a separate thread, so ends is read right
                // after the refreshes without waiting.
                public boolean runOnSeparateThread() {
                    return false;
                }
            });

            refresh(pictures, true);
            refresh(pictures, false);
            // A second SOURCE_FAILURE here would mean the first task's failure carried into the
            // later refresh.
            assertEquals(Arrays.asList(RefreshMessage.SOURCE_FAILURE, RefreshMessage.SOURCE_SUCCESS), ends);
        } finally {
            // Stopping in finally shuts the server down even when sign-in or the assertion throws.
            server.stop();
        }
    }

    /** A refresh of one task of the source's sync, whose life the executor reports on the bus. */
    private static void refresh(final SourcePlugin source, final boolean failed) {
        // Only isFailed differs between calls, and run does nothing.
        RefreshChildTask task = new RefreshChildTask() {
            public String getId() {
                return "refresh of " + source.getTag();
            }

            public void run() {
            }

            public void updateSourceReport(GallavioSourceReport report) {
            }

            public SyncSource getSyncSource() {
                return source.getSyncSource();
            }

            public boolean isFailed() {
                return failed;
            }

            public boolean isFailedForceRetry() {
                return false;
            }

            public void cancel() {
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean getBelongToSync() {
                return true;
            }
        };
        // Calling scheduled, started and completed directly on the test thread makes each call one
        // whole refresh, with no executor involved.
        task.onTaskScheduled();
        task.onTaskStarted();
        task.onTaskCompleted();
    }
}
