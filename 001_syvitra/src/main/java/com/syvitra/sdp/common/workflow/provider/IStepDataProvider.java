package com.syvitra.sdp.common.workflow.provider;

import com.syvitra.sdp.common.workflow.IWorkFlowContext;

import java.util.List;

/**
 * Provides the data from which steps are created dynamically, one step per
 * entry returned.
 */
public interface IStepDataProvider {
    /**
     * Results in the list of data from which steps need to be created
     */
    List<ProviderStepData> getSteps(IWorkFlowContext context);

    /**
     * The label assigned to the data from which steps are created.
     */
    public String getName();
}
