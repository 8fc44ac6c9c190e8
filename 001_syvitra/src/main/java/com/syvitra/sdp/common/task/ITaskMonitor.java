package com.syvitra.sdp.common.task;

/**
 * Implementors will get the callbacks from task pool or group (depending on where this instance is set)
 */
public interface ITaskMonitor {
    /**
     * Called on the thread running the task; TaskGroup logs and ignores any exception thrown here.
     */
    void taskStarted(Task task);
    void taskCompleted(Task task);
    void taskErrored(Task task, Throwable error);
}
