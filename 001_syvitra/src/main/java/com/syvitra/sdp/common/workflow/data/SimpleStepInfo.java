/*
 * Holds one simple step parsed from the workflow configuration: its name, class name, optional
 * repeat delay, init params, data provider, conditions and extra string properties. The setters
 * and the lazy add methods fill these fields. toWorkFlowStep then copies them into a WorkFlowStep
 * that uses the simple step executor. The skip and startup adders mark a condition before storing
 * it in the same list as ordinary conditions.
 */
package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.workflow.StepExecutionType;
import com.syvitra.sdp.common.workflow.WorkFlowCondition;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.provider.IStepDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleStepInfo implements IStepInfo
{
	private String name;

	/**
	 * Nullable; it is passed unchanged to the WorkFlowStep constructor.
	 */
	private Long repeatDelay;
	
	private String className;

	private List<InitParam> initparams;
	
	private IStepDataProvider dataProvider;
	
	private List<WorkFlowCondition> conditions;
	
	private Map<String, String> extraProperties;

	@Override
	public String getName()
	{
		return name;
	}
	
	/**
	 * Name of step.
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Sets repeat delay.
	 * @param repeatDelay
	 */
	public void setRepeatDelay(Long repeatDelay)
	{
		this.repeatDelay = repeatDelay;
	}
	
	/**
	 * Returns repeat delay.
	 * @return
	 */
	public Long getRepeatDelay()
	{
		return repeatDelay;
	}
	
	/**
	 * Class name of workflow step.
	 * @return
	 */
	public String getClassName()
	{
		return className;
	}

	/**
	 * Sets class name.
	 * @param className
	 */
	public void setClassName(String className)
	{
		this.className = className;
	}

	/**
	 * Returns init param list of step.
	 * @return
	 */
	public List<InitParam> getInitparams()
	{
		return initparams;
	}

	/**
	 * Sets init params of step.
	 * @param initparam
	 */
	public void setInitparams(List<InitParam> initparam)
	{
		this.initparams = initparam;
	}
	
	/**
	 * Adds intit param 
	 * @param initParam
	 */
	public void addInitParam(InitParam initParam)
	{
		// Creates the list on first use. After setInitparams, params are appended to the caller's
		// list.
		if(initparams == null)
		{
			initparams = new ArrayList<>();
		}
		
		initparams.add(initParam);
	}

	public IStepDataProvider getDataProvider()
	{
		return dataProvider;
	}
	
	public void setDataProvider(IStepDataProvider dataProvider)
	{
		this.dataProvider = dataProvider;
	}
	
	/**
	 * Passes null for the second and sixth constructor arguments, and hands over this object's own
	 * init param list, condition list and property map. A null field stays null on the built step.
	 */
	@Override
	public WorkFlowStep toWorkFlowStep(WorkFlowInfoFactory factory)
	{
		WorkFlowStep workFlowStep = new WorkFlowStep(name, null, repeatDelay, className, initparams, null);
		workFlowStep.setDataProvider(dataProvider);
		workFlowStep.setExecutionType(StepExecutionType.SIMPLE_STEP_EXECUTOR);
		workFlowStep.setCondition(conditions);
		workFlowStep.setExtraProperties(extraProperties);
		
		return workFlowStep;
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
		// Creates the list on first use, so a step with no conditions passes null to setCondition.
		if(conditions == null)
		{
			conditions = new ArrayList<>();
		}
		
		conditions.add(condition);
	}
	
	public void addSkipCondition(WorkFlowCondition condition)
	{
		// Sets the skip flag on the caller's condition object itself before storing it. The same
		// object shared elsewhere sees the change.
		condition.setSkip(true);
		addCondition(condition);
	}

	public void addStartupCondition(WorkFlowCondition condition)
	{
		// Sets the startup flag on the passed condition, then stores it alongside the other
		// conditions.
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
			// A HashMap, so adding the same name again replaces the earlier value.
			extraProperties = new HashMap<>();
		}
		
		extraProperties.put(name, value);
	}
	
}
