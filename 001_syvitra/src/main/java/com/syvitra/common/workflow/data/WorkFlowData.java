/*
 * Registry of parsed definitions: workflows and shared composite steps, each kept in a map keyed
 * by its name.
 */
package com.syvitra.common.workflow.data;

import java.util.HashMap;
import java.util.Map;

public class WorkFlowData 
{
	private Map<String, WorkFlowInfo> workFlows = new HashMap<>();
	
	private Map<String, CompositeStepInfo> commonSteps = new HashMap<>();
	
	public WorkFlowData()
	{
	}

	public Map<String, WorkFlowInfo> getWorkFlows() 
	{
		return workFlows;
	}

	public void setWorkFlows(Map<String, WorkFlowInfo> workFlows) 
	{
		this.workFlows = workFlows;
	}
	
	public void addWorkFlow(WorkFlowInfo workflow)
	{
		// A second workflow with the same name replaces the first.
		workFlows.put(workflow.getName(), workflow);
	}
	
	public void addCommonStep(CompositeStepInfo stepInfo)
	{
		commonSteps.put(stepInfo.getName(), stepInfo);
	}

	public Map<String, CompositeStepInfo> getCommonSteps() 
	{
		return commonSteps;
	}

	/**
	 * Replaces the map outright; later addCommonStep calls write into the supplied map.
	 */
	public void setCommonSteps(Map<String, CompositeStepInfo> commonSteps) 
	{
		this.commonSteps = commonSteps;
	}

	public WorkFlowInfo getWorkFlowByName(String name)
	{
		return workFlows.get(name);
	}
}
