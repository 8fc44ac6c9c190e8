package com.syvitra.common.workflow;

import java.util.Date;

public interface IWorkFlowStateManager
{
    /**
     * Creates or updates a workflow execution. If the execution already exist with the request Id, updates it.
     * @param execution The workflow execution to be creating/updating.
     */
    public void saveWorkFlow(IWorkFlowContext wfContext, WorkFlowExecution execution);
    
    /**
     * Retrieves a workflow execution from this state manager. 
     * @param executionId The id of the workflow execution to be retrieved.
     * @return The workflow execution, if it exists in data store, else null.
     */
    public WorkFlowExecution fetchWorkFlow(String executionId);
    
    /**
     * Updates the status for a workflow. If so desired, this method can update the start and end times.
     * @param executionId the executionId whose status is changed
     * @param status the status to be set
     * @param startTime the start time. If null, it is ignored.
     * @param endTime the end time. If null, it is ignored.
     */
    public void updateWorkFlowStatus(String executionId,  WorkFlowStatus status, Date startTime, Date endTime);
    
    /**
     * Updates the status for branch. 
     * @param executionId
     * @param status
     * @param branchId
     * @param parentStepId
     * @param startTime
     * @param endTime
     */
    public void updateBranchStatus(String executionId, WorkFlowStatus status, String branchId, String parentStepId, Date startTime, Date endTime);
    
    /**
     * Updates the status for a step.
     * @param executionId
     * @param stepId
     * @param startTime
     * @param endTime
     */
    public void updateStepStatus(String executionId, WorkFlowStatus status, String stepId, Date startTime, Date endTime);
    
    /**
     * Saves an update to the WorkFlowStep state. If a workflow step has already been executed once, it may be re-executed
     * after subsequent failure, in which case it needs to retain the previous state in execution and create the new state accordingly.
     * @param wfContext
     * @param step
     */
    public void saveStep(IWorkFlowContext wfContext, WorkFlowStep step);
    
    /**
     * Updates or creates an attribute with the value in context for given executionId.
     * The context can be ignored if it is not needed.
     * @param wfContext
     * @param name
     * @param value
     */
    public void setContextAttribute(IWorkFlowContext wfContext, String name, Object value);
    
    /**
     * Retrieves an attribute for given executionId from the persistent store.
     * @param wfContext
     * @param name
     * @return
     */
    public Object getContextAttribute(IWorkFlowContext wfContext, String name);
    
    /**
     * Logs a message under the execution information.
     * @param wfContext
     * @param now the timestamp of logged message
     * @param message the message to be logged.
     * @param type The type of the log message
     */
    public void log(IWorkFlowContext wfContext, Date now, String message, LogType type);  
    
    /**
     * Gets the current status for a workflow
     * @return WorkFlowStatus
     */
    public WorkFlowStatus getWorkFlowStatus(String executionId);
    
    /**
     * Retrieves a workflow, resets it's execution and its step's info. The workflow should then be run to actual execution.
     * @param executionId The id of the workflow execution to be reset.
     */
    public void resetWorkFlow(String executionId);

    /**
     * Retrieves a workflow, updates its execution status to DISCARDED which prevents further execution and
     * returns and triggers IWorkFlowHandler.onDiscard(workFlowId, wfContext) on the same.
     * @param executionId The id of the workflow execution to be discarded.
     */
    public void discardWorkflow(String executionId, IWorkFlowContext context);

}
