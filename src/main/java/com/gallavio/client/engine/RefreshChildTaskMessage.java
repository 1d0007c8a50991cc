package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Bus event posted by a RefreshChildTask on each step of its life: 0 scheduled, 1 started,
 * 2 restarted, 3 completed. The message refers to the task that posted it, and its state
 * questions are answered by that task.
 */
public class RefreshChildTaskMessage extends BusMessage {

    public static final int SCHEDULED = 0;
    public static final int STARTED   = 1;
    public static final int RESTARTED = 2;
    public static final int COMPLETED = 3;

    private final int messageCode;
    private final RefreshChildTask refreshChildTask;

    /**
     * The code is not checked. A value outside 0 to 3 makes every is*Message method return false.
     */
    public RefreshChildTaskMessage(int messageCode, RefreshChildTask refreshChildTask) {
        this.messageCode = messageCode;
        this.refreshChildTask = refreshChildTask;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public RefreshChildTask getRefreshChildTask() {
        return refreshChildTask;
    }

    public boolean isScheduledMessage() {
        return messageCode == SCHEDULED;
    }

    public boolean isStartMessage() {
        return messageCode == STARTED;
    }

    public boolean isRestartMessage() {
        return messageCode == RESTARTED;
    }

    public boolean isCompletedMessage() {
        return messageCode == COMPLETED;
    }

    public boolean getBelongToSync() {
        return refreshChildTask.getBelongToSync();
    }

    public SyncSource getSyncSource() {
        return refreshChildTask.getSyncSource();
    }

    /**
     * State is read from the task when asked, not copied at posting. A handler that runs later
     * sees the task's current state.
     */
    public boolean isFailed() {
        return refreshChildTask.isFailed();
    }

    public boolean isCancelled() {
        return refreshChildTask.isCancelled();
    }

    @Override
    public String toString() {
        // Shows the numeric code. Use the constants above to read it.
        return getClass().getSimpleName() + " code " + messageCode + " task " + refreshChildTask;
    }
}
