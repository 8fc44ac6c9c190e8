/*
 * Tracks a named set of tasks submitted to a TaskPool and lets a caller wait for all of them.
 * execute counts a task and either hands it to the pool or runs it at once when the pool is
 * single-threaded. Each run reports to the group's monitor and always lowers the pending count.
 * join loops until that count reaches zero, running this group's still-queued tasks on its own
 * thread and otherwise sleeping, and reports success only when no task of the group has failed.
 */
package com.syvitra.sdp.common.task;

import com.syvitra.sdp.common.RuntimeInterruptedException;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskGroup {
    private static Logger logger = LogManager.getLogger(TaskGroup.class);

    //Defines the sleep threshold for wait in join method
    private static final int JOIN_SLEEP_TIME = 100;

    /**
     * Wraps a Task so that callbacks and counters are handled around the user's runnable. A
     * failing monitor callback is logged and swallowed, so it never marks the task as errored or
     * stops the run.
     */
    private class TaskRunnable implements Runnable {
        private Task task;

        public TaskRunnable(Task task) {this.task = task;}

        @Override
        public void run() {
            if (taskMonitor != null) {
                try {
                    taskMonitor.taskStarted(task);
                } catch (Exception ex) {
                    logger.error("IGNORED: An error occurred while invoking task-start callback on task monitor", ex);
                    ex.printStackTrace();
                }
            }

            try {
                task.getRunnable().run();

                if (taskMonitor != null) {
                    try {
                        taskMonitor.taskCompleted(task);
                    } catch (Exception ex) {
                        logger.error("IGNORED: An error occurred while invoking task-completed callback on task monitor", ex);
                        ex.printStackTrace();
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();

                errorTaskCount.incrementAndGet();
                /**
                 * The error is not re-thrown. Instead errorTaskCount is used
                 * to decide the status of group execution (successful vs errored)
                 */

                if (taskMonitor != null) {
                    try {
                        taskMonitor.taskErrored(task, ex);
                    } catch (Exception ex1) {
                        logger.error("IGNORED: An error occurred while invoking task-errored callback on task monitor", ex1);
                        ex1.printStackTrace();
                    }
                }
            } finally {
                // The finally block makes the decrement happen even when the task fails, which
                // join relies on to stop waiting.
                pendingTaskCount.decrementAndGet();
            }
        }
    }

    private String name;
    private TaskPool taskPool;
    private ITaskMonitor taskMonitor;

    /**
     * pendingTaskCount => Represents total number of tasks which are yet be executed (including currently executing)
     * taskCount => Represents the total number of tasks submitted to this group
     */
    private AtomicInteger pendingTaskCount = new AtomicInteger(0);
    private AtomicInteger taskCount = new AtomicInteger(0);    
    private AtomicInteger errorTaskCount = new AtomicInteger(0);

    private long logInterval = 10*1000;

    public TaskGroup(String name, TaskPool taskPool) {
        this.name = name;

        this.taskPool = taskPool;
        // The monitor is copied from the pool when the group is created, so changing the pool's
        // monitor later does not affect existing groups.
        this.taskMonitor = taskPool.getTaskMonitor(); 
    }

    public void setTaskMonitor(ITaskMonitor taskMonitor) {this.taskMonitor = taskMonitor;}
    public ITaskMonitor getTaskMonitor() {return taskMonitor;}

    public void setLogInterval(long logInterval) {
        this.logInterval = logInterval;
    }

    public String getName() { return this.name; }

    public TaskPool getTaskPool() {return taskPool;}

    public void execute(String name, Runnable runnable) {
        Task task = new Task(name, this, runnable);
        // Counts rise before the task is dispatched, so a join that starts right away still sees
        // it as pending.
        pendingTaskCount.incrementAndGet();
        taskCount.incrementAndGet();

        TaskRunnable taskRunnable = new TaskRunnable(task);
        //If executor is null run is in synchronous mode
        if (taskPool.isMultiThreaded()) {
            taskPool.addTask(taskRunnable, this);
        } else {
            // In single-threaded mode the task finishes, and the pending count falls back, before
            // execute returns.
            taskRunnable.run();
        }
    }

    public boolean join() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName("grpJoin-" + name);

        long startTime = System.currentTimeMillis();

        long diff = 0;

        TaskRunnable nextTask = null;
        while (pendingTaskCount.get() > 0) {
            // The pool returns the same TaskRunnable instance this group queued, which is why the
            // cast holds.
            nextTask = (TaskRunnable) taskPool.removeAndGetNextTask(this);
            if (nextTask != null) {
                //Run a queued task of this group on the joining thread
                nextTask.run();
            } else {
                try {
                    //Simple polling until the pending tasks are completed
                    Thread.sleep(JOIN_SLEEP_TIME);
                } catch (InterruptedException ex) {
                    throw new RuntimeInterruptedException(ex);
                }
            }

            // The log timer restarts each time it fires, so with the default 10000 ms a long wait
            // prints about once every ten seconds.
            diff = (System.currentTimeMillis() - startTime);
            if (diff > logInterval) {
                startTime = System.currentTimeMillis();
                System.out.println(String.format("Group %s waiting for %s tasks to complete. [Total task count: %s]", name, pendingTaskCount.get(), taskCount.get()));
                logger.debug("Group {} waiting for {} tasks to complete. [Total task count: {}]", name, pendingTaskCount.get(), taskCount.get());
            }
        }

        Thread.currentThread().setName(oldName);
        logger.debug("Group {} is completed. Found {} tasks are completed, out of which {} tasks are errored.", name, taskCount, errorTaskCount.get());
        // errorTaskCount is never reset, so after one failed task every later join on this group
        // also returns false.
        return (errorTaskCount.get() > 0) ? false : true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof TaskGroup)) {
            return false;
        }

        TaskGroup other = (TaskGroup) obj;
        // Equality is by name only, so two groups with the same name share one queue entry in the
        // pool, and either group's join may run the other's queued tasks.
        return name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
