/*
 * Holds the runtime context of one branch: its definition, the execution it belongs to, and a link
 * to the parent branch's details. These links form a chain that step data lookups climb.
 */
package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.workflow.WorkFlowBranch;
import com.syvitra.sdp.common.workflow.WorkFlowExecution;

import java.util.HashMap;
import java.util.Map;

public class BranchDetails {
	
	private WorkFlowBranch branchInfo;
	private WorkFlowExecution workFlowInfo;
	private BranchDetails parentBranchDetails;

	private Map<String, Object> stepDataMap = new HashMap<String, Object>(); 

	public BranchDetails() {
		super();
	}
	
	public BranchDetails(WorkFlowBranch branchInfo,
			WorkFlowExecution workFlowInfo) {
		super();
		this.branchInfo = branchInfo;
		this.workFlowInfo = workFlowInfo;
	}

	public WorkFlowBranch getBranchInfo() {
		return branchInfo;
	}

	public void setBranchInfo(WorkFlowBranch branchInfo) {
		this.branchInfo = branchInfo;
	}

	public WorkFlowExecution getWorkFlowInfo() {
		return workFlowInfo;
	}

	public void setWorkFlowInfo(WorkFlowExecution workFlowInfo) {
		this.workFlowInfo = workFlowInfo;
	}

	public BranchDetails getParentBranchDetails() {
		return parentBranchDetails;
	}

	public void setParentBranchDetails(BranchDetails parentBranchDetails) {
		this.parentBranchDetails = parentBranchDetails;
	}

	/**
	 * Looks locally first, then up the parent chain. A null stored value counts as missing, so if
	 * the parent holds x=1 and this level holds x=null, the result is 1.
	 */
	public Object getStepData(String name) {
		Object res = stepDataMap.get(name);
		
		if(res != null){
			return res;
		}
		
		if(parentBranchDetails != null){
			return parentBranchDetails.getStepData(name);
		}
		
		return null;
	}

	public void setStepData(String name, Object data) {
		stepDataMap.put(name, data);
	}
	
}
