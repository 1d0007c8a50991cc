package com.gallavio.concurrent;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the task type specification. The goal is to reserve threads and
 * also being able to set limits.
 */
public class TaskType {
    //
    // List of all the task types
    //
    public static final int TYPE_LOCAL_OPERATION = 0;
    /**
     * Type ids double as keys of both per-type maps; a new type needs an entry in initMaxThread
     * and initCountThread or the lookups in checkPermissionForNewThread fail on unboxing null.
     */
    public static final int TYPE_DOWNLOAD = 1;
    public static final int TYPE_UPLOAD = 2;
    public static final int TYPE_SHARE = 3;
    public static final int TYPE_ADD_TO_LABEL = 4;
    public static final int TYPE_REMOVE_FROM_LABEL = 5;
    public static final int TYPE_REFRESH = 6;
    public static final int TYPE_REFRESH_SERVICES = 7;
    public static final int TYPE_DELETE = 8;
    public static final int TYPE_FAMILY_ACTION = 9;
    public static final int TYPE_GENERIC_NETWORK_OPERATION = 10;

    //
    // Values used for the reservation configuration per type
    //
    // UNDEFINED_TYPE used for initialization
    private static final int UNDEFINED_TYPE_THREADS_COUNT = Integer.MAX_VALUE;
    /**
     * Every per-type running count starts from this value.
     */
    protected static final int DEFAULT_THREAD_COUNT_INITIALIZATION = 0;
    protected static final int DEFAULT_MAX_TYPE_LOCAL_OPERATION_THREAD_COUNT = 5;
    protected static final int DEFAULT_MAX_TYPE_UPLOAD_THREAD_COUNT = 1;

    // Default maximum number of threads through all task types
    private final int DEFAULT_MAX_THREADS_COUNT;
    /**
     * Shared cap across all types except TYPE_LOCAL_OPERATION, which is checked only against its
     * own per-type maximum.
     */
    private int maxThreadCount;
    // Saves the maximum number of threads for each task type
    private HashMap<Integer, Integer> taskTypeMax;
    private HashMap<Integer, Integer> taskTypeCount;

    /**
     * Order matters: specifyMaxNumberThreads must run after initMaxThread, or its limits would be
     * overwritten with the unlimited default.
     */
    public TaskType() {
        DEFAULT_MAX_THREADS_COUNT = 3;
        maxThreadCount = DEFAULT_MAX_THREADS_COUNT;
        taskTypeMax = new HashMap<Integer, Integer>();
        taskTypeCount = new HashMap<Integer, Integer>();

        initMaxThread();
        specifyMaxNumberThreads();
        initCountThread();
    }

    private void initMaxThread() {
        // Initialize HashMap. All values are set to unlimited by default.
        // These values could’ve been all set to 0 but this way it's easier to
        // create a 'wildcard' type task at any time.
        taskTypeMax.put(TYPE_DOWNLOAD, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_UPLOAD, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_SHARE, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_ADD_TO_LABEL, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_REMOVE_FROM_LABEL, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_REFRESH, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_REFRESH_SERVICES, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_DELETE, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_FAMILY_ACTION, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_GENERIC_NETWORK_OPERATION, UNDEFINED_TYPE_THREADS_COUNT);

        // TYPE_LOCAL_OPERATION is treated as a special case, it doesn't consider any other thread count and it
        // doesn't include any other thread count in the calculation.
        // The default config is that it can spawn up to DEFAULT_MAX_TYPE_LOCAL_OPERATION_THREAD_COUNT threads by default
        taskTypeMax.put(TYPE_LOCAL_OPERATION, UNDEFINED_TYPE_THREADS_COUNT);
    }

    private void initCountThread() {
        taskTypeCount.put(TYPE_DOWNLOAD, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_UPLOAD, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_SHARE, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_ADD_TO_LABEL, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_REMOVE_FROM_LABEL, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_REFRESH, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_REFRESH_SERVICES, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_DELETE, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_FAMILY_ACTION, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_GENERIC_NETWORK_OPERATION, DEFAULT_THREAD_COUNT_INITIALIZATION);

        // Placeholder for TYPE_LOCAL_OPERATION; it is excluded from the
        // general count.
        taskTypeCount.put(TYPE_LOCAL_OPERATION, DEFAULT_THREAD_COUNT_INITIALIZATION);
    }

    /**
     * Overrides the unlimited defaults, so with the default total of 3, at most 1 upload runs
     * while local operations may reach 5 independently of the total.
     */
    private void specifyMaxNumberThreads() {
        // By default the TYPE_UPLOAD and TYPE_LOCAL_OPERATION are limited to 1 and DEFAULT_MAX_TYPE_LOCAL_OPERATION_THREAD_COUNT threads respectively
        taskTypeMax.put(TYPE_UPLOAD, DEFAULT_MAX_TYPE_UPLOAD_THREAD_COUNT);
        taskTypeMax.put(TYPE_LOCAL_OPERATION, DEFAULT_MAX_TYPE_LOCAL_OPERATION_THREAD_COUNT);
    }

    /**
     * Gets the general thread count used through all task types.
     */
    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    /**
     * Sets the thread count used through all task types. This set should be done before setting any task type max thread
     * @param maxThreads
     */
    public void setMaxThreadCount(int maxThreads) {
        maxThreadCount = maxThreads;
    }

    /**
     * Gets the thread reserved for a given task type
     * @param type
     */
    public int getMaxTypeThread(int type) {
        // Throws NullPointerException for a type never put in the map, because the null Integer is
        // unboxed.
        return taskTypeMax.get(type);
    }

    /**
     * Sets the reservation of threads for a task type
     * @param type
     * @param maxThreads
     */
    public void setMaxTypeThreads(int type, int maxThreads) {
        // A type without a count entry is still rejected later, since checkPermissionForNewThread
        // reads its count too.
        taskTypeMax.put(type, maxThreads);
    }

    /**
     * It checks whether a new instance of a task type is allowed to execute
     * 
     * @param key
     */
    protected boolean checkPermissionForNewThread(int key) {
        // On success this call also increments the count, so every true result must be paired with
        // one removeTaskFromCount call.
        boolean taskAuthorized = false;
        int maxThreadPossible = taskTypeMax.get(key);
        int numberThreadsSpwaned = 0;
        // Avoid TYPE_LOCAL_OPERATION when calculating the general count
        if(key != TYPE_LOCAL_OPERATION) {
            // General count to lay out the current number of threads
            for (Map.Entry<Integer, Integer> entry : taskTypeCount.entrySet()) {
                if(!entry.getKey().equals(TYPE_LOCAL_OPERATION)) {
                    numberThreadsSpwaned += entry.getValue();
                }
            }
        }
        // If number threads used so far reached the total allowed
        // or if the number of a certain type reached the type threshold,
        if ((maxThreadCount <= numberThreadsSpwaned) || (maxThreadPossible <= taskTypeCount.get(key))) {
            taskAuthorized = false;
        } else {
           //  Allow the insertion of this thread to set the count approptiately
            taskAuthorized = true;
            taskTypeCount.put(key, taskTypeCount.get(key) + 1);
        }

        return taskAuthorized;
    }

    /**
     * Called to free up a type after the task finished (no matter if completed or canceled or completed twice or not).
     * 
     * @param type
     */
    protected void removeTaskFromCount(int type) {
        // Clamped at 0, so an extra or repeated removal cannot drive the count negative and hand
        // out spare slots.
        taskTypeCount.put(type, ((taskTypeCount.get(type)>0) ? taskTypeCount.get(type)-1 : 0));
    }
}
