/*
 * Exercises TaskExecutor scheduling: priority order with FIFO among equal priorities,
 * cancellation, time-based rescheduling, preemption through suspend and resume, and recovery when
 * a task callback throws. Every TestTask writes its lifecycle callbacks into one shared
 * thread-safe log. The assertions then compare positions and counts of entries in that log,
 * because the tasks run on executor threads.
 */
package com.gallavio.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallavio.client.engine.RescheduleStrategyProvider.Strategy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutorTest {

    /** Shared record of what the tasks did, in order. */
    private final List<String> log = new CopyOnWriteArrayList<String>();

    /**
     * Records each callback in the log. When gate is set, run blocks until the gate opens or stop
     * is set, and the done latch opens on completion.
     */
    private class TestTask implements ResumableTask {
        final String id;
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * While null, run returns at once.
         */
        volatile CountDownLatch gate;
        /**
         * Number of further reschedule-time queries that still answer with a retry time.
         */
        volatile int failuresLeft;
        volatile Strategy strategy = Strategy.TIME_RESCHEDULE_STRATEGY;
        volatile boolean suspendable;
        volatile boolean stop;

        TestTask(String id) {
            this.id = id;
        }

        public String getId() { return id; }
        public void onTaskScheduled() { }
        public void onTaskStarted() { log.add(id + ":started"); }
        public void onTaskRestarted() { log.add(id + ":restarted"); }
        public void onTaskRescheduled() { log.add(id + ":rescheduled"); }
        public void onTaskCompleted() { log.add(id + ":completed"); done.countDown(); }
        public Strategy getNextRescheduleStrategy() { return strategy; }
        public boolean isTaskGoingToExecute() { return true; }

        public void run() {
            log.add(id + ":run");
            try {
                // Polling every 10 ms lets suspend or cancel end the run by setting stop, without
                // needing an interrupt.
                while (gate != null && !stop && !gate.await(10, TimeUnit.MILLISECONDS)) {
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * With failuresLeft 2, the queries logging failures=0 and failures=1 get a time 20 ms
         * ahead. The one logging failures=2 gets -1, which the tests expect to end the task after
         * three runs.
         */
        public long getNextSuggestedRescheduleTime(int failureCount, Throwable e) {
            log.add(id + ":failures=" + failureCount);
            return failuresLeft-- > 0 ? System.currentTimeMillis() + 20 : -1;
        }

        /**
         * Only a suspendable task sets stop, so a non-suspendable run keeps blocking.
         */
        public boolean suspend() {
            stop = suspendable;
            return suspendable;
        }

        public void resume() {
            stop = false;
            log.add(id + ":resume");
        }

        public void cancel() {
            stop = true;
            log.add(id + ":cancel");
        }

        /**
         * A bounded wait turns a hang into a test failure instead of a stuck build.
         */
        void await() throws InterruptedException {
            assertTrue(id + " did not complete", done.await(5, TimeUnit.SECONDS));
        }
    }

    private void waitUntilRunning(TaskExecutor executor, Task task) throws InterruptedException {
        // Polls for up to about 5 seconds.
        for (int i = 0; i < 500 && !executor.isRunning(task); i++) {
            Thread.sleep(10);
        }
        assertTrue(executor.isRunning(task));
    }

    private int indexOf(String entry) {
        return log.indexOf(entry);
    }

    @Test
    public void runsByPriorityThenFifoAndDropsCancelledTasks() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        // One thread, so the gated blocker holds it and every later task queues behind it.
        executor.setMaxThreads(1);
        TestTask blocker = new TestTask("blocker");
        blocker.gate = new CountDownLatch(1);
        executor.scheduleTaskWithPriority(blocker, 50, TaskType.TYPE_GENERIC_NETWORK_OPERATION);
        waitUntilRunning(executor, blocker);

        TestTask low = new TestTask("low");
        TestTask high1 = new TestTask("high1");
        TestTask high2 = new TestTask("high2");
        TestTask dropped = new TestTask("dropped");
        // A lower value is expected to run first. high1 and high2 share priority 10 and are
        // expected in scheduling order.
        executor.scheduleTaskWithPriority(low, 30, TaskType.TYPE_DOWNLOAD);
        executor.scheduleTaskWithPriority(high1, 10, TaskType.TYPE_DELETE);
        executor.scheduleTaskWithPriority(dropped, 20, TaskType.TYPE_DELETE);
        executor.scheduleTaskWithPriority(high2, 10, TaskType.TYPE_SHARE);
        // The count includes the running blocker.
        assertEquals(5, executor.getTasks().size());

        // A fresh instance with the same id cancels the queued task. TestTask has no equals, so
        // the test expects matching by id.
        assertTrue(executor.cancelTask(new TestTask("dropped")));
        assertNull(executor.findTask(dropped));
        // Cancelling the running blocker calls cancel, which sets stop, ends its run loop and
        // frees the single thread.
        assertTrue(executor.cancelTask(blocker));

        low.await();
        assertTrue(log.contains("blocker:cancel"));
        assertTrue(indexOf("high1:run") < indexOf("high2:run"));
        assertTrue(indexOf("high2:run") < indexOf("low:run"));
        assertFalse(log.contains("dropped:run"));
        // Already removed, so a second cancel reports false.
        assertFalse(executor.cancelTask(dropped));
    }

    @Test
    public void reschedulesByTimeUntilTheTaskSucceedsAndHonoursNoReschedule() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        TestTask retried = new TestTask("retried");
        retried.failuresLeft = 2;
        TestTask once = new TestTask("once");
        once.failuresLeft = 1;
        // failuresLeft alone would ask for one retry, but this strategy is expected to stop it
        // after a single run.
        once.strategy = Strategy.NO_RESCHEDULE_STRATEGY;

        executor.scheduleTask(retried);
        executor.scheduleTask(once);
        retried.await();
        once.await();

        assertEquals(3, countOf("retried:run"));
        assertTrue(indexOf("retried:failures=0") < indexOf("retried:rescheduled"));
        assertTrue(indexOf("retried:restarted") < indexOf("retried:failures=1"));
        assertTrue(log.contains("retried:failures=2"));
        assertEquals(1, countOf("once:run"));
        assertFalse(log.contains("once:rescheduled"));
        assertTrue(executor.getTasks().isEmpty());
    }

    @Test
    public void suspendsALowerPriorityResumableTaskAndResumesItAfterwards() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        executor.setMaxThreads(1);
        TestTask background = new TestTask("background");
        background.gate = new CountDownLatch(1);
        background.suspendable = true;
        // Priority 120 against the urgent task's 10 on a single thread, so scheduling the urgent
        // task is expected to suspend this one.
        executor.scheduleTaskWithPriority(background, 120, TaskType.TYPE_REFRESH);
        waitUntilRunning(executor, background);

        TestTask urgent = new TestTask("urgent");
        executor.scheduleTaskWithPriority(urgent, 10, TaskType.TYPE_DOWNLOAD);
        urgent.await();
        // After resume clears stop, run waits on the gate again. Opening it lets the task finish.
        background.gate.countDown();
        background.await();

        assertTrue(indexOf("urgent:failures=0") < indexOf("background:resume"));
        assertTrue(indexOf("background:restarted") < indexOf("background:resume"));
        assertEquals(1, countOf("background:completed"));
        // The suspended run is expected not to trigger a reschedule-time query.
        assertEquals(1, countOf("background:failures=0"));
    }

    @Test
    public void aTaskWhoseStrategyCallbackThrowsStillCompletesAndFreesItsThread() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        executor.setMaxThreads(1);
        // The strategy callback throws, yet the task is still expected to complete.
        TestTask failing = new TestTask("failing") {
            public Strategy getNextRescheduleStrategy() {
                throw new IllegalStateException("no strategy");
            }
        };
        failing.failuresLeft = 1;
        TestTask next = new TestTask("next");
        executor.scheduleTask(failing);
        // With one thread, next completing shows that the failing task released it.
        executor.scheduleTask(next);

        failing.await();
        next.await();
        assertTrue(executor.getTasks().isEmpty());
    }

    private int countOf(String entry) {
        int n = 0;
        for (String s : log) {
            if (s.equals(entry)) {
                n++;
            }
        }
        return n;
    }
}
