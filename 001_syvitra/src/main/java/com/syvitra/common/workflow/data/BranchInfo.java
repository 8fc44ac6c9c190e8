/*
 * Branch definition that collects step definitions in order and converts them into a runtime
 * WorkFlowBranch, asking each step to convert itself with the shared factory.
 */
package com.syvitra.common.workflow.data;

import com.syvitra.common.workflow.WorkFlowBranch;
import com.syvitra.common.workflow.WorkFlowStep;

import java.util.ArrayList;
import java.util.List;

public class BranchInfo extends AbstractBranchInfo
{
	private List<IStepInfo> steps;

	public List<IStepInfo> getSteps() 
	{
		return steps;
	}

	public void setSteps(List<IStepInfo> steps) 
	{
		this.steps = steps;
	}
	
	public void addStep(IStepInfo stepInfo)
	{
		// The list is created lazily, so a branch with nothing added keeps a null list.
		if(steps == null)
		{
			steps = new ArrayList<IStepInfo>();
		}
		
		steps.add(stepInfo);
	}
	
	public WorkFlowBranch toWorkFlowBranch(WorkFlowInfoFactory factory)
	{
		WorkFlowBranch branch = new WorkFlowBranch();
		branch.setName(getName());
		
		// At least one step must have been added or set first, since the list starts null; steps
		// keep their insertion order in the branch.
		for(IStepInfo step : getSteps())
		{
			WorkFlowStep wstep = step.toWorkFlowStep(factory);
			branch.addStep(wstep);
		}
		
		return branch;
	}
	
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
}
