/*
 * Pairs a runtime workflow branch with the workflow execution it belongs to, as a plain holder;
 * StepDetails keeps one of these as the branch a step runs under.
 */
package com.syvitra.common.workflow.data;

import com.syvitra.common.workflow.WorkFlowBranch;
import com.syvitra.common.workflow.WorkFlowExecution;

public class BranchDetails
{
	private WorkFlowBranch branchInfo;
	private WorkFlowExecution workFlowInfo;
	
	public BranchDetails()
	{
	}

	/**
	 * Either argument may be null; nothing is checked or copied.
	 */
	public BranchDetails(WorkFlowBranch branchInfo,
			WorkFlowExecution workFlowInfo) 
	{
		this.branchInfo = branchInfo;
		this.workFlowInfo = workFlowInfo;
	}

	public WorkFlowBranch getBranchInfo() 
	{
		return branchInfo;
	}

	public void setBranchInfo(WorkFlowBranch branchInfo) 
	{
		this.branchInfo = branchInfo;
	}

	public WorkFlowExecution getWorkFlowInfo() 
	{
		return workFlowInfo;
	}

	public void setWorkFlowInfo(WorkFlowExecution workFlowInfo) 
	{
		this.workFlowInfo = workFlowInfo;
	}
}
