/*
 * Runtime record for one step: its WorkFlowStep, the enclosing step's details, the branch it runs
 * under, and a per-step name-to-value data map. Lookups fall through to ancestor steps, so data
 * set on an outer step is visible to every step nested under it.
 */
package com.syvitra.common.workflow.data;

import com.syvitra.common.workflow.WorkFlowStep;

import java.util.HashMap;
import java.util.Map;

public class StepDetails 
{
	private WorkFlowStep stepInfo;
	
	private StepDetails parentStepDetails;
	
	private BranchDetails parentBranchDetails;
	
	private Map<String, Object> stepDataMap = new HashMap<>();
	
	public StepDetails()
	{
	}
	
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
	
	public Object getStepData(String name)
	{
		Object res = stepDataMap.get(name);
		
		// A key stored with a null value counts as missing, so the search continues to the parent.
		if(res != null)
		{
			return res;
		}
		
		// For example, if only the parent holds "count" as 3, the child returns 3; if no ancestor
		// holds it, null.
		if(parentStepDetails != null)
		{
			return parentStepDetails.getStepData(name);
		}
		
		return null;
	}
	
	public void setStepData(String name, Object data)
	{
		// Writes only to this step's own map, so it can shadow a parent's value without changing
		// it.
		stepDataMap.put(name, data);
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Step [");
		builder.append("Id: step-").append(stepInfo.getStepId());
		builder.append(", Name: ").append(stepInfo.getName());
		builder.append("]");
		
		return builder.toString();
	}
}
