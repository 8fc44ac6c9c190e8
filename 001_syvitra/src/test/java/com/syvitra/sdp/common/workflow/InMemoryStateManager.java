/*
 * Stores workflow executions, branches and steps in concurrent maps and applies each status update
 * to the stored object. A test that fetches an execution therefore reads the current statuses off
 * its branches and steps. Branches and steps get ids from one counter when an execution or a step
 * is saved. The dates, error messages and state names passed to the update methods are not kept.
 */
package com.syvitra.sdp.common.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test persistence of the workflow engine: keeps executions in memory, assigns branch and step ids
 * and applies status updates to the stored objects.
 */
public class InMemoryStateManager implements IWorkFlowStateManager {

	private Map<String, WorkFlowExecution> executions = new ConcurrentHashMap<>();
	private Map<String, WorkFlowBranch> branches = new ConcurrentHashMap<>();
	private Map<String, WorkFlowStep> steps = new ConcurrentHashMap<>();
	private Set<String> stopping = ConcurrentHashMap.newKeySet();
	/**
	 * Shared by branches and steps, so their ids never clash. A branch with two steps and one
	 * sub-branch gets 1, its steps get 2 and 3, and the sub-branch gets 4.
	 */
	private AtomicInteger ids = new AtomicInteger();
	List<String> logs = Collections.synchronizedList(new ArrayList<>());

	private void register(WorkFlowBranch branch) {
		branch.setBranchId(String.valueOf(ids.incrementAndGet()));
		branches.put(branch.getBranchId(), branch);
		// Steps and sub-branches may be null; both are walked depth first after the branch takes
		// its id.
		if (branch.getSteps() != null) {
			branch.getSteps().forEach(this::register);
		}
		if (branch.getSubBranches() != null) {
			branch.getSubBranches().forEach(this::register);
		}
	}

	private void register(WorkFlowStep step) {
		step.setStepId(String.valueOf(ids.incrementAndGet()));
		steps.put(step.getStepId(), step);
		if (step.getSubSteps() != null) {
			step.getSubSteps().forEach(this::register);
		}
	}

	@Override
	public void saveWorkFlow(IWorkFlowContext context, WorkFlowExecution workflowExecution) {
		// Ids are set before the execution is stored.
		workflowExecution.getBranches().forEach(this::register);
		executions.put(workflowExecution.getExecutionId(), workflowExecution);
	}

	@Override
	public WorkFlowExecution fetchWorkFlow(String executionId) {
		return executions.get(executionId);
	}

	@Override
	public void updateWorkFlowStatus(String executionId, WorkFlowStatus status, Date startedOn, Date completedOn,
			String errorMessage, boolean updateStartedOn) {
		// Only the status is kept. An unknown id makes executions.get return null, and the call
		// then throws NullPointerException.
		executions.get(executionId).setStatus(status);
	}

	@Override
	public void updateBranchStatus(String branchId, WorkFlowStatus branchStatus, String currentState, String previousState,
			Date startedOn, Date completedOn) {
		// A null status leaves the stored status as it is.
		if (branchStatus != null) {
			branches.get(branchId).setStatus(branchStatus);
		}
	}

	@Override
	public void updateStepStatus(String stepId, WorkFlowStatus stepStatus, String stateName, Date startedOn, Date completedOn) {
		if (stepStatus != null) {
			steps.get(stepId).setStatus(stepStatus);
		}
	}

	@Override
	public void saveStep(IWorkFlowContext workFlowContext, WorkFlowStep step) {
		// Gives the step and its sub-steps new ids from the counter.
		register(step);
	}

	@Override
	public void setContextAttribute(IWorkFlowContext context, String name, Object value) {
		executions.get(context.getExecutionId()).setContextAttribute(name, value);
	}

	@Override
	public Object getContextAttribute(IWorkFlowContext context, String name) {
		return executions.get(context.getExecutionId()).getContextAttribute(name);
	}

	@Override
	public void log(IWorkFlowContext context, Date logTime, String message, LogType logType) {
		// Kept as TYPE: message for tests to inspect.
		logs.add(logType + ": " + message);
	}

	@Override
	public WorkFlowStatus getWorkFlowStatus(String executionId) {
		return executions.get(executionId).getStatus();
	}

	@Override
	public void discardWorkflow(String executionId, IWorkFlowContext context) {
		executions.get(executionId).setStatus(WorkFlowStatus.DISCARDED);
	}

	@Override
	public void stopWorkflow(String executionId) {
		// The stop flag is kept apart from the status, and isWorkflowStopping reads only the flag.
		stopping.add(executionId);
		executions.get(executionId).setStatus(WorkFlowStatus.STOPPING);
	}

	@Override
	public boolean isWorkflowStopping(String executionId) {
		return stopping.contains(executionId);
	}

	@Override
	public void workflowStopped(String executionId) {
		stopping.remove(executionId);
		executions.get(executionId).setStatus(WorkFlowStatus.STOPPED);
	}

	@Override
	public void skipStep(IWorkFlowContext context, Integer stepSeqNo) {
		// Looks the step up by its sequence number written as text, the same form as the ids that
		// register assigns.
		steps.get(String.valueOf(stepSeqNo)).setStatus(WorkFlowStatus.SKIPPED);
	}

	@Override
	public List<Map<String, Object>> getRunningWorkflows() {
		List<Map<String, Object>> running = new ArrayList<>();
		for (WorkFlowExecution execution : executions.values()) {
			// Running means in progress or stopping; each row carries the execution id and the
			// status name.
			if (execution.getStatus() == WorkFlowStatus.IN_PROGRESS || execution.getStatus() == WorkFlowStatus.STOPPING) {
				Map<String, Object> row = new HashMap<>();
				row.put("EXECUTION_ID", execution.getExecutionId());
				row.put("STATUS", execution.getStatus().name());
				running.add(row);
			}
		}
		return running;
	}
}
