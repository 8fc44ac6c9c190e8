/*
 * Describes a branch whose child branches are declared up front and grouped under a parallel
 * parent. Through the inherited entry point, a data provider expands it into one copy per provider
 * item. Each copy rebuilds every declared child through that child's own public entry point and
 * keeps the item data as step attributes.
 */
package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.workflow.BranchExecutionType;
import com.syvitra.sdp.common.workflow.WorkFlowBranch;
import com.syvitra.sdp.common.workflow.WorkFlowCondition;
import com.syvitra.sdp.common.workflow.provider.IBranchDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParallelBranchInfo extends AbstractBranchInfo implements IBranchInfo {
	
	private List<IBranchInfo> branches;
	/**
	 * Used as the branch name when none is set.
	 */
	private String name = "default";
	private WorkFlowCondition parallelExecuteCondition;

	private IBranchDataProvider dataProvider;
	
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<IBranchInfo> getBranches() {
		return branches;
	}

	public void setBranches(List<IBranchInfo> branches) {
		this.branches = branches;
	}
	
	public void addToBranchList(IBranchInfo branchInfo){
		if(branches == null){
			branches = new ArrayList<IBranchInfo>();
		}
		
		branches.add(branchInfo);
	}
	
	public void addBranch(SimpleBranchInfo branchInfo){
		addToBranchList(branchInfo);
	}
	
	public void addParallelBranch(ParallelBranchInfo parallelBranchInfo){
		addToBranchList(parallelBranchInfo);
	}
	
	/**
	 * Changes the passed info in place, replacing any parallel-execute condition it had with one
	 * made from "false", then adds it like any other branch.
	 */
	public void addCompositeBranch(ParallelBranchInfo parallelBranchInfo){
		parallelBranchInfo.setParallelExecuteCondition(new WorkFlowCondition("false"));
		addToBranchList(parallelBranchInfo);
	}

	@Override
	protected WorkFlowBranch toWorkFlowBranch(String name, WorkFlowInfoFactory factory, Map<String, Object> stepDataMap, Map<String, ? extends Object> initContextParams) {
		WorkFlowBranch wfBranch = new WorkFlowBranch();
		wfBranch.setName(name);
		
		List<WorkFlowBranch> childBranches = new ArrayList<WorkFlowBranch>();
		
		WorkFlowBranch childBranch = null;
		// branches must be non-null. Children receive initContextParams rather than this level's
		// stepDataMap, so each child's own data provider sees the same context parameters as this
		// one.
		for(IBranchInfo branchInfo : branches){
			childBranch = branchInfo.toWorkFlowBranch(factory, initContextParams);
			childBranches.add(childBranch);				
			childBranch.setParentBranch(wfBranch);
		}
		
		wfBranch.setExecutionType(BranchExecutionType.PARALLEL_BRANCH_EXECUTOR);
		wfBranch.setSubBranches(childBranches);
		wfBranch.setParallelExecuteCondition(parallelExecuteCondition);
		wfBranch.setStepAttributes(stepDataMap);
		
		return wfBranch;
	}

	public WorkFlowCondition getParallelExecuteCondition() {
		return parallelExecuteCondition;
	}

	public void setParallelExecuteCondition(
			WorkFlowCondition parallelExecuteCondition) {
		this.parallelExecuteCondition = parallelExecuteCondition;
	}

	@Override
	public IBranchDataProvider getDataProvider() {
		return dataProvider;
	}

	public void setDataProvider(IBranchDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}
	
}
