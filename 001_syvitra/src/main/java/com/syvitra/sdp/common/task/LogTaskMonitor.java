/*
 * Task monitor that reports the start, completion and failure of each task, both to standard
 * output and at debug level through Log4j, naming the task and its group. Each kind of report can
 * be turned off through its own flag, and all three are on by default.
 */
package com.syvitra.sdp.common.task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogTaskMonitor implements ITaskMonitor {
    private static Logger logger = LogManager.getLogger(LogTaskMonitor.class);

    private boolean logStart = true;
    private boolean logEnd = true;
    private boolean logError = true;

    public LogTaskMonitor() {
    }

    public LogTaskMonitor(boolean logStart, boolean logEnd, boolean logError) {
        this.logStart = logStart;
        this.logEnd = logEnd;
        this.logError = logError;
    }
    
    public boolean isLogStart() { return logStart; }
    public void setLogStart(boolean logStart) { this.logStart = logStart; }

    public boolean isLogEnd() { return logEnd; }
    public void setLogEnd(boolean logEnd) { this.logEnd = logEnd; }

    public boolean isLogError() { return logError; }
    public void setLogError(boolean logError) {this.logError = logError;}

    @Override
    public void taskStarted(Task task) {
        if (!logStart) return;
        // Tasks made by TaskGroup.execute always carry their group, so the group name is available
        // in every message.
        System.out.println(String.format("Task started: [Group: %s, Task: %s]", task.getTaskGroup().getName(), task.getName()));
        logger.debug("Task started: [Group: {}, Task: {}]", task.getTaskGroup().getName(), task.getName());
    }

    @Override
    public void taskCompleted(Task task) {
        if (!logEnd) return;
        System.out.println(String.format("Task completed: [Group: %s, Task: %s]", task.getTaskGroup().getName(), task.getName()));
        logger.debug("Task completed: [Group: {}, Task: {}]", task.getTaskGroup().getName(), task.getName());
    }

    @Override
    public void taskErrored(Task task, Throwable ex) {
        if (!logError) return;

        System.out.println(String.format("Task errored: [Group: %s, Task: %s]. Error: %s", task.getTaskGroup().getName(), task.getName(), "" + ex));
        ex.printStackTrace();
        // With two placeholders and three arguments, Log4j treats the trailing Throwable as the
        // exception to log, so its stack trace appears in the debug output.
        logger.debug("Task resulted in error: [Group: {}, Task: {}]", task.getTaskGroup().getName(), task.getName(), ex);
    }
}
