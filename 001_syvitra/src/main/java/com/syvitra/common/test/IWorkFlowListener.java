/*
 * Receives a workflow id when a workflow completes, errors or is discarded.
 */
package com.syvitra.common.test;

public interface IWorkFlowListener
{
    public void completed(String workFlowId);
    public void errored(String workFlowId);
    public void discarded(String workFlowId);
}
