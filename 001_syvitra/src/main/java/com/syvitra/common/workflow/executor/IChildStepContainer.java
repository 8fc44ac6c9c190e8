package com.syvitra.common.workflow.executor;

import com.syvitra.common.workflow.WorkFlowStatus;

import java.util.List;

/**
 * Interface used by steps that has child steps. The object of the step will implement this interface and the same reference will
 * be passed to {@linkplain ExecutorUtils} to process the error handling of the children of parent step.
 *
 */
public interface IChildStepContainer {

	/** The type of the executor */
	public String getExecutorType();

	public String getName();

	public List<StepExecutor> getChildExecutors();

	public int getCurrentStepIndex();

	public IExecutorCallback getParentCallback();

	/**
	 * A stepIndex of -1 with null names clears the restart position; a null status leaves the
	 * status unchanged.
	 */
	public void updateState(String stepName, String restartStep, int stepIndex, WorkFlowStatus status);
}
