/*
 * Holds the in-memory state of one workflow run: its identity, status, timestamps, branch tree,
 * context attributes and start parameters. The branch list and attribute map are created on first
 * add, so either may be null until then. validate checks identity and branches before a stored run
 * is resumed, and toString gives the name#id form the manager writes to its log lines.
 */
package com.syvitra.sdp.common.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkFlowExecution {

    /**
     * The manager keys both storage and the thread pool by this id. A fresh run gets it only after
     * being built, so it is often null right after construction.
     */
    private String executionId;

    private String name;

    /**
     * Stays null until setContextAttribute or setContextAttributes is called.
     */
    private Map<String, Object> contextAttributes;

    /**
     * The seven-argument constructor replaces this default with whatever it is given, including
     * null.
     */
    private WorkFlowStatus status = WorkFlowStatus.NOT_STARTED;

    /**
     * Set to construction time, but the seven-argument constructor overwrites it with its
     * argument, which may be null.
     */
    private Date startedOn = new Date();

    private Date lastResumeOn;

    private Date endedOn;

    private List<WorkFlowBranch> branches;

    private String title;

    private WorkFlowInitParam workFlowInitParams;

    private WorkFlowStep initStep;

    private String workFlowHandler;

    private String currentState;

    private Long inactiveTime;
    private Integer autoResumeOn;

    public WorkFlowExecution() {

    }

    public WorkFlowExecution(String executionId, String name, WorkFlowStatus status, Date startedOn, Date lastResumeOn,
	    Date endedOn, String title) {
	super();
	this.executionId = executionId;
	this.name = name;
	this.status = status;
	this.startedOn = startedOn;
	this.lastResumeOn = lastResumeOn;
	this.endedOn = endedOn;
	this.title = title;
    }

    public WorkFlowExecution(String workFlowId, String name, String workFlowType, String title) {
	this.executionId = workFlowId;
	this.name = name;
	this.title = title;
    }

    public String getExecutionId() {
	return executionId;
    }

    public void setExecutionId(String executionId) {
	this.executionId = executionId;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public Map<String, Object> getContextAttributes() {
	return contextAttributes;
    }

    public void setContextAttributes(Map<String, Object> contextAttributes) {
	this.contextAttributes = contextAttributes;
    }

    /**
     * Creates the map on first use, so attributes can be added to an execution built without one.
     * An existing name is overwritten.
     */
    public void setContextAttribute(String name, Object value) {
	if (contextAttributes == null) {
	    contextAttributes = new HashMap<String, Object>();
	}
	contextAttributes.put(name, value);
    }

    /**
     * Returns null both when the map was never created and when the name is absent, so callers
     * cannot tell the two apart.
     */
    public Object getContextAttribute(String name) {
	if (contextAttributes == null) {
	    return null;
	}

	return contextAttributes.get(name);
    }

    public WorkFlowStatus getStatus() {
	return status;
    }

    public void setStatus(WorkFlowStatus status) {
	this.status = status;
    }

    public Date getStartedOn() {
	return startedOn;
    }

    public void setStartedOn(Date startedOn) {
	this.startedOn = startedOn;
    }

    public Date getEndedOn() {
	return endedOn;
    }

    public void setEndedOn(Date endedOn) {
	this.endedOn = endedOn;
    }

    public List<WorkFlowBranch> getBranches() {
	return branches;
    }

    public void setBranches(List<WorkFlowBranch> branches) {
	this.branches = branches;
    }

    /**
     * Duplicates are kept, and append order is the order that getBranchWithId and validate walk.
     */
    public void addBranch(WorkFlowBranch branch) {
	if (this.branches == null) {
	    this.branches = new ArrayList<WorkFlowBranch>();
	}
	this.branches.add(branch);
    }

    /**
     * Scans linearly and returns the first branch whose id equals the argument, or null if none
     * does. Needs a non-null id and a branch list already set, since neither is checked.
     */
    public WorkFlowBranch getBranchWithId(String id) {
	for (WorkFlowBranch branch : branches) {
	    if (id.equals(branch.getBranchId())) {
		return branch;
	    }
	}
	return null;
    }

    /**
     * Checks the name, then the execution id, then the branch list, then each branch, and the
     * first failure throws, so later checks are skipped. Blank values count as missing: a name of
     * "  " trims to length 0 and throws.
     */
    public void validate() {
	if (name == null || name.trim().length() == 0) {
	    throw new IllegalStateException("No name is configured for execution.");
	}

	if (executionId == null || executionId.trim().length() == 0) {
	    throw new IllegalStateException("No/invalid execution id is configured. Workflow: " + name);
	}

	if (branches == null || branches.isEmpty()) {
	    throw new IllegalStateException(String.format(
		    "No branch is configured on this execution. [Workflow: %s, Execution-id: %s]", name, executionId));
	}

	for (WorkFlowBranch branch : branches) {
	    branch.validate();
	}
    }

    public String getTitle() {
	return title;
    }

    public void setTitle(String title) {
	this.title = title;
    }

    public Date getLastResumeOn() {
	return lastResumeOn;
    }

    public void setLastResumeOn(Date lastResumeOn) {
	this.lastResumeOn = lastResumeOn;
    }

    @Override
    public String toString() {
	// Gives "billing#42" for name billing and id 42. A null part prints as "null".
	return name + "#" + executionId;
    }

    public WorkFlowInitParam getWorkFlowInitParams() {
	return workFlowInitParams;
    }

    public void setWorkFlowInitParams(WorkFlowInitParam workFlowInitParams) {
	this.workFlowInitParams = workFlowInitParams;
    }

    public WorkFlowStep getInitStep() {
	return initStep;
    }

    public void setInitStep(WorkFlowStep initStep) {
	this.initStep = initStep;
    }

    public String getCurrentState() {
	return currentState;
    }

    public void setCurrentState(String currentState) {
	this.currentState = currentState;
    }

    public String getWorkFlowHandler() {
	return workFlowHandler;
    }

    public void setWorkFlowHandler(String workFlowHandler) {
	this.workFlowHandler = workFlowHandler;
    }

    public Long getInactiveTime() {
	return inactiveTime;
    }

    public void setInactiveTime(Long inactiveTime) {
        this.inactiveTime = inactiveTime;
    }

    public Integer getAutoResumeOn() {
        return autoResumeOn;
    }

    public void setAutoResumeOn(Integer autoResumeOn) {
        this.autoResumeOn = autoResumeOn;
    }

}
