package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.workflow.WorkFlowStep;

import java.util.HashMap;
import java.util.Map;

/**
 * REpresents information used for executing nested steps in a workflow.
 * Each step will have data store which will retains step attributes.
 * 
 *
 */
public class StepDetails
{
	/**
	 * Actual step info
	 */
	private WorkFlowStep stepInfo;
	
	/**
	 * Optional camposite parent
	 */
	private StepDetails parentStepDetails;
	
	/**
	 * Optional branch of step
	 */
	private BranchDetails parentBranchDetails;
	
	/**
	 * Contains step specific data/attributes.
	 */
	private Map<String, Object> stepDataMap = new HashMap<>();
	
	public StepDetails()
	{}
	public StepDetails(WorkFlowStep stepInfo, StepDetails parentStepDetails, BranchDetails parentBranchDetails)
	{
		this.stepInfo = stepInfo;
		this.parentStepDetails = parentStepDetails;
		this.parentBranchDetails = parentBranchDetails;
	}

	public WorkFlowStep getStepInfo()
	{
		return stepInfo;
	}

	public void setStepInfo(WorkFlowStep stepInfo)
	{
		this.stepInfo = stepInfo;
	}

	public StepDetails getParentStepDetails()
	{
		return parentStepDetails;
	}

	public void setParentStepDetails(StepDetails parentStepDetails)
	{
		this.parentStepDetails = parentStepDetails;
	}

	public BranchDetails getParentBranchDetails()
	{
		return parentBranchDetails;
	}

	public void setParentBranchDetails(BranchDetails parentBranchDetails)
	{
		this.parentBranchDetails = parentBranchDetails;
	}
	
	/**
	 * Gets step specific data by its name.
	 * @param name
	 * @return
	 */
	public Object getStepData(String name)
	{
		// A key mapped to null here counts as absent, so lookup falls through to the parents
		// instead of returning the stored null.
		Object res = stepDataMap.get(name);
		if(res != null)
		{
			return res;
		}
		
		//try to retrieve the data from parents
		if(parentStepDetails != null)
		{
			return parentStepDetails.getStepData(name);
		}
		
		if(parentBranchDetails != null)
		{
			return parentBranchDetails.getStepData(name);
		}
		
		return null;
	}
	
	/**
	 * Sets data in current step.
	 * @param name
	 * @param data
	 */
	public void setStepData(String name, Object data)
	{
		// Writes only to this step's map, never to a parent, so a value set here shadows the same
		// name in parents.
		stepDataMap.put(name, data);
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Step [");
		// Throws NullPointerException when built with the no-arg constructor and no step info set.
		builder.append("Id: step-").append(stepInfo.getStepId());
		builder.append(", Name: ").append(stepInfo.getName());
		builder.append("]");
		
		return builder.toString();
	}
}
