package com.syvitra.sdp.common.workflow;

import java.util.Date;
import java.util.Map;

public interface IWorkFlowContext {

	public String getExecutionId();

	/**
	 * Whether this step proceeds depends on the returned flag.
	 */
	public WorkFlowExecution getWorkFlowExecution();

	public void setMemoryAttribute(String name, Object value);

	public Object getMemoryAttribute(String name);

	public void setStepMemoryAttribute(String name, Object value);

	/**
	 * Step memory attributes are stored under name_<step_id>
	 */
	public Object getStepMemoryAttribute(String name);

	public void setParentStepMemoryAttribute(String name, Object value);

	public Object getParentStepMemoryAttribute(String name);

	/**
	 * Get the step data stored for the current step.
	 */
	public Object getStepData(String name);

	public void setAttribute(String name, Object value);

	/**
	 * Looks in the in-memory cache first, then asks the state manager and caches a non-null
	 * result.
	 */
	public Object getAttribute(String name);

	/**
	 * Throws IllegalStateException when no step is running on this thread.
	 */
	public void setStepAttribute(String name, Object value);

	/**
	 * Step attributes are stored under name_<step_id>
	 */
	public Object getStepAttribute(String name);

	/**
	 * Throws IllegalStateException when the current step has no parent branch.
	 */
	public void setBranchAttribute(String name, Object value);

	/**
	 * Branch-attributes are stored as name@brnch_ + branch_id;
	 */
	public Object getBranchAttribute(String name);

	/**
	 * Writes under the parent step's key; throws when there is no parent step.
	 */
	public void setParentStepAttribute(String name, Object value);

	public Object getParentStepAttribute(String name);

	/**
	 * Get the attribute value after acquiring lock on the attribute.
	 */
	public Object lockAndGetAttribute(String attributeName);

	/**
	 * Store the attribute value before releasing lock.
	 */
	public void setAndReleaseAttribute(String attributeName, Object value);

	public void logMessage(String message);

	public void logError(String message);

	public void logWarning(String message);

	public WorkFlowStep getCurrentStep();

	public WorkFlowBranch getCurrentBranch();

	public String getCurrentStepId();

	public String getParentStepId();

	public String getCurrentBranchId();

	public Date getStartTime();

	/**
	 * The returned map is the live cache, not a copy.
	 */
	public Map<String, Object> getAttributes();

	public Map<String, Object> getMemoryAttributes();
}
