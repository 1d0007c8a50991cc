/*
 * Tests RefreshTrigger with bus messages alone, stubbing syncFolders and recording scheduleSync
 * instead of syncing over the network. The recorder collects every RefreshMessage on the bus,
 * including the trigger's own, and the tests compare their codes in order. Plugins are proxies
 * that answer getId, getSyncSource, equals and hashCode. Because reports and scheduling may land
 * on other threads, the shared lists are synchronized and waitScheduled polls.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the trigger with the bus messages the source monitors send; the sync of a plugin is
 * recorded instead of being run on the network.
 */
public class RefreshTriggerTest {

    /**
     * Both lists are synchronized because messages and scheduling may arrive on threads other than
     * the test's.
     */
    private final List<RefreshMessage> sent = Collections.synchronizedList(new ArrayList<RefreshMessage>());
    private final List<RefreshablePlugin> scheduled = Collections.synchronizedList(new ArrayList<RefreshablePlugin>());
    private final BusMessageHandler recorder = new BusMessageHandler() {
        public void receiveMessage(BusMessage message) {
            sent.add((RefreshMessage) message);
        }

        public boolean runOnSeparateThread() {
            return false;
        }
    };
    private RefreshTrigger trigger;

    @Before
    public void setUp() {
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, recorder);
        // The trigger is given null as it stands, with syncFolders made a no-op and scheduleSync
        // only recording the plugin.
        trigger = new RefreshTrigger(null) {
            protected void syncFolders() {
            }

            protected void scheduleSync(RefreshablePlugin plugin, String type, boolean reset, int direction) {
                scheduled.add(plugin);
            }
        };
    }

    @After
    public void tearDown() {
        Bus.getInstance().unregisterMessageHandler(RefreshMessage.class, recorder);
        // The trigger is a bus handler too, so it is removed along with the recorder to keep it
        // from later tests' messages.
        Bus.getInstance().unregisterMessageHandler(RefreshMessage.class, trigger);
    }

    /**
     * equals and hashCode are answered by identity and id, because returning null for their
     * primitive results would throw, and assertEquals on plugins calls equals.
     */
    private static RefreshablePlugin plugin(final int id) {
        final SyncSource source = (SyncSource) Proxy.newProxyInstance(SyncSource.class.getClassLoader(),
                new Class[]{SyncSource.class}, (p, m, a) -> null);
        return (RefreshablePlugin) Proxy.newProxyInstance(RefreshablePlugin.class.getClassLoader(),
                new Class[]{RefreshablePlugin.class}, (p, m, a) -> {
                    if (m.getName().equals("getSyncSource")) return source;
                    if (m.getName().equals("getId")) return id;
                    if (m.getName().equals("equals")) return p == a[0];
                    if (m.getName().equals("hashCode")) return id;
                    return null;
                });
    }

    /**
     * Polls up to 200 times at 10 ms, about two seconds, and then demands the exact count, so
     * extra scheduling fails as well.
     */
    private void waitScheduled(int count) throws InterruptedException {
        for (int i = 0; i < 200 && scheduled.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, scheduled.size());
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<Integer>();
        // Iterating a synchronized list needs its own lock, or a message added meanwhile could
        // break the loop.
        synchronized (sent) {
            for (RefreshMessage m : sent) {
                codes.add(m.getCode());
            }
        }
        return codes;
    }

    /**
     * Sends a report as a source monitor would, for the given plugin and result code; forceRetry
     * asks for a failed source to be retried.
     */
    private static void report(RefreshablePlugin p, int code, boolean forceRetry) {
        Bus.getInstance().sendMessage(new RefreshMessage("manual", p, code).setForceRetry(forceRetry));
    }

    @Test
    public void refreshEndsWhenAllSourcesReportAndForcedFailuresAreRetried() throws Exception {
        RefreshablePlugin p1 = plugin(16), p2 = plugin(128);
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(p1);
        plugins.add(p2);

        trigger.start("manual", plugins);
        assertTrue(trigger.isRefreshInProgress());
        waitScheduled(2);

        // One of two sources reporting is not enough to end the refresh.
        report(p1, RefreshMessage.SOURCE_SUCCESS, false);
        assertTrue(trigger.isRefreshInProgress());
        report(p2, RefreshMessage.SOURCE_FAILURE, true);
        // the failed source is refreshed again, in a new refresh announced by the END
        waitScheduled(3);
        // Only the failed plugin is scheduled again, as the third entry.
        assertEquals(p2, scheduled.get(2));
        RefreshMessage end = sent.get(codes().indexOf(RefreshMessage.END));
        assertTrue(end.getWillBeRetried());

        // The retried source succeeding ends the refresh, and the last message says no further
        // retry follows.
        report(p2, RefreshMessage.SOURCE_SUCCESS, false);
        assertFalse(trigger.isRefreshInProgress());
        // The codes are the full record of both refreshes, the first one and its retry.
        assertEquals(java.util.Arrays.asList(3, 1, 2, 4, 3, 1, 4), codes());
        assertFalse(sent.get(sent.size() - 1).getWillBeRetried());
    }

    @Test
    public void cancelSendsUserCancelAndStopsRetries() throws Exception {
        RefreshablePlugin p1 = plugin(16);
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(p1);

        trigger.start("manual", plugins);
        waitScheduled(1);
        // A start while cancelling is ignored, so only one scheduling is recorded.
        trigger.cancelSync();
        assertTrue(trigger.isRefreshCancelling());
        // a new start while the cancelled refresh winds down is ignored
        trigger.start("manual", plugins);

        report(p1, RefreshMessage.SOURCE_FAILURE, true);
        // The wait gives the forced failure time to be handled; it must end the refresh without a
        // retry, since it was cancelled.
        Thread.sleep(50);
        assertFalse(trigger.isRefreshInProgress());
        assertEquals(1, scheduled.size());
        assertEquals(java.util.Arrays.asList(3, 5, 2, 4), codes());
        assertFalse(sent.get(sent.size() - 1).getWillBeRetried());
    }
}
