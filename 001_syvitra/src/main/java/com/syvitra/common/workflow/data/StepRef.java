/*
 * Definition of a step that reuses a shared composite step registered by name, overriding its
 * name, class, init params, data provider and conditions with its own values. Conversion builds
 * the referenced composite's tree first, then stamps these overrides on the resulting root step.
 */
package com.syvitra.common.workflow.data;

import com.syvitra.common.workflow.StepCondition;
import com.syvitra.common.workflow.WorkFlowStep;
import com.syvitra.common.workflow.provider.IStepDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class StepRef implements IStepInfo
{
	private String reference;
	
	private String name;
	
	private List<InitParam> initparams;
	
	private String className;
	
	private IStepDataProvider dataProvider;
	
	private List<StepCondition> conditions;
	
	public String getReference() 
	{
		return reference;
	}

	public void setReference(String reference) 
	{
		this.reference = reference;
	}

	@Override
	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public List<InitParam> getInitparams() 
	{
		return initparams;
	}

	@Override
	public WorkFlowStep toWorkFlowStep(WorkFlowInfoFactory factory) 
	{
		// The reference must name a common step loaded into the factory; the lookup returns null
		// otherwise and the conversion below cannot proceed.
		CompositeStepInfo compositeStep = factory.getCommonStepByName(reference);
		
		WorkFlowStep workFlowStep = compositeStep.toWorkFlowStep(factory);
		
		// A data provider on the reference turns every direct sub-step into a definition, which
		// requires the referenced composite to have at least one child; an empty or null sub-step
		// list throws.
		if(dataProvider != null)
		{
			if(CollectionUtils.isEmpty(workFlowStep.getSubSteps()))
			{
				throw new IllegalStateException("Step-ref " + this + " has data-provider"
						+ " refers to composite-step '" + reference + "' which dont have sub-steps");
			}
			
			for(WorkFlowStep step : workFlowStep.getSubSteps())
			{
				step.setDefinition(true);
			}
		}
		
		// These setters replace whatever the composite conversion put on the root, including its
		// data provider and conditions, even when this reference's values are null.
		workFlowStep.setName(name);
		workFlowStep.setClassName(className);
		workFlowStep.setReference(reference);
		// Keeps the composite's own class name as the definition class, while the class name set
		// above comes from this reference.
		workFlowStep.setDefClassName(compositeStep.getClassName());
		workFlowStep.setInitparams(initparams);
		workFlowStep.setDataProvider(dataProvider);
		workFlowStep.setCondition(conditions);
		
		return workFlowStep;
	}

	public String getClassName() 
	{
		return className;
	}

	public void setClassName(String className) 
	{
		this.className = className;
	}

	public void setInitparams(List<InitParam> initparams) 
	{
		this.initparams = initparams;
	}

	public void addInitParam(InitParam param)
	{
		if(this.initparams == null)
		{
			this.initparams = new ArrayList<>();
		}
		
		this.initparams.add(param);
	}
	
	public IStepDataProvider getDataProvider() 
	{
		return dataProvider;
	}

	public void setDataProvider(IStepDataProvider dataProvider) 
	{
		this.dataProvider = dataProvider;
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
	
	public void addSkipCondition(StepCondition condition)
	{
		condition.setSkip(true);
		addCondition(condition);
	}
}
