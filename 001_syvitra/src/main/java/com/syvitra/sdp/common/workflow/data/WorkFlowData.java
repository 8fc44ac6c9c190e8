package com.syvitra.sdp.common.workflow.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This is the object representation of data loaded from the xml file.
 * This contains the list of workflows and common steps defined over various xml files.
 * 
 *
 */
public class WorkFlowData
{
	/**
	 * List of workflows associated with name.
	 */
	private Map<String, WorkFlowInfo> workFlows = new HashMap<>();
	
	/**
	 * List of commons steps used across the workflows all the workflow configuration files.
	 */
	private Map<String, CompositeStepInfo> commonSteps = new HashMap<>();
	
	
	/**
	 * Gets map of name-workflow.
	 * @return
	 */
	public Map<String, WorkFlowInfo> getWorkFlows()
	{
		return workFlows;
	}
	
	/**
	 * Sets map of name-workflow.
	 * @param workFlows
	 */
	public void setWorkFlows(Map<String, WorkFlowInfo> workFlows)
	{
		this.workFlows = workFlows;
	}
	
	public void addWorkFlow(WorkFlowInfo workflow)
	{
		// Keyed by name: a later workflow with the same name replaces the earlier one, across all
		// loaded files.
		workFlows.put(workflow.getName(), workflow);
	}
	
	public void addCommonStep(CompositeStepInfo stepInfo)
	{
		// Same rule for common steps: the last one parsed under a name wins.
		commonSteps.put(stepInfo.getName(), stepInfo);
	}

	public Map<String, CompositeStepInfo> getCommonSteps()
	{
		return commonSteps;
	}
	
	public void setCommonSteps(Map<String, CompositeStepInfo> commonSteps)
	{
		this.commonSteps = commonSteps;
	}
	
	public WorkFlowInfo getWorkFlowByName(String name)
	{
		return workFlows.get(name);
	}
}
