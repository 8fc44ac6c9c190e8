package com.syvitra.sdp.common.workflow;

/**
 * Context operations for internal use by the workflow engine.
 */
public interface IInternalWorkFlowContext extends IWorkFlowContext {

    /**
     * Lets the engine store data for the current step, which step code can only read.
     */
    void setStepData(String name, Object data);
}
