/*
 * Definition of a step that groups child step definitions, which may be simple steps, other
 * composites or references, and converts the whole tree into one runtime WorkFlowStep run by the
 * composite executor. Conversion recurses through each child's own toWorkFlowStep, so nested
 * composites yield nested sub-step lists. StepRef reuses this conversion for shared steps
 * registered by name.
 */
package com.syvitra.common.workflow.data;

import com.syvitra.common.workflow.StepCondition;
import com.syvitra.common.workflow.StepExecutionType;
import com.syvitra.common.workflow.WorkFlowStep;
import com.syvitra.common.workflow.provider.IStepDataProvider;

import java.util.ArrayList;
import java.util.List;

public class CompositeStepInfo implements IStepInfo
{
	private String name;
	
	private Long repeatDelay;
	
	private String className;
	
	private List<InitParam> initparams;
	
	private List<IStepInfo> steps;
	
	private IStepDataProvider dataProvider;
	
	private List<StepCondition> conditions;
	
	public CompositeStepInfo()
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

	public Long getRepeatDelay() 
	{
		return repeatDelay;
	}

	public void setRepeatDelay(Long repeatDelay) 
	{
		this.repeatDelay = repeatDelay;
	}

	public String getClassName() 
	{
		return className;
	}

	public void setClassName(String className) 
	{
		this.className = className;
	}

	public List<InitParam> getInitparams() 
	{
		return initparams;
	}

	public void setInitparam(List<InitParam> initparams) 
	{
		this.initparams = initparams;
	}

	public List<IStepInfo> getSteps() 
	{
		return steps;
	}

	public void setSteps(List<IStepInfo> steps) 
	{
		this.steps = steps;
	}
	
	/**
	 * The list is created lazily, and the typed add methods below all funnel here, so the order of
	 * calls is the order of children.
	 */
	public void addStep(IStepInfo step)
	{
		if(this.steps == null)
		{
			this.steps = new ArrayList<IStepInfo>();
		}
		
		this.steps.add(step);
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

	public IStepDataProvider getDataProvider() 
	{
		return dataProvider;
	}

	public void setDataProvider(IStepDataProvider dataProvider) 
	{
		this.dataProvider = dataProvider;
	}

	@Override
	public WorkFlowStep toWorkFlowStep(WorkFlowInfoFactory factory) 
	{
		WorkFlowStep workFlowStep = new WorkFlowStep(name, null, repeatDelay, className, initparams, null);
		
		List<WorkFlowStep> childSteps = new ArrayList<>();
		WorkFlowStep childStep = null;
		// The steps list must be non-null here, so at least one child must be added or set before
		// conversion.
		for(IStepInfo stepInfo : steps)
		{
			childStep = stepInfo.toWorkFlowStep(factory);
			
			// With a data provider, every converted child is flagged as a definition rather than a
			// directly run step.
			if(dataProvider != null)
			{
				childStep.setDefinition(true);
			}
			
			childSteps.add(childStep);
			// Each child gets a back link to this step, so a step nested two levels down can reach
			// the outer composite through its parent chain.
			childStep.setParentStep(workFlowStep);
		}
		
		workFlowStep.setExecutionType(StepExecutionType.COMPOSITE_STEP_EXECUTOR);
		workFlowStep.setSubSteps(childSteps);
		workFlowStep.setDataProvider(dataProvider);
		workFlowStep.setCondition(conditions);
		
		return workFlowStep;
	}

	public List<StepCondition> getConditions() 
	{
		return conditions;
	}

	public void setConditions(List<StepCondition> conditions) 
	{
		this.conditions = conditions;
	}
	
	public void addCondition(StepCondition condition)
	{
		if(conditions == null)
		{
			conditions = new ArrayList<>();
		}
		
		conditions.add(condition);
	}
	
	/**
	 * Mutates the passed condition by setting its skip flag before storing it.
	 */
	public void addSkipCondition(StepCondition condition)
	{
		condition.setSkip(true);
		addCondition(condition);
	}
}
