/*
 * Runs workflow tasks on a shared ScheduledExecutorService while keeping, per execution id, a
 * WorkflowTask entry that counts that execution's tasks. An execution must enter through submit,
 * which creates the entry and starts its first task; schedule and execute then add tasks for that
 * id and throw if no entry exists. Each task runs inside RunnableWrapper, which updates the
 * entry's counters and removes the entry once WorkflowTask reports it completed, after which the
 * same id can be submitted again.
 */
package com.syvitra.sdp.common.workflow;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadPool {

	private static Logger logger = LogManager.getLogger(ThreadPool.class);

	/**
	 * Read and written both by callers adding tasks and by pool threads finishing them.
	 */
	private ConcurrentHashMap<String, WorkflowTask> runningWorkflowsFromMemory = new ConcurrentHashMap<String, WorkflowTask>();
	private ScheduledExecutorService scheduledExecutorService;

	private class RunnableWrapper implements Runnable{
		
		private String executionId;
		private String name;
		private Runnable runnable;

		public RunnableWrapper(String executionID, String name, Runnable runnable) {
			this.executionId = executionID;
			this.name = name;
			this.runnable = runnable;
		}
		
		@Override
		public void run() {

			// The entry is fetched when the task starts, and that same object is updated in the
			// finally block.
			WorkflowTask workflowTask = runningWorkflowsFromMemory.get(executionId);
			workflowTask.applyScheduleToRunning();

			String actThreadName = Thread.currentThread().getName();
			// The thread is renamed executionId-name, e.g. "e1-approve" for execution "e1" and
			// task "approve"; the original name is restored in finally because pool threads are
			// reused.
			Thread.currentThread().setName(executionId + "-" + name);
			try {
				runnable.run();
				logger.debug("Task {} completed.", name);
			} catch (RuntimeException ex) {
				logger.error("An unhandled error occurred during workflow execution. Task name: {}", name,ex);
				// Failures are logged with the task name and rethrown to the executor, which keeps
				// them in the task's Future.
				throw ex;
			} catch (Error err) {
				logger.error("An unhandled error occurred during workflow execution. Task name: {}", name,err);
				throw err;
			} finally {
				Thread.currentThread().setName(actThreadName);
				// Decrement the running task counter and drop the workflow once it has completed.
				workflowTask.decrementRunningTaskCounter();
				if(workflowTask.isCompleted()) {
					runningWorkflowsFromMemory.remove(executionId);
					logger.debug("Removed Workflow[{}] from running workflows map", executionId);
				}
			}
			
		}
		
	}

	public ThreadPool(ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}

	/**
	 * Synchronized so two callers with the same id cannot both find no entry; the second gets
	 * IllegalStateException. The first task goes to the executor with no delay.
	 */
	synchronized void submit(String executionId, String name, Runnable runnable) {

		WorkflowTask workflowThreadTask = runningWorkflowsFromMemory.get(executionId);
		if (workflowThreadTask == null) {
			workflowThreadTask = new WorkflowTask(1, 0, executionId);
			runningWorkflowsFromMemory.put(executionId, workflowThreadTask);
			logger.debug("Scheduled task '{}' for immediate execution.", name);
			scheduledExecutorService.submit(new RunnableWrapper(executionId, name, runnable));
		} else {
			throw new IllegalStateException(
					"Execution id: " + executionId + " is already submitted by other thread");
		}
	}

	public void execute(String executionId, String name, Runnable runnable) {
		// Goes through schedule with a 1 ms delay, so it needs an existing entry and counts as a
		// scheduled task, unlike submit.
		schedule(executionId, name, runnable, 1L, TimeUnit.MILLISECONDS);
	}

	public void schedule(String executionId, String name, Runnable runnable, long delay, TimeUnit units) {

		WorkflowTask workflowThreadTask = runningWorkflowsFromMemory.get(executionId);
		if (workflowThreadTask == null) {
			throw new IllegalStateException("No Workflowt tasks found for execution: " + executionId);
		}
		// Raised before the executor call, so each wrapper's later decrement follows its own
		// increment.
		workflowThreadTask.incrementScheduledTaskCounter();
		logger.debug("Scheduled task '{}' for execution after {} {}.", name, delay, units);
		scheduledExecutorService.schedule(new RunnableWrapper(executionId, name, runnable), delay, units);
	}


	public void schedule(String executionId, String name, Runnable runnable, long delay) {
		schedule(executionId, name, runnable, delay, TimeUnit.MILLISECONDS);
	}

	public Map<String, WorkflowTask> getRunningWorkflows() {
		// Snapshot copy: later additions and removals do not show in it, but the WorkflowTask
		// values are the same objects as in the live map.
		return new HashMap<String, WorkflowTask>(runningWorkflowsFromMemory);
	}
}
