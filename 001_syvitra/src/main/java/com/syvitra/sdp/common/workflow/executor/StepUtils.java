/*
 * Evaluates a step's conditions in two separate passes through the context's WorkFlowInfoFactory.
 * isStepExecutable uses the non-startup conditions to decide whether the step runs at all, and
 * isStepStartable uses the startup conditions to decide whether it may start now. Both return true
 * for a null or empty condition list. isStepStartable keeps step memory attributes so that
 * repeated polls log each waiting or satisfied condition only once.
 */
package com.syvitra.sdp.common.workflow.executor;

import com.syvitra.sdp.common.workflow.IWorkFlowContext;
import com.syvitra.sdp.common.workflow.WorkFlowCondition;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.data.BranchDetails;
import com.syvitra.sdp.common.workflow.data.ExecutionContext;
import com.syvitra.sdp.common.workflow.data.WorkFlowInfoFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StepUtils {
	private static Logger logger = LogManager.getLogger(StepUtils.class);
	/**
	 * Step memory keys: the last startup condition that failed, and the set of startup conditions
	 * already logged as satisfied.
	 */
	public static final String ATTR_FAILED_CONDITION = "failed.condition";
	public static final String ATTR_COVERED_CONDITIONS = "covered.conditions";

	/**
	 * Checks startup conditions in list order and returns false at the first unmet one. Example:
	 * with A met and B unmet, the first poll logs A satisfied and waiting for B; the next poll
	 * skips A as already covered and does not log B again, since B is still the stored failed
	 * condition.
	 */
	public static boolean isStepStartable(WorkFlowStep step, ExecutionContext econtext) {
		List<WorkFlowCondition> conditions = step.getCondition();
		WorkFlowInfoFactory factory = econtext.getFactory();
		IWorkFlowContext context = econtext.getWorkFlowContext();
		
		if (CollectionUtils.isEmpty(conditions)) {
			//No conditions
			return true;
		}

		for (WorkFlowCondition condition : conditions) {
			if (!condition.isForStartup()) {
				continue;
			}
			boolean flag = factory.evaluateCondition(context, condition);
			if (! flag) {
				//The condition is not met. So step wait here
				WorkFlowCondition oldCondition = (WorkFlowCondition) econtext.getWorkFlowContext().getStepMemoryAttribute(ATTR_FAILED_CONDITION);
				logger.debug("Waiting for condition - {}", condition.getDescription());
				// Compared by identity, so only the same condition object counts as already
				// reported.
				if (oldCondition == condition) {
					return false;
				}
				econtext.getWorkFlowContext().setStepMemoryAttribute(ATTR_FAILED_CONDITION, condition);
				econtext.logMessage("Waiting for condition - " + condition.getDescription());
				return false;
			} else {
				Set<WorkFlowCondition> conditionsCovered = (Set<WorkFlowCondition>) econtext.getWorkFlowContext().getStepMemoryAttribute(ATTR_COVERED_CONDITIONS);
				if (conditionsCovered != null && conditionsCovered.contains(condition)) {
					//The same condition is already covered.
					continue;
				}
				// The set is created and stored once; later adds change the stored set in place.
				if (conditionsCovered == null) {
					conditionsCovered = new HashSet<WorkFlowCondition>();
					econtext.getWorkFlowContext().setStepMemoryAttribute(ATTR_COVERED_CONDITIONS, conditionsCovered);
				}
				
				conditionsCovered.add(condition);
				econtext.logMessage("Condition satisfied - " + condition.getDescription());
			}
		}

		return true;
	}
	
	/**
	 * The first non-startup condition that evaluates true decides: a skip condition returns false,
	 * any other returns true. If none is true, the step is skipped when any non-skip condition
	 * exists and runs when there are only skip conditions. Example: unmet skip S and unmet R gives
	 * false, listing R; unmet skip S alone gives true.
	 */
	public static boolean isStepExecutable(WorkFlowStep step, ExecutionContext econtext) {
		List<WorkFlowCondition> conditions = step.getCondition();
		WorkFlowInfoFactory factory = econtext.getFactory();
		IWorkFlowContext context = econtext.getWorkFlowContext();
		if (CollectionUtils.isEmpty(conditions)) {
			//No conditions
			return true;
		}
		
		boolean isNonSkipConditionSpecified = false;
		StringBuilder conditionDescLst = new StringBuilder();
		
		for (WorkFlowCondition condition : conditions) {
			if (condition.isForStartup()) {
				continue;
			}
			// Descriptions are collected before evaluation, so the final message lists every
			// non-skip condition that was checked.
			if (! condition.isSkip()) {
				isNonSkipConditionSpecified = true;
				conditionDescLst.append("\n").append(condition.getDescription());
			}
			
			boolean flag = factory.evaluateCondition(context, condition);
			
			if (!flag) {
				continue;
			}

			if (condition.isSkip()) {
				context.logMessage("Skipping step. Reason: " + condition.getDescription());
				return false;
			}
			logger.debug("Executing step. Reason: " + condition.getDescription());
			return true;
			
		}
		
		if (isNonSkipConditionSpecified) {
			context.logMessage("Skipping step as none of following conditions are met: \n" + conditionDescLst.toString().trim());
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * To set the given attributes as step data in given branch details.
	 */
	public static void setStepData(BranchDetails branchDetails, Map<String, Object> attributes) {
		
		// A null map is ignored; otherwise each entry is passed by name to the branch's
		// setStepData, null values included.
		if (attributes == null) {
			//No attributes returned from the step
			return;
		}
		
		//Update the attributes in BranchDetails 
		for (String name: attributes.keySet()) {
			branchDetails.setStepData(name, attributes.get(name));
		}
	}
	
}
