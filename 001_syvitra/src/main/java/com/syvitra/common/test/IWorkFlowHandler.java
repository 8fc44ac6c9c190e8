/*
 * Callback that receives an execution id and its workflow context on discard.
 */
package com.syvitra.common.test;

import com.syvitra.common.workflow.IWorkFlowContext;

public interface IWorkFlowHandler
{
    public void onDiscard(String executionId , IWorkFlowContext wfContext);
}
