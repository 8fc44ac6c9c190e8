/*
 * Immutable holder pairing a task name and its owning group with the work to run. TaskGroup wraps
 * it for execution and passes it to monitor callbacks.
 */
package com.syvitra.sdp.common.task;

/**
 * Represents a single task to be executed
 */
public class Task {
    private String name;
    private TaskGroup taskGroup;
    private Runnable runnable;

    public Task(String name, TaskGroup taskGroup, Runnable runnable) {
        this.name = name;
        this.taskGroup = taskGroup;
        this.runnable = runnable;
    }

    public String getName() { return this.name; }
    public TaskGroup getTaskGroup() {return this.taskGroup;}
    public Runnable getRunnable() {return this.runnable;}
}
