package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.workflow.WorkFlowCondition;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.provider.IStepDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * Represents the parsed xml which is used to represent a common step used as a
 * step reference. Used within a branch.
 * 
 *
 */
public class StepRef implements IStepInfo
{
	/**
	 * Referenced common step name.
	 */
	private String reference;

	/**
	 * Name to reference this step.
	 */
	private String name;
	
	/**
	 * Any initial params.
	 */
	private List<InitParam> initparams;
	
	/**
	 * Class name of step
	 */
	private String className;
	
	private IStepDataProvider dataProvider;
	
	private List<WorkFlowCondition> conditions;
	
	private Map<String, String> extraProperties;
	
	/**
	 * Sets referenced common step.
	 * @param reference
	 */
	public void setReference(String reference)
	{
		this.reference = reference;
	}
	
	/**
	 * Returns referenced common step.
	 * @return
	 */
	public String getReference()
	{
		return reference;
	}
	
	/**
	 * Gets name used to reference this step.
	 * @return
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Name to be used to reference step in branch.
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gets init params.
	 * @return
	 */
	public List<InitParam> getInitparams()
	{
		return initparams;
	}

	@Override
	public WorkFlowStep toWorkFlowStep(WorkFlowInfoFactory factory)
	{
		// A reference with no matching common step yields null and the next line throws
		// NullPointerException.
		CompositeStepInfo compositeStep = factory.getCommonStepByName(reference);
		WorkFlowStep workFlowStep = compositeStep.toWorkFlowStep(factory);
		
		// With a data provider, the referenced composite must have sub-steps; each is marked as a
		// definition rather than run directly.
		if(dataProvider != null)
		{
			if(CollectionUtils.isEmpty(workFlowStep.getSubSteps()))
			{
				throw new IllegalStateException("Step-ref " + this + " has data-provider refers to composite-step '" 
							+ reference + "' which dont have sub-steps");
			}
			
			for(WorkFlowStep step : workFlowStep.getSubSteps())
			{
				step.setDefinition(true);
			}
		}
		
		// These overwrite what the common step produced, so a null name, class name or init params
		// here replaces its values with null.
		workFlowStep.setName(name);
		workFlowStep.setClassName(className);
		workFlowStep.setReference(reference);
		// Keeps the common step's class name separately so getStepDefinitionInstance can build it.
		workFlowStep.setDefClassName(compositeStep.getClassName());
		workFlowStep.setInitparams(initparams);
		workFlowStep.setDataProvider(dataProvider);
		workFlowStep.setCondition(conditions);
		workFlowStep.setExtraProperties(extraProperties);
		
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

	/**
	 * Set the init params
	 * @param initparams
	 */
	public void setInitparams(List<InitParam> initparams)
	{
		this.initparams = initparams;
	}
	
	/**
	 * Adds a init param
	 * @param param
	 */
	public void addInitParam(InitParam param)
	{
		if(initparams == null)
		{
			initparams = new ArrayList<>();
		}
		
		initparams.add(param);
	}

	public IStepDataProvider getDataProvider()
	{
		return dataProvider;
	}
	
	public void setDataProvider(IStepDataProvider dataProvider)
	{
		this.dataProvider = dataProvider;
	}

	public List<WorkFlowCondition> getConditions()
	{
		return conditions;
	}
	
	public void setConditions(List<WorkFlowCondition> conditions)
	{
		this.conditions = conditions;
	}
	
	public void addCondition(WorkFlowCondition condition)
	{
		if(conditions == null)
		{
			conditions = new ArrayList<>();
		}

		conditions.add(condition);
	}
	
	public void addSkipCondition(WorkFlowCondition condition)
	{
		condition.setSkip(true);
		addCondition(condition);
	}

	public void addStartupCondition(WorkFlowCondition condition)
	{
		condition.setForStartup(true);
		addCondition(condition);
	}
	
	public Map<String, String> getExtraProperties()
	{
		return extraProperties;
	}
	
	public void setExtraProperties(Map<String, String> extraProperties)
	{
		this.extraProperties = extraProperties;
	}
	
	public void addExtraProperty(String name, String value)
	{
		if(extraProperties == null)
		{
			extraProperties = new HashMap<>();
		}
		
		extraProperties.put(name, value);
	}
}
