package com.syvitra.sdp.common.workflow.provider;

import com.syvitra.sdp.common.workflow.WorkFlowCondition;

import java.util.List;
import java.util.Map;

/**
 * This provides information on which branches need to be created and what data
 * must be passed to the steps of the branch.
 */
public interface IBranchDataProvider {
    public String getName();

    /**
     * Each entry returned describes one branch to create along with the data for its steps.
     */
    public List<ProviderBranchData> getBranches(Map<String, ? extends Object> params);

    /**
     * The condition that decides whether the provided branches may run in parallel.
     */
    public WorkFlowCondition getParallelExecutionCondition();
}
