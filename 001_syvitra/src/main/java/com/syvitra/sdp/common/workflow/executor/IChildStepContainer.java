package com.syvitra.sdp.common.workflow.executor;

import com.syvitra.sdp.common.workflow.WorkFlowStatus;

import java.util.List;

/**
 * Interface which is implemented by all step executors which can contain additional child steps in
 * their definition. This interface lists all the common functionalities provided by all such
 * containers.
 */
public interface IChildStepContainer
{
    /**
     * Returns the type of current step executor for which this instance is called. This return value
     * is used for logging.
     * 
     * @return String type of the step executor.
     */
    String getExecutorType();

    /**
     * Returns the name of current step executor for which this instance is called. This return value
     * is used for logging.
     * 
     * @return String name of the step executor.
     */
    String getName();

    /**
     * Returns list of Step executors of child steps for current step. This return value cannot be
     * null.
     * 
     * @return List of StepExecutor types.
     */
    List<StepExecutor> getChildExecutors();
    
    /**
     * Returns the index of current step which is being executed. While restarting step
     * executions, this index is used to handle all status from marked step until
     * current step.
     * 
     * @return Current step index.
     */
    int getCurrentStepIndex();

    /**
     * Returns the callback through which errors of this container are reported to its parent.
     * 
     * @return Parent executor callback.
     */
    IExecutorCallback getParentCallback();

    /**
     * Method to update engine state of current step execution, including the restart parameters
     * used when execution is restarted from a given step.
     * 
     * @param currentStepName
     *            Name of currently errored step (can be null if there is no error)
     * @param fromStep
     *            Name of new step from where execution to be restarted.
     * @param currentStepIndex
     *            New step index where execution is to be started.
     * @param currentStatus
     *            Overall status of current step execution. If the current step has not errored then
     *            overall status remains null.
     */
    void updateState(String currentStepName, String fromStep, int currentStepIndex,
                    WorkFlowStatus currentStatus);
}
