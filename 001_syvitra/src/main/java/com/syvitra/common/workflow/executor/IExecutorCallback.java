package com.syvitra.common.workflow.executor;

/**
 * Callback notified about the outcome of a step execution.
 *
 */
public interface IExecutorCallback {

	/**
	 * Called to indicate completion of step execution.
	 */
	public void completed();

	/**
	 * Called in case of any errors during step execution.
	 *
	 * @param exception the exception occurred during step execution
	 */
	public void errored(Exception exception);

}
