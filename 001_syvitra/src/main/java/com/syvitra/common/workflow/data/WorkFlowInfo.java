/*
 * Top-level workflow definition: a name, ordered branch definitions, an optional init step and a
 * handler class name. toWorkFlowExecution turns it into a runtime WorkFlowExecution, converting
 * each branch and the init step through the factory, and attaches the caller's init parameters.
 */
package com.syvitra.common.workflow.data;

import com.syvitra.common.workflow.WorkFlowBranch;
import com.syvitra.common.workflow.WorkFlowExecution;
import com.syvitra.common.workflow.WorkFlowInitParam;
import com.syvitra.common.workflow.WorkFlowStep;

import java.util.ArrayList;
import java.util.List;

public class WorkFlowInfo 
{
	private String name;
	
	private List<BranchInfo> branches;
	
	private SimpleStepInfo initStep;
	
	private String workFlowHandler;
	
	public WorkFlowInfo()
	{
	}
	
	public String getName() 
	{
		return name;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}
	
	public List<BranchInfo> getBranches() 
	{
		return branches;
	}
	
	public void setBranches(List<BranchInfo> branches) 
	{
		this.branches = branches;
	}
	
	/**
	 * Lazily creates the list; branches keep the order they are added in.
	 */
	public void addBranch(BranchInfo branch)
	{
		if(branches == null)
		{
			branches = new ArrayList<BranchInfo>();
		}
		
		branches.add(branch);
	}
	
	public WorkFlowExecution toWorkFlowExecution(WorkFlowInfoFactory factory, WorkFlowInitParam initParam)
	{
		WorkFlowExecution workFlowExecution = new WorkFlowExecution();
		workFlowExecution.setName(name);
		workFlowExecution.setWorkFlowHandler(workFlowHandler);
		
		WorkFlowStep workFlowinitStep = null;
		
		// Branches must have been added or set before conversion, as the list starts null.
		for(BranchInfo branch : getBranches())
		{
			WorkFlowBranch wbranch = branch.toWorkFlowBranch(factory);
			workFlowExecution.addBranch(wbranch);
		}
		
		// Without an init step, the execution's init step is explicitly set to null.
		if(initStep != null)
		{
			workFlowinitStep = initStep.toWorkFlowStep(factory);
		}
		
		workFlowExecution.setInitStep(workFlowinitStep);
		
		// initParam must be non-null, as its title is read here and the object itself is stored on
		// the execution.
		workFlowExecution.setTitle(initParam.getTitle());
		workFlowExecution.setWorkFlowInitParams(initParam);
		
		return workFlowExecution;
	}

	public SimpleStepInfo getInitStep() 
	{
		return initStep;
	}

	public void setInitStep(SimpleStepInfo initStep) 
	{
		this.initStep = initStep;
	}

	public String getWorkFlowHandler() 
	{
		return workFlowHandler;
	}

	public void setWorkFlowHandler(String workFlowHandler) 
	{
		this.workFlowHandler = workFlowHandler;
	}
}
