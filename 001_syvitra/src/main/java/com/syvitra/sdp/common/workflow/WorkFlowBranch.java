package com.syvitra.sdp.common.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runtime branch of a workflow execution: either a sequence of steps or a set of sub-branches run in
 * parallel. The branch id is assigned by the state manager.
 */
public class WorkFlowBranch {

    private String name;

    private String branchId;

    /**
     * Every new branch starts as NOT_STARTED.
     */
    private WorkFlowStatus status = WorkFlowStatus.NOT_STARTED;

    /**
     * Null until the first addStep, so getSteps may return null.
     */
    private List<WorkFlowStep> steps;

    private List<WorkFlowBranch> subBranches;

    /**
     * Null unless a parent is set.
     */
    private WorkFlowBranch parentBranch;

    private BranchExecutionType executionType;

    private WorkFlowCondition parallelExecuteCondition;

    /**
     * Data handed to the steps of this branch, keyed by data name.
     */
    private Map<String, Object> stepAttributes;

    /**
     * Name of the step last executed in this branch, as persisted.
     */
    private String previousState;

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getBranchId() {
	return branchId;
    }

    public void setBranchId(String branchId) {
	this.branchId = branchId;
    }

    public WorkFlowStatus getStatus() {
	return status;
    }

    public void setStatus(WorkFlowStatus status) {
	this.status = status;
    }

    public List<WorkFlowStep> getSteps() {
	return steps;
    }

    public void addStep(WorkFlowStep step) {
	// Created lazily, so a branch that never gets a step keeps a null list.
	if (steps == null) {
	    steps = new ArrayList<WorkFlowStep>();
	}
	steps.add(step);
    }

    public List<WorkFlowBranch> getSubBranches() {
	return subBranches;
    }

    public void setSubBranches(List<WorkFlowBranch> subBranches) {
	this.subBranches = subBranches;
    }

    public WorkFlowBranch getParentBranch() {
	return parentBranch;
    }

    public void setParentBranch(WorkFlowBranch parentBranch) {
	this.parentBranch = parentBranch;
    }

    public BranchExecutionType getExecutionType() {
	return executionType;
    }

    public void setExecutionType(BranchExecutionType executionType) {
	this.executionType = executionType;
    }

    public WorkFlowCondition getParallelExecuteCondition() {
	return parallelExecuteCondition;
    }

    public void setParallelExecuteCondition(WorkFlowCondition parallelExecuteCondition) {
	this.parallelExecuteCondition = parallelExecuteCondition;
    }

    public Map<String, Object> getStepAttributes() {
	return stepAttributes;
    }

    public void setStepAttributes(Map<String, Object> stepAttributes) {
	this.stepAttributes = stepAttributes;
    }

    public String getPreviousState() {
	return previousState;
    }

    public void setPreviousState(String previousState) {
	this.previousState = previousState;
    }

    /**
     * Requires a name and an execution type; a sequential branch needs steps and a parallel one a
     * sub-branch list, whose branches are validated in turn.
     */
    public void validate() {
	// A name of spaces only counts as missing.
	if (name == null || name.trim().length() == 0) {
	    throw new IllegalStateException("No name is configured for branch. Branch id: " + branchId);
	}

	if (executionType == null) {
	    throw new IllegalStateException("No execution type is configured for branch: " + name);
	}

	// A null or empty step list fails; the steps themselves are not checked.
	if (executionType == BranchExecutionType.SEQUENTIAL_BRANCH_EXECUTOR && (steps == null || steps.isEmpty())) {
	    throw new IllegalStateException("No step is configured on sequential branch: " + name);
	}

	if (executionType == BranchExecutionType.PARALLEL_BRANCH_EXECUTOR) {
	    // Only a null list fails; an empty sub-branch list passes.
	    if (subBranches == null) {
		throw new IllegalStateException("No sub-branches are configured on parallel branch: " + name);
	    }

	    for (WorkFlowBranch branch : subBranches) {
		// Recursive, so the first invalid branch anywhere below throws. Sub-branches of a
		// sequential branch are not checked.
		branch.validate();
	    }
	}
    }

    @Override
    public String toString() {
	// Shows name, id and status only, not steps or sub-branches.
	return "Branch[Name: " + name + ", Id: " + branchId + ", Status: " + status + "]";
    }
}
