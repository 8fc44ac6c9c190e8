/*
 * Contract for step descriptions that can build a WorkFlowStep and report a name.
 */
package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.workflow.WorkFlowStep;

public interface IStepInfo{
	WorkFlowStep toWorkFlowStep(WorkFlowInfoFactory factory);
	String getName();
}
