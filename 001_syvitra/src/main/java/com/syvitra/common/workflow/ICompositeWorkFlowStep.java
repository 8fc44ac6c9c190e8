package com.syvitra.common.workflow;

/**
 * A step whose child steps run between preexecute and postexecute.
 */
public interface ICompositeWorkFlowStep<IPT> extends IWorkFlowStep<IPT>
{
    /**
     * This method will be invoked before invoking the steps inside this step.
     * @param wfContext
     * @param input
     * @throws Exception
     */
    public void preexecute(IWorkFlowContext wfContext, IPT input) throws Exception;
    
    /**
     * This method will be invoke after all steps inside this step are executed successfully.
     * @param wfContext
     * @param input
     * @throws Exception
     */
    public void postexecute(IWorkFlowContext wfContext, IPT input) throws Exception;
}
