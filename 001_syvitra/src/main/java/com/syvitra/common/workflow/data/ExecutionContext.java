/*
 * Bundles what a running workflow needs: the internal workflow context, the state manager, the
 * definition factory and the execution being run. Execution id, logging and toString are all
 * passed straight through to the workflow context, which therefore must be non-null for those
 * calls.
 */
package com.syvitra.common.workflow.data;

import com.syvitra.common.workflow.IInternalWorkFlowContext;
import com.syvitra.common.workflow.IWorkFlowStateManager;
import com.syvitra.common.workflow.WorkFlowExecution;

public class ExecutionContext 
{
	private IInternalWorkFlowContext workFlowContext;

	private IWorkFlowStateManager stateManager;
	
	private WorkFlowInfoFactory factory;
	
	private WorkFlowExecution workFlowExecution;
	
	private WorkFlowData workFlowData;
	
	/**
	 * The four values are set only here and have no setters, so they stay fixed for the context's
	 * lifetime.
	 */
	public ExecutionContext(
			IInternalWorkFlowContext workFlowContext, 
			IWorkFlowStateManager stateManager, 
			WorkFlowInfoFactory factory, 
			WorkFlowExecution workFlowExecution)
	{
		this.workFlowContext = workFlowContext;
		this.stateManager = stateManager;
		this.factory = factory;
		this.workFlowExecution = workFlowExecution;
	}
	
	public IInternalWorkFlowContext getWorkFlowContext() {
		return workFlowContext;
	}

	public IWorkFlowStateManager getStateManager() {
		return stateManager;
	}

	public WorkFlowInfoFactory getFactory() {
		return factory;
	}
	
	public WorkFlowExecution getWorkFlowExecution() 
	{
		return workFlowExecution;
	}

	public WorkFlowData getWorkFlowData() {
		return workFlowData;
	}
	
	public String getExecutionId()
	{
		return workFlowContext.getExecutionId();
	}
	
	public void logMessage(String message)
	{
		workFlowContext.logMessage(message);
	}
	
	public void logError(String message)
	{
		workFlowContext.logError(message);
	}
	
	public void logWarning(String message)
	{
		workFlowContext.logWarning(message);
	}
	
	public String toString()
	{
		return workFlowContext.toString();
	}
}
