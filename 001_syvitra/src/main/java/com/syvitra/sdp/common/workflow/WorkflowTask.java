/*
 * Tracks how many tasks of one workflow execution are scheduled and how many are running. Every
 * counter read and update is synchronized on the instance, so the completion check sees a
 * consistent pair. The execution counts as finished once both counters are zero.
 */
package com.syvitra.sdp.common.workflow;

public class WorkflowTask {

	private int scheduledTaskCounter;
	private int runningTaskCounter;
	private String executionId;

	public WorkflowTask(int scheduledTaskCounter, int runningTaskCounter, String executionId) {
		this.scheduledTaskCounter = scheduledTaskCounter;
		this.runningTaskCounter = runningTaskCounter;
		this.executionId = executionId;
	}

	public synchronized int getScheduledTaskCounter() {
		return scheduledTaskCounter;
	}

	public synchronized int getRunningTaskCounter() {
		return runningTaskCounter;
	}

	public synchronized void incrementScheduledTaskCounter() {
		scheduledTaskCounter++;
	}

	public synchronized void decrementScheduledTaskCounter() {
		scheduledTaskCounter--;
	}

	public synchronized void incrementRunningTaskCounter() {
		runningTaskCounter++;
	}

	public synchronized void decrementRunningTaskCounter() {
		runningTaskCounter--;
	}

	/**
	 * Reads both counters under the same lock that moves a task from scheduled to running.
	 */
	public synchronized boolean isCompleted() {
		return (this.scheduledTaskCounter == 0 && this.runningTaskCounter == 0);
	}

	public String toString() {
		return String.format("Scheduled Tasks: %d, Running Tasks: %d of workflow: %s", this.scheduledTaskCounter,
				this.runningTaskCounter, this.executionId);
	}

	/**
	 * Moves one task inside a single lock, so 1 scheduled and 0 running becomes 0 and 1, and
	 * isCompleted never sees both at zero in between.
	 */
	public synchronized void applyScheduleToRunning() {
		this.decrementScheduledTaskCounter();
		this.incrementRunningTaskCounter();
	}

}
