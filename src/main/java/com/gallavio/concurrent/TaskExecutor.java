/*
 * Schedules Tasks and tracks each one as an Entry that moves between three lists, all guarded by
 * the instance lock. The queue is kept in running order, running holds the active tasks, and
 * waiting holds rescheduled ones. Every change that frees a slot or adds a task ends with
 * dispatch. Dispatch starts whatever TaskType allows and may ask one running ResumableTask to
 * suspend. Each started task gets a new thread. One shared daemon Timer moves waiting entries back
 * to the queue, either at their time or after a bandwidth poll.
 */
package com.gallavio.concurrent;

import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs Tasks on threads of their own, by priority: a lower number runs first,
 * tasks of equal priority in the order they were scheduled. TaskType limits
 * how many tasks run at once, in total (setMaxThreads) and per type.
 * <p>
 * Life cycle of a task: onTaskScheduled, then onTaskStarted (onTaskRestarted
 * when it runs again), run(), then getNextSuggestedRescheduleTime(failures,
 * throwable or null) is always asked. A time above 0 reschedules the task
 * according to getNextRescheduleStrategy(): TIME runs it again at that
 * (absolute) time, BANDWIDTH runs it again once isTaskGoingToExecute() says
 * so, NO_RESCHEDULE drops it; onTaskRescheduled is called. Otherwise the task
 * is done and onTaskCompleted is called.
 * <p>
 * When a task cannot start because the threads are taken, a running
 * ResumableTask of lower priority is asked to suspend; if it accepts, it goes
 * back to the queue and is later started again with resume().
 */
public class TaskExecutor {

    private static final String TAG_LOG = TaskExecutor.class.getSimpleName();

    /**
     * Priority of the tasks scheduled with scheduleTask.
     */
    public static final int DEFAULT_PRIORITY = 0;

    /**
     * Type of the tasks scheduled with scheduleTask.
     */
    public static final int DEFAULT_TYPE = TaskType.TYPE_GENERIC_NETWORK_OPERATION;

    /**
     * How often the tasks waiting for bandwidth are asked if they can run.
     */
    protected static final long BANDWIDTH_CHECK_PERIOD = 30 * 1000L;

    /**
     * A scheduled task with its scheduling state.
     */
    protected static class Entry {
        public final Task task;
        public final int priority;
        public final int type;
        /**
         * Taken from nextSeq when the task is scheduled and kept for life. A resumed or
         * rescheduled task therefore goes back ahead of tasks of equal priority that were
         * scheduled after it.
         */
        final long seq;
        /**
         * Incremented on each reschedule. It is passed to getNextSuggestedRescheduleTime, and a
         * value above 0 makes the next start call onTaskRestarted.
         */
        int failures = 0;
        /**
         * Set while a suspend() request is pending, and cleared when the task is requeued,
         * refuses, or is rescheduled. When run returns while it is set, execute treats the task as
         * suspended.
         */
        boolean suspendRequested = false;
        boolean suspended = false;
        boolean cancelled = false;
        boolean waitingBandwidth = false;

        Entry(Task task, int priority, int type, long seq) {
            this.task = task;
            this.priority = priority;
            this.type = type;
            this.seq = seq;
        }

        /**
         * @return the number of times the task was rescheduled so far
         */
        public int getFailures() {
            return failures;
        }

        boolean matches(Task other) {
            // The same object always matches. Otherwise the ids must be equal and not null, so a
            // task with a null id matches only itself.
            if (task == other) {
                return true;
            }
            String id = task.getId();
            return id != null && id.equals(other.getId());
        }

        boolean runsBefore(Entry other) {
            // Example: priority 1 with seq 5 runs before priority 2 with seq 0, and priority 1
            // with seq 3 runs before priority 1 with seq 5.
            return priority < other.priority || (priority == other.priority && seq < other.seq);
        }
    }

    /** Tasks ready to run, in running order. */
    protected final List<Entry> queue = new ArrayList<Entry>();
    /** Tasks running now. */
    protected final List<Entry> running = new ArrayList<Entry>();
    /** Rescheduled tasks waiting for their time or for bandwidth. */
    protected final List<Entry> waiting = new ArrayList<Entry>();

    /**
     * Counts running threads per type. Each permission granted in dispatch is paired with
     * removeTaskFromCount when the entry leaves running.
     */
    private final TaskType taskType = new TaskType();
    private long nextSeq = 0;
    private Timer timer = null;
    /**
     * Keeps at most one bandwidth poll pending on the timer.
     */
    private boolean bandwidthCheckScheduled = false;

