/*
 * Runs tasks from many groups on a fixed thread pool, while every task not yet started waits in
 * two sorted maps, one global and one per group, guarded by a single lock. A new task goes to the
 * executor only while fewer than MAX_ACTIVE_COUNT are active. The rest wait, and each finishing
 * task submits the oldest waiting one. A group's join can instead pull its own waiting tasks out
 * of both maps and run them itself. With a pool size of one or less there is no executor, and
 * groups run tasks inline.
 */
package com.syvitra.sdp.common.task;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class provides features similar to {@link Executors}. But oriented for grouping of tasks.
 */
public class TaskPool {

    private class PoolTask implements Runnable {
        private int id;
        private Runnable runnable;
        private TaskGroup parentGroup;

        public PoolTask(int id, Runnable runnable, TaskGroup parentGroup) {
            this.id = id;
            this.runnable = runnable;
            this.parentGroup = parentGroup;
        }

        @Override
        public void run() {
            // After the work ends, the active count drops and at most one waiting task is
            // submitted: the one with the lowest id, which is the oldest. This keeps the number
            // active at or below the cap.
            runnable.run();

            tasksToExecuteLock.lock();
            try {
                activeCount--;

                if (!tasksToExecute.isEmpty()) {
                    PoolTask nextTask = tasksToExecute.firstEntry().getValue();
                    executeTask(nextTask);
                }
            } finally {
                tasksToExecuteLock.unlock();
            }
        }
    }

    private ExecutorService executorService;

    //Maps task id to Task
    private TreeMap<Integer, PoolTask> tasksToExecute = new TreeMap<>();
    //Maps group to all tasks from that group
    private Map<TaskGroup, TreeMap<Integer, PoolTask>> groupToTasks = new HashMap<>();
    private ReentrantLock tasksToExecuteLock = new ReentrantLock();

    private int idTracker = 0;

    //Keeps track number of tasks active
    private int activeCount = 0;
    private final int MAX_ACTIVE_COUNT;
    private ITaskMonitor taskMonitor;

    public TaskPool(int poolSize) {
        if (poolSize > 1) {
            this.executorService = Executors.newFixedThreadPool(poolSize);
        }

        // The cap is one and a half times the pool size, truncated: 4 gives 6, and 5 gives 7.5, so
        // 7. Tasks beyond the thread count wait in the executor's own queue.
        MAX_ACTIVE_COUNT = (int) (poolSize + (poolSize * 0.5));
    }

    public ITaskMonitor getTaskMonitor() {return taskMonitor;}
    public void setTaskMonitor(ITaskMonitor taskMonitor) {this.taskMonitor = taskMonitor;}

    boolean isMultiThreaded() {return this.executorService != null;}

    private PoolTask createTask(Runnable runnable, TaskGroup parentGroup) {
        // idTracker is a plain int changed only here, under the lock held by addTask, which gives
        // tasks strictly rising ids in submission order.
        int nextId = idTracker;
        idTracker ++;

        PoolTask task= new PoolTask(nextId, runnable, parentGroup);
        tasksToExecute.put(task.id, task);

        TreeMap<Integer, PoolTask> groupTasks = groupToTasks.get(parentGroup);

        if (groupTasks == null) {
            groupTasks = new TreeMap<>();
            groupToTasks.put(parentGroup, groupTasks);
        }

        groupTasks.put(task.id, task);

        return task;
    }

    /**
     * Must be called by the thread which succesfully acquired lock over tasksToExecuteLock
     * @param task Task to be executed
     */
    private void executeTask(PoolTask task) {
        tasksToExecute.remove(task.id);

        TreeMap<Integer, PoolTask> groupTasks = groupToTasks.get(task.parentGroup);
        groupTasks.remove(task.id);

        if (groupTasks.isEmpty()) {
            groupToTasks.remove(task.parentGroup);
        }

        // A task submitted to the executor is no longer in either map, so join can never take a
        // task that is already running or queued in the executor.
        activeCount ++;
        executorService.submit(task);
    }

    int addTask(Runnable runnable, TaskGroup parentGroup) {
        tasksToExecuteLock.lock();
        try {
            PoolTask task = createTask(runnable, parentGroup);

            if (activeCount < MAX_ACTIVE_COUNT) {
                executeTask(task);
            }

            return task.id;
        } finally {
            tasksToExecuteLock.unlock();
        }
    }

    Runnable removeAndGetNextTask(TaskGroup group) {
        tasksToExecuteLock.lock();

        try {
            TreeMap<Integer, PoolTask> groupTasks = groupToTasks.get(group);
            if (groupTasks == null || groupTasks.isEmpty()) {
                return null;
            }

            int nextId = groupTasks.firstKey();
            PoolTask task = groupTasks.remove(nextId);

            // A task taken this way runs on the caller's thread, so activeCount is left unchanged
            // and no executor slot is used.
            tasksToExecute.remove(nextId);
            if (groupTasks.isEmpty()) {
                groupToTasks.remove(group);
            }

            return task.runnable;
        } finally {
            tasksToExecuteLock.unlock();
        }
    }

    public TaskGroup newGroup(String name) {
        return new TaskGroup(name, this);
    }

    public void close() {
        //Single threaded pools have no executor
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
