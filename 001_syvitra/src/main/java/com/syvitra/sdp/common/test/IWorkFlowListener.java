/*
 * Callbacks keyed by execution id for completion, error, discard and stop, plus a per-step
 * callback given the context and step details.
 */
package com.syvitra.sdp.common.test;

import com.syvitra.sdp.common.workflow.IWorkFlowContext;
import com.syvitra.sdp.common.workflow.data.StepDetails;

public interface IWorkFlowListener {

    void completed(String executionId);

    void errored(String executionId);

    void discarded(String executionId);

    void stepCompleted(IWorkFlowContext context, StepDetails details);
    
    void stopped(String executionId);
    
}