    public TaskExecutor() {
    }

    /**
     * Sets how many tasks may run at once (tasks of type
     * TYPE_LOCAL_OPERATION are counted apart).
     */
    public synchronized void setMaxThreads(int maxThreads) {
        // Dispatching at once lets a raised limit start queued tasks without waiting for another
        // event.
        taskType.setMaxThreadCount(maxThreads);
        dispatch();
    }

    public void scheduleTask(Task task) {
        scheduleTaskWithPriority(task, DEFAULT_PRIORITY, DEFAULT_TYPE);
    }

    /**
     * @param priority lower numbers run first (see TasksPriorities)
     * @param type one of the TaskType constants
     */
    public void scheduleTaskWithPriority(Task task, int priority, int type) {
        // Types outside the range between these two constants are rejected before any callback is
        // made.
        if (type < TaskType.TYPE_LOCAL_OPERATION || type > TaskType.TYPE_GENERIC_NETWORK_OPERATION) {
            throw new IllegalArgumentException("Unknown task type " + type);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Scheduling task " + task.getId() + " priority " + priority + " type " + type);
        }
        // Called outside the lock and before the entry is queued, so it always runs before the
        // task can start. A task whose id is already scheduled is not rejected; it gets a second
        // entry.
        task.onTaskScheduled();
        synchronized (this) {
            enqueue(new Entry(task, priority, type, nextSeq++));
            dispatch();
        }
    }

    /**
     * @return the scheduled, running or rescheduled task with the same id as
     * the given one, or null
     */
    public synchronized Task findTask(Task task) {
        // findEntry searches running, then queue, then waiting, so with duplicate ids the running
        // entry is found first.
        Entry entry = findEntry(task);
        return entry == null ? null : entry.task;
    }

