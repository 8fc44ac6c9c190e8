/*
 * Callback interface whose single hook receives a discarded execution's id and context.
 */
package com.syvitra.sdp.common.test;

import com.syvitra.sdp.common.workflow.IWorkFlowContext;

public interface IWorkFlowHandler {
    
    public void onDiscard(String executionId,IWorkFlowContext context);
}
