/*
 * Bundles what one workflow execution needs while it runs: its internal context, state manager,
 * factory, execution record and listener, all fixed at construction. The execution id, the logging
 * calls and toString delegate to the internal context, so that context must be non-null. The class
 * also carries a one-way erroring flag.
 */
package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.test.IWorkFlowListener;
import com.syvitra.sdp.common.workflow.IInternalWorkFlowContext;
import com.syvitra.sdp.common.workflow.IWorkFlowStateManager;
import com.syvitra.sdp.common.workflow.WorkFlowExecution;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecutionContext {
	
	private static Logger logger = LogManager.getLogger(ExecutionContext.class);
	
	private IInternalWorkFlowContext workFlowContext;
	private IWorkFlowStateManager stateManager;
	private WorkFlowInfoFactory factory;
	private WorkFlowExecution workFlowExecution;
	private WorkFlowData workFlowData;
	private IWorkFlowListener workFlowListener;
	
	/**
	 * Starts false; markAsErroring only sets it to true, and nothing here resets it.
	 */
	private boolean workflowErroring = false;
	
	public ExecutionContext(IInternalWorkFlowContext workFlowContext,
			IWorkFlowStateManager stateManager,
			WorkFlowInfoFactory factory,
			WorkFlowExecution workFlowExecution,
			IWorkFlowListener workFlowListener) {
		super();
		this.workFlowContext = workFlowContext;
		this.stateManager = stateManager;
		this.factory = factory;
		this.workFlowExecution = workFlowExecution;
		this.workFlowListener = workFlowListener;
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

	public WorkFlowExecution getWorkFlowExecution() {
		return workFlowExecution;
	}

	public WorkFlowData getWorkFlowData() {
		return workFlowData;
	}
	
	public IWorkFlowListener getWorkFlowListener() {
		return workFlowListener;
	}

	/**
	 * Read through the context on each call rather than stored here.
	 */
	public String getExecutionId() {
		return this.workFlowContext.getExecutionId();
	}
	
	public void logMessage(String message) {
	    this.workFlowContext.logMessage(message);
	}

	public void logError(String message) {
	    this.workFlowContext.logError(message);
	}
	
	public void logWarning(String message) {
	    this.workFlowContext.logWarning(message);
	}
	
	public boolean isWorkflowErroring() {
		return workflowErroring;
	}

	/**
	 * Logs on every call, even when the flag is already set.
	 */
	public void markAsErroring() {
		logger.info("Marking workflow as erroring...");
		this.workflowErroring = true;
	}
	
	@Override
	public String toString() {
	    return workFlowContext.toString();
	}
}
