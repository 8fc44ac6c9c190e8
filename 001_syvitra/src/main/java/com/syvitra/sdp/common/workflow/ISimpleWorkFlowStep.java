package com.syvitra.sdp.common.workflow;

/**
 * A workflow step to which only input parameter is passed.
 *
 * @param <IPT> Input parameter
 */
public interface ISimpleWorkFlowStep<IPT> extends IWorkFlowStep<IPT> {

    /**
     * Runs the step with its input.
     */
    boolean execute(IWorkFlowContext context,IPT input) throws Exception ;

}
