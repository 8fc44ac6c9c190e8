/*
 * Contract for step definitions that convert themselves into runtime WorkFlowStep objects using a
 * factory.
 */
package com.syvitra.common.workflow.data;

import com.syvitra.common.workflow.WorkFlowStep;

public interface IStepInfo 
{
	public WorkFlowStep toWorkFlowStep(WorkFlowInfoFactory factory);
	
	public String getName();
}
