package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.workflow.WorkFlowBranch;
import com.syvitra.sdp.common.workflow.WorkFlowCondition;
import com.syvitra.sdp.common.workflow.WorkFlowExecution;
import com.syvitra.sdp.common.workflow.WorkFlowInitParam;
import com.syvitra.sdp.common.workflow.WorkFlowStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Represents the parsed workflow info xml document.
 * 
 *
 */
public class WorkFlowInfo
{
	/**
	 * Work flow name
	 */
	private String name;
	
	/**
	 * List of branches within the workflow.
	 */
	private List<IBranchInfo> branches;
	
	/**
	 * Optional initial step infor before execution of workflow.
	 */
	private SimpleStepInfo initStep;
	
	/**
	 * Work flow handler
	 */
	private String workFlowHandler;
	
	/**
	 * Auto resume setting of the workflow.
	 */
	private Integer autoResumeOn;
	
	/**
	 * Gets name of workflow
	 * @return
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets name of wrkflow.
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Returns list of branch info.
	 * @return
	 */
	public List<IBranchInfo> getBranches()
	{
		return branches;
	}
	
	/**
	 * Sets list of branch info
	 * @param branches
	 */
	public void setBranches(List<IBranchInfo> branches)
	{
		this.branches = branches;
	}
	
	public void addToBranchList(IBranchInfo branch)
	{
		if(branches == null)
		{
			branches = new ArrayList<>();
		}
		
		branches.add(branch);
	}
	
	public void addBranch(SimpleBranchInfo branch)
	{
		addToBranchList(branch);
	}
	
	public void addParallelBranch(ParallelBranchInfo parallelBranchInfo)
	{
		addToBranchList(parallelBranchInfo);
	}

	/**
	 * A composite branch is a parallel branch whose parallel-execute condition is the literal
	 * "false", so its steps are not run in parallel.
	 */
	public void addCompositeBranch(ParallelBranchInfo parallelBranchInfo)
	{
		parallelBranchInfo.setParallelExecuteCondition(new WorkFlowCondition("false"));
		addToBranchList(parallelBranchInfo);
	}
	
	/**
	 * Converts to workflow execution.
	 * @param factory
	 * @return
	 */
	public WorkFlowExecution toWorkFlowExecution(WorkFlowInfoFactory factory, WorkFlowInitParam initParam, Map<String, ? extends Object> initContextParams)
	{
		WorkFlowExecution workFlowExecution = new WorkFlowExecution();
		workFlowExecution.setName(name);
		workFlowExecution.setWorkFlowHandler(workFlowHandler);
		workFlowExecution.setAutoResumeOn(autoResumeOn);
		WorkFlowStep workFlowinitStep = null; 
		// Throws NullPointerException when no branch was added; branches are built in the order
		// they were added.
		for(IBranchInfo branch : getBranches())
		{
			WorkFlowBranch wbranch = branch.toWorkFlowBranch(factory, initContextParams);
			workFlowExecution.addBranch(wbranch);
		}
		// The init step is optional; null is stored when none was configured.
		if(initStep != null)
		{
		workFlowinitStep = initStep.toWorkFlowStep(factory);
		}
		workFlowExecution.setInitStep(workFlowinitStep);
		// initParam must not be null; its title becomes the execution title.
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
	
	public Integer getAutoResumeOn()
	{
		return autoResumeOn;
	}
	
	public void setAutoResumeOn(Integer autoResumeOn)
	{
		this.autoResumeOn = autoResumeOn;
	}
}
