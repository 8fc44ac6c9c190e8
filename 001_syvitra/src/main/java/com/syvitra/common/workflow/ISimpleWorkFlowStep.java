package com.syvitra.common.workflow;

/**
 * A step run as one unit of logic.
 */
public interface ISimpleWorkFlowStep<IPT> extends IWorkFlowStep<IPT>
{
    /**
     * Invoked to execute the actual step logic.
     * @param wfContext the context associated with this workflow.
     * @param input The input, if any, for this step.
     * @return whether the execution is continued.
     */
    public boolean execute(IWorkFlowContext wfContext, IPT input) throws Exception;
}
