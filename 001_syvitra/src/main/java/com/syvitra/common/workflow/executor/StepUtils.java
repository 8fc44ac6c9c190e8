/*
 * Decides whether a workflow step should run by checking the step's conditions in list order
 * against the workflow context, using the factory held by the execution context. The first
 * condition that evaluates true decides the result: a skip condition blocks the step and any other
 * condition lets it run. Either outcome is logged on the context.
 */
package com.syvitra.common.workflow.executor;

import com.syvitra.common.workflow.IWorkFlowContext;
import com.syvitra.common.workflow.StepCondition;
import com.syvitra.common.workflow.WorkFlowStep;
import com.syvitra.common.workflow.data.ExecutionContext;
import com.syvitra.common.workflow.data.WorkFlowInfoFactory;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class StepUtils {
	/**
	 * Returns true if step is executable as specified by condition attribute of step
	 */
	public static boolean isStepExecutable(WorkFlowStep step, ExecutionContext econtext){
		List<StepCondition> conditions = step.getCondition();
		WorkFlowInfoFactory factory = econtext.getFactory();
		IWorkFlowContext context = econtext.getWorkFlowContext();
		
		// A null or empty condition list means the step always runs.
		if(CollectionUtils.isEmpty(conditions)){
			return true;
		}
		// Records whether any run condition exists. If none of them is met, the step is skipped.
		boolean isNonSkipConditionSpecified = false;
		StringBuilder conditionDescLst = new StringBuilder();
		for(StepCondition condition : conditions) {
			if(!condition.isSkip()){
				isNonSkipConditionSpecified = true;
				conditionDescLst.append("\n").append(condition.getDescription());
			}
			// Order matters. For [skip A = true, run B = true] the step is skipped, because A is
			// checked first. For [skip A = false, run B = true] the step runs.
			boolean flag = factory.evaluateCondition(context, condition);
			if(!flag){
				continue;
			}else if(condition.isSkip()){
				context.logMessage("Skipping step. Reason: "+condition.getDescription());
				return false;
			}else{
				context.logMessage("Executing step. Reason: "+condition.getDescription());
				return true;
			}
		}
		// If only skip conditions exist and none of them is met, the step runs. If a run condition
		// exists and nothing matched, the step is skipped.
		if(isNonSkipConditionSpecified){
			// trim removes the leading newline that was appended before the first description.
			context.logMessage("Skipping step as none of following conditions are met: \n"+conditionDescLst.toString().trim());
			return false;
		}else{
			return true;
		}
	}
}
