/*
 * Turns a branch description into a WorkFlowBranch. The final entry point asks the subclass for
 * its name and data provider. Without a provider, the subclass builds the branch directly with
 * null step data. With one, the factory customizes the provider, the provider is asked for its
 * branch items, and each item becomes a child branch built by the subclass under a parallel
 * parent.
 */
package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.SyvitraCommonUtils;
import com.syvitra.sdp.common.workflow.BranchExecutionType;
import com.syvitra.sdp.common.workflow.WorkFlowBranch;
import com.syvitra.sdp.common.workflow.provider.IBranchDataProvider;
import com.syvitra.sdp.common.workflow.provider.ProviderBranchData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractBranchInfo implements IBranchInfo{

	private WorkFlowBranch toWorkFlowBranch(String name, WorkFlowInfoFactory factory, IBranchDataProvider dataProvider, Map<String, ? extends Object> initContextParams) {
		
		if(dataProvider == null) {
			return toWorkFlowBranch(name, factory, (Map<String, Object>) null, initContextParams);
		}
		
		WorkFlowBranch wfBranch = new WorkFlowBranch();
		wfBranch.setName(name);
		
		// Customization runs before getBranches, so the factory gets the provider before the
		// provider is asked for items.
		factory.customize(dataProvider);
		
		List<ProviderBranchData> branchData = dataProvider.getBranches(initContextParams);
		List<WorkFlowBranch> childBranches = new ArrayList<WorkFlowBranch>();
		
		WorkFlowBranch childBranch = null;
		for(ProviderBranchData data : branchData){
			// Child names join the parent and item names, so deploy and east give deploy-east; the
			// item's data is wrapped in a map built with the provider's name.
			childBranch = toWorkFlowBranch(name + "-" + data.getName(), factory, SyvitraCommonUtils.toMap(dataProvider.getName(), data.getData()), initContextParams);
			childBranches.add(childBranch);				
			childBranch.setParentBranch(wfBranch);
		}
		
		wfBranch.setExecutionType(BranchExecutionType.PARALLEL_BRANCH_EXECUTOR);
		wfBranch.setSubBranches(childBranches);
		wfBranch.setParallelExecuteCondition(dataProvider.getParallelExecutionCondition());
		
		return wfBranch;
	}
	
	@Override
	public final WorkFlowBranch toWorkFlowBranch(WorkFlowInfoFactory factory, Map<String, ? extends Object> stepDataMap) {
		return toWorkFlowBranch(getName(), factory, getDataProvider(), stepDataMap);
	}

	protected abstract String getName();
	protected abstract IBranchDataProvider getDataProvider();
	protected abstract WorkFlowBranch toWorkFlowBranch(String name, WorkFlowInfoFactory factory, Map<String, Object> stepDataMap, Map<String, ? extends Object> initContextParams);
}