    /**
     * @return true if the task (or one with the same id) is running now
     */
    public synchronized boolean isRunning(Task task) {
        for (Entry entry : running) {
            if (entry.matches(task)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the running tasks, then the queued ones in running order, then
     * the ones waiting to be run again
     */
    public synchronized Vector<Task> getTasks() {
        Vector<Task> tasks = new Vector<Task>();
        for (Entry entry : running) {
            tasks.addElement(entry.task);
        }
        for (Entry entry : queue) {
            tasks.addElement(entry.task);
        }
        for (Entry entry : waiting) {
            tasks.addElement(entry.task);
        }
        return tasks;
    }

    /**
     * Cancels the task with the same id as the given one: a queued or
     * rescheduled task is dropped without being run (and without callbacks), a
     * running one is not rescheduled and, if it is a ResumableTask, is asked
     * to cancel().
     *
     * @return false if no such task is scheduled
     */
    public boolean cancelTask(Task task) {
        // The entry is flagged before it is removed. An entry that is in neither the queue nor
        // waiting must be running, because findEntry searches only those three lists.
        Entry runningEntry = null;
        synchronized (this) {
            Entry entry = findEntry(task);
            if (entry == null) {
                return false;
            }
            entry.cancelled = true;
            // A waiting entry removed here is ignored later when its timer or bandwidth poll
            // fires, because those only act on entries still in waiting.
            if (!queue.remove(entry) && !waiting.remove(entry)) {
                runningEntry = entry;
            }
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Cancelled task " + task.getId());
        }
        // cancel() is called outside the lock. A running task that is not resumable runs to its
        // end; the cancelled flag then stops it from being rescheduled, and onTaskCompleted is
        // called.
        if (runningEntry != null && runningEntry.task instanceof ResumableTask) {
            ((ResumableTask) runningEntry.task).cancel();
        }
        return true;
    }

    private Entry findEntry(Task task) {
        for (Entry entry : running) {
            if (entry.matches(task)) {
                return entry;
            }
        }
        for (Entry entry : queue) {
            if (entry.matches(task)) {
                return entry;
            }
        }
        for (Entry entry : waiting) {
            if (entry.matches(task)) {
                return entry;
            }
        }
        return null;
    }

    private void enqueue(Entry entry) {
        int i = 0;
        // Inserts after every entry that runs before the new one. Example: with queued priorities
        // 0, 1 and 3, a new priority-1 entry with a larger seq lands between 1 and 3.
        while (i < queue.size() && queue.get(i).runsBefore(entry)) {
            i++;
        }
        queue.add(i, entry);
    }

    /**
     * Starts the queued tasks that TaskType lets run; if the first one that
     * cannot start would fit in the place of a running ResumableTask of lower
     * priority, that task is asked to suspend. Called with the lock held.
     */
    private void dispatch() {
        // The whole queue is walked rather than stopping at the first blocked entry. A later entry
        // of a type with free slots can start while an earlier one waits, but only the first
        // blocked entry is considered for preemption.
        Entry blocked = null;
        for (int i = 0; i < queue.size();) {
            Entry entry = queue.get(i);
            if (taskType.checkPermissionForNewThread(entry.type)) {
                queue.remove(i);
                start(entry);
            } else {
                if (blocked == null) {
                    blocked = entry;
                }
                i++;
            }
        }
        if (blocked != null) {
            suspendForHigherPriority(blocked);
        }
    }

    private void suspendForHigherPriority(Entry blocked) {
        List<Entry> candidates = new ArrayList<Entry>();
        for (Entry entry : running) {
            // A candidate must be resumable, not already asked, not cancelled, and have a strictly
            // larger priority number. Ending it must also be enough to let the blocked task start.
            if (entry.task instanceof ResumableTask && !entry.suspendRequested && !entry.cancelled
                    && entry.priority > blocked.priority && wouldFitInstead(blocked, entry)) {
                candidates.add(entry);
            }
        }
        // Least important first
        while (!candidates.isEmpty()) {
            // Picks the candidate that would run last, meaning the largest priority number and,
            // among equal priorities, the latest seq.
            Entry victim = candidates.get(0);
            for (Entry c : candidates) {
                if (victim.runsBefore(c)) {
                    victim = c;
                }
            }
            candidates.remove(victim);
            victim.suspendRequested = true;
            // suspend() is called with the lock held. At most one task is suspended per dispatch.
            // The blocked task starts when execute sees the suspended task end and dispatches
            // again.
            if (((ResumableTask) victim.task).suspend()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Suspended " + victim.task.getId() + " for " + blocked.task.getId());
                }
                return;
            }
            // A refused request clears the flag so the task may be asked again, and the next
            // candidate is tried.
            victim.suspendRequested = false;
        }
    }

    /**
     * @return true if the blocked task could start once the running one ends
     */
    private boolean wouldFitInstead(Entry blocked, Entry runningEntry) {
        int local = TaskType.TYPE_LOCAL_OPERATION;
        // Counts the running tasks other than the candidate: those of the blocked task's type, and
        // those of non-local type that share the global limit.
        int sameType = 0;
        int nonLocal = 0;
        for (Entry entry : running) {
            if (entry == runningEntry) {
                continue;
            }
            if (entry.type == blocked.type) {
                sameType++;
            }
            if (entry.type != local) {
                nonLocal++;
            }
        }
        if (sameType >= taskType.getMaxTypeThread(blocked.type)) {
            return false;
        }
        // A local blocked task gains only from freeing a local task. A non-local one needs fewer
        // than the maximum number of non-local tasks still running. Example: with a maximum of 2,
        // one other non-local task running, and the per-type limit not reached, the check passes.
        return blocked.type == local ? runningEntry.type == local : nonLocal < taskType.getMaxThreadCount();
    }

    private void start(final Entry entry) {
        // The entry is added to running before its thread starts, so isRunning, cancelTask and the
        // counts see it at once.
        running.add(entry);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                execute(entry);
            }
        }, "TaskExecutor-" + entry.task.getClass().getSimpleName());
        thread.start();
    }

    private void execute(Entry entry) {
        Task task = entry.task;
        // The suspended flag is read and cleared before anything runs, so a later requeue of this
        // entry starts it through run() rather than resume().
        boolean resume = entry.suspended;
        entry.suspended = false;
        Throwable error = null;
        try {
            if (resume || entry.failures > 0) {
                task.onTaskRestarted();
            } else {
                task.onTaskStarted();
            }
            if (resume) {
                ((ResumableTask) task).resume();
            } else {
                task.run();
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Task " + task.getId() + " failed", t);
            error = t;
        }

        synchronized (this) {
            // A suspended task goes back to the queue with its original seq, and its failures
            // count is not increased. It is not asked about rescheduling and gets no completion
            // callback.
            if (entry.suspendRequested && !entry.cancelled) {
                // Suspended: back to the queue, to be resumed; its outcome is not asked
                entry.suspendRequested = false;
                entry.suspended = true;
                running.remove(entry);
                taskType.removeTaskFromCount(entry.type);
                enqueue(entry);
                dispatch();
                return;
            }
        }

        long next = 0;
        RescheduleStrategyProvider.Strategy strategy = null;
        // The task is asked outside the lock. The strategy is requested only for a time above 0.
        // An exception from either call leaves strategy null, so the task completes.
        try {
            next = task.getNextSuggestedRescheduleTime(entry.failures, error);
            if (next > 0) {
                strategy = task.getNextRescheduleStrategy();
            }
        } catch (RuntimeException e) {
            Log.error(TAG_LOG, "Cannot reschedule task " + task.getId(), e);
            strategy = null;
        }
        boolean reschedule;
        synchronized (this) {
            running.remove(entry);
            taskType.removeTaskFromCount(entry.type);
            // The running slot is freed before this decision. A cancel that arrived while the task
            // ran prevents rescheduling whatever the task suggested.
            reschedule = !entry.cancelled && strategy != null
                    && strategy != RescheduleStrategyProvider.Strategy.NO_RESCHEDULE_STRATEGY;
            if (reschedule) {
                entry.failures++;
                entry.suspendRequested = false;
                waiting.add(entry);
                if (strategy == RescheduleStrategyProvider.Strategy.BANDWIDTH_RESCHEDULE_STRATEGY) {
                    entry.waitingBandwidth = true;
                    scheduleBandwidthCheck();
                } else {
                    // Any strategy other than bandwidth is handled as a time reschedule at the
                    // absolute time next.
                    entry.waitingBandwidth = false;
                    scheduleWakeUp(entry, next);
                }
            }
            dispatch();
        }
        // Rescheduled and completed callbacks run outside the lock, after the entry has been
        // placed in waiting or dropped.
        if (reschedule) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Rescheduled task " + task.getId() + " with strategy " + strategy
                        + (entry.waitingBandwidth ? "" : " at " + next));
            }
            task.onTaskRescheduled();
        } else {
            task.onTaskCompleted();
        }
    }

    private Timer getTimer() {
        if (timer == null) {
            // A daemon timer does not keep the process alive. It is created lazily, under the lock
            // held by its callers.
            timer = new Timer("TaskExecutor-timer", true);
        }
        return timer;
    }

    private void scheduleWakeUp(final Entry entry, long time) {
        getTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                wakeUp(entry);
            }
        }, Math.max(0, time - System.currentTimeMillis()));
    }

    private synchronized void wakeUp(Entry entry) {
        // If the entry is no longer in waiting, for example because it was cancelled meanwhile,
        // nothing happens.
        if (waiting.remove(entry)) {
            enqueue(entry);
            dispatch();
        }
    }

    private void scheduleBandwidthCheck() {
        if (bandwidthCheckScheduled) {
            return;
        }
        bandwidthCheckScheduled = true;
        getTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                checkBandwidthWaiting();
            }
        }, BANDWIDTH_CHECK_PERIOD);
    }

    /**
     * Moves back to the queue the tasks waiting for bandwidth that are now
     * going to execute. The tasks are asked without the lock held.
     */
    private void checkBandwidthWaiting() {
        List<Entry> toCheck = new ArrayList<Entry>();
        synchronized (this) {
            // The flag is cleared first, so the re-arm further down can schedule the next poll.
            bandwidthCheckScheduled = false;
            for (Entry entry : waiting) {
                if (entry.waitingBandwidth) {
                    toCheck.add(entry);
                }
            }
        }
        List<Entry> ready = new ArrayList<Entry>();
        for (Entry entry : toCheck) {
            try {
                // The task is asked outside the lock. An exception leaves the task waiting for the
                // next poll.
                if (entry.task.isTaskGoingToExecute()) {
                    ready.add(entry);
                }
            } catch (RuntimeException e) {
                Log.error(TAG_LOG, "Cannot check task " + entry.task.getId(), e);
            }
        }
        synchronized (this) {
            for (Entry entry : ready) {
                // Only entries still in waiting are moved, so a task cancelled during the check is
                // not requeued.
                if (waiting.remove(entry)) {
                    enqueue(entry);
                }
            }
            // The poll is re-armed only while some entry still waits for bandwidth; otherwise no
            // timer task is left pending.
            for (Entry entry : waiting) {
                if (entry.waitingBandwidth) {
                    scheduleBandwidthCheck();
                    break;
                }
            }
            dispatch();
        }
    }
}
