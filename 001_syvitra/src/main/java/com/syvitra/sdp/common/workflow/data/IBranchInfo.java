/*
 * Contract for building a WorkFlowBranch from a factory and a map of context parameters.
 */
package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.workflow.WorkFlowBranch;

import java.util.Map;

public interface IBranchInfo{
	WorkFlowBranch toWorkFlowBranch(WorkFlowInfoFactory factory, Map<String, ? extends Object> stepDataMap);
}
