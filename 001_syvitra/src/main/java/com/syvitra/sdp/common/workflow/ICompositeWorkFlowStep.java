/*
 * Step type offering preexecute and postexecute hooks, each given context and input and allowed to
 * throw.
 */
package com.syvitra.sdp.common.workflow;

public interface ICompositeWorkFlowStep<IPT> extends IWorkFlowStep<IPT> {
    
    public void preexecute(IWorkFlowContext context,IPT input) throws Exception;
    public void postexecute(IWorkFlowContext context,IPT input) throws Exception;
}
