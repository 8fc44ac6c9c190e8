/*
 * Persistence contract for workflow executions: saving and fetching executions and steps,
 * recording workflow, branch and step status with start and end times, storing context attributes
 * and log entries, and tracking discard, stop and skip requests.
 */
package com.syvitra.sdp.common.workflow;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IWorkFlowStateManager {

	public void saveWorkFlow(IWorkFlowContext context, WorkFlowExecution workflowExecution);

	public WorkFlowExecution fetchWorkFlow(String executionId);

	public void updateWorkFlowStatus(String executionId, WorkFlowStatus status, Date startedOn, Date completedOn,
			String errorMessage, boolean updateStartedOn);

	public void updateBranchStatus(String executionId, WorkFlowStatus branchStatus, String branchId, String errorMsg,
			Date startedOn, Date completedOn);

	public void updateStepStatus(String executionId, WorkFlowStatus stepStatus, String stepId, Date startedOn,
			Date completedOn);

	public void saveStep(IWorkFlowContext workFlowContext, WorkFlowStep step);

	/**
	 * DefaultWorkFlowContext calls this on every setAttribute, after updating its own cache.
	 */
	public void setContextAttribute(IWorkFlowContext context, String name, Object value);

	/**
	 * DefaultWorkFlowContext consults this only when its cache has no non-null value, and caches a
	 * non-null result.
	 */
	public Object getContextAttribute(IWorkFlowContext context, String name);

	/**
	 * Receives each context log message with the call time and its LogType.
	 */
	public void log(IWorkFlowContext context, Date logTime, String message, LogType logType);

	public WorkFlowStatus getWorkFlowStatus(String executionId);

	/**
	 * Discard all the active/waiting steps for the workflow.
	 */
	public void discardWorkflow(String executionId, IWorkFlowContext context);

	public void stopWorkflow(String executionId);

	public boolean isWorkflowStopping(String executionId);

	public void workflowStopped(String executionId);

	public void skipStep(IWorkFlowContext context, Integer stepSeqNo);

	public List<Map<String, Object>> getRunningWorkflows();
}
