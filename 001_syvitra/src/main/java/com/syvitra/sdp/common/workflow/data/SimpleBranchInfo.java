/*
 * Holds one branch parsed from the workflow configuration, as a name plus an ordered list of step
 * infos. Steps can be added through the typed adders, which all funnel into addStep, or set as a
 * whole list. toWorkFlowBranch then turns each step into a WorkFlowStep through the factory and
 * builds a branch that always runs sequentially.
 */
package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.workflow.BranchExecutionType;
import com.syvitra.sdp.common.workflow.WorkFlowBranch;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.provider.IBranchDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents the parsed xml which is used to represent branch
 * 
 *
 */
public class SimpleBranchInfo extends AbstractBranchInfo implements IBranchInfo
{
	/**
	 * Stays "default" until setName is called.
	 */
	private String name = "default";

	private List<IStepInfo> steps;
	
	private IBranchDataProvider dataProvider;

	/* (non-Javadoc)
	 * @see com.syvitra.sdp.common.workflow.data.IBranchInfo#getName()
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Name of this branch.
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Sets steps.
	 * @param steps
	 */
	public void setSteps(List<IStepInfo> steps)
	{
		this.steps = steps;
	}
	
	/**
	 * Return list of step infos.
	 * @return
	 */
	public List<IStepInfo> getSteps()
	{
		return steps;
	}
	
	/**
	 * Adds step info.
	 * @param stepInfo
	 */
	public void addStep(IStepInfo stepInfo)
	{
		// Creates the list on first use. After setSteps, new steps are appended to the list the
		// caller supplied.
		if(steps == null)
		{
			steps = new ArrayList<>();
		}
		
		steps.add(stepInfo);
	}
	
	/**
	 * The branch name comes from the name parameter, not from the name field. Steps are converted
	 * in list order, so their execution order is their order of addition. initContextParams is not
	 * used here.
	 */
	@Override
	protected WorkFlowBranch toWorkFlowBranch(String name, WorkFlowInfoFactory factory, Map<String, Object> stepDataMap, Map<String, ? extends Object> initContextParams)
	{
		WorkFlowBranch branch = new WorkFlowBranch();
		branch.setName(name);
		
		for(IStepInfo step : getSteps())
		{
			WorkFlowStep wstep = step.toWorkFlowStep(factory);
			branch.addStep(wstep);
		}
		
		//simple branch always executes sequentially
		branch.setExecutionType(BranchExecutionType.SEQUENTIAL_BRANCH_EXECUTOR);
		
		branch.setStepAttributes(stepDataMap);
		return branch;
	}

	/**
	 * The simple, composite and reference adders differ only in parameter type, and each one
	 * appends through addStep.
	 */
	public void addSimpleStep(SimpleStepInfo simpleStepInfo)
	{
		addStep(simpleStepInfo);
	}
	
	public void addCompositeStep(CompositeStepInfo compositeStepInfo)
	{
		addStep(compositeStepInfo);
	}

	public void addStepRef(StepRef stepRef)
	{
		addStep(stepRef);
	}
	
	@Override
	public IBranchDataProvider getDataProvider()
	{
		return dataProvider;
	}
	
	public void setDataProvider(IBranchDataProvider dataProvider)
	{
		this.dataProvider = dataProvider;
	}
}
