package com.syvitra.sdp.common.workflow;

public enum WorkFlowStatus {

	/**
	 * Workflow/Branch/Step is available in the configuration but not yet
	 * started.
	 */
	NOT_STARTED,

	/**
	 * Waiting for a certain condition to be satisfied.
	 */
	WAITING,

	/**
	 * Workflow/Branch/Step is in progress
	 */
	IN_PROGRESS,

	/**
	 * Workflow/Branch/Step is in error state
	 */
	ERRORED,

	/**
	 * Status of a workflow, branch or step.
	 */
	ERRORED_QUEUED,

	/**
	 * Step is explicitly skipped.
	 */
	SKIPPED,

	/**
	 * Workflow/Branch/Step successfully completed its execution
	 */
	COMPLETED,

	/**
	 * Set by reset on every started branch and step.
	 */
	RESTART_REQUIRED,

	DISCARDED,

	STOPPED,
	
	/**
	 * Transitional status; the monitor turns an orphaned STOPPING run into stopped.
	 */
	STOPPING
}
