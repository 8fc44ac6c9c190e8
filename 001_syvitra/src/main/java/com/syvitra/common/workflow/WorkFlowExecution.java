/*
 * Holds the state of one workflow run: its id and name, status, timestamps, persistent context
 * attributes, branches, initial step, init parameters and a handler name. Most members are plain
 * accessors. setContextAttribute and addBranch create their collection on first use, and
 * getContextAttribute and getBranchWithId return null when the collection is absent. When the map
 * returned by getContextAttributes is non-null, DefaultWorkFlowContext writes into that same
 * object. validate checks the name, the id and the branches, in that order, and then delegates to
 * each branch.
 */
package com.syvitra.common.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkFlowExecution
{
    /**
     * The execution id of this workflow.
     */
    private String executionId;
    
    /**
     * The name of this workflow.
     */
    private String name;
    
    /**
     * The context attributes associated with this workflow.
     */
    private Map<String, Object> contextAttributes;
    
    /**
     * The workflow status.
     */
    private WorkFlowStatus status = WorkFlowStatus.NOT_STARTED;
    
    /**
     * The start time of current run of this workflow
     */
    private Date startedOn = new Date();
    
    /**
     * Date and time of last resume operation on this workflow.
     */
    private Date lastResumeOn;
    
    /**
     * Date and time of completion of this run of workflow.
     */
    private Date endedOn;
    
    /**
     * A list of branches in this workflow.
     */
    private List<WorkFlowBranch> branches;
    
    /**
     * Human readable title of the workflow
     */
    private String title;
    
    /**
     * Constructor parameter for this workflow.
     */
    private WorkFlowInitParam workFlowInitParams;
    
    /**
     * The first step for this workflow.
     */
    private WorkFlowStep initStep;
    
    /**
     * The handler for receiving WF life cycle callbacks. 
     */
    private String workFlowHandler;
    
    /**
     * Leaves status at NOT_STARTED, startedOn at the construction time, and all other fields null.
     */
    public WorkFlowExecution()
    {
    }

    /**
     * Each given value replaces the field default, including a null status or startedOn;
     * contextAttributes and branches start out null.
     */
    public WorkFlowExecution(String executionId, String name, WorkFlowStatus status, Date startedOn,
                             Date lastResumeOn, Date endedOn, String title) {
        this.executionId = executionId;
        this.name = name;
        this.status = status;
        this.startedOn = startedOn;
        this.lastResumeOn = lastResumeOn;
        this.endedOn = endedOn;
        this.title = title;
    }

    /**
     * @param workFlowId
     * @param name
     * @param workFlowType
     * @param title
     */
    public WorkFlowExecution(String workFlowId, String name , String workFlowType, String title)
    {
        // status and startedOn keep their field defaults of NOT_STARTED and the construction time.
        this.executionId = workFlowId;
        this.name = name;
        this.title = title;
    }
    
    
    public String getExecutionId()
    {
        return executionId;
    }

    public void setExecutionId(String executionId)
    {
        this.executionId = executionId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Map<String, Object> getContextAttributes()
    {
        // Returns the live map or null, not a copy.
        return contextAttributes;
    }

    public void setContextAttributes(Map<String, Object> contextAttributes)
    {
        // Replacing the map after a DefaultWorkFlowContext has been built does not change the map
        // that context already holds.
        this.contextAttributes = contextAttributes;
    }
    
    public void setContextAttribute(String name, Object value)
    {
        if(this.contextAttributes == null)
        {
            // Created on first use, so a map that was set to null through setContextAttributes is
            // recreated here.
            this.contextAttributes = new HashMap<String, Object>();
        }
        
        this.contextAttributes.put(name, value);
    }
    
    public Object getContextAttribute(String name)
    {
        if(this.contextAttributes == null)
        {
            return null;
        }
        
        return this.contextAttributes.get(name);
    }

    public WorkFlowStatus getStatus()
    {
        return status;
    }

    public void setStatus(WorkFlowStatus status)
    {
        this.status = status;
    }

    public Date getStartedOn()
    {
        return startedOn;
    }

    public void setStartedOn(Date startedOn)
    {
        this.startedOn = startedOn;
    }

    public Date getEndedOn()
    {
        return endedOn;
    }

    public void setEndedOn(Date endedOn)
    {
        this.endedOn = endedOn;
    }

    public List<WorkFlowBranch> getBranches()
    {
        // May be null until setBranches or addBranch runs.
        return branches;
    }

    public void setBranches(List<WorkFlowBranch> branches)
    {
        this.branches = branches;
    }
    
    public void addBranch(WorkFlowBranch branch)
    {
        if(this.branches == null)
        {
            this.branches = new ArrayList<WorkFlowBranch>();
        }
        
        this.branches.add(branch);
    }
    
    public WorkFlowBranch getBranchWithId(String id)
    {
        if(this.branches == null)
        {
            return null;
        }
        
        for(WorkFlowBranch branch : this.branches)
        {
            // Because this calls id.equals, id must not be null; a branch whose id is null never
            // matches, and the first match in list order wins.
            if(id.equals(branch.getBranchId()))
            {
                return branch;
            }
        }
        
        return null;
    }
    
    public void validate()
    {
        // Blank means empty after trim, so a name of three spaces fails just as null does.
        if(this.name == null || name.trim().length() == 0)
        {
            throw new IllegalStateException("No name is configured for execution.");
        }
        else if(this.executionId == null || this.executionId.trim().length() == 0)
        {
            throw new IllegalStateException("No/invalid execution id is configured. Workflow: " + this.name);
        }
        else if(branches == null || branches.isEmpty())
        {
            // Checks stop at the first failure, so an execution with neither a name nor branches
            // reports only the missing name.
            throw new IllegalStateException(String.format("No branch is configured on this execution. [Workflow: %s, Execution-id: %s]", this.name, this.executionId));
        }
        
        //Validate the branches.
        for(WorkFlowBranch branch : branches)
        {
            // Each branch's own validate runs only after the execution-level checks pass; an
            // exception from one branch ends the loop.
            branch.validate();
        }
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public Date getLastResumeOn()
    {
        return lastResumeOn;
    }

    public void setLastResumeOn(Date lastResumeOn)
    {
        this.lastResumeOn = lastResumeOn;
    }    
    
    @Override
    public String toString()
    {
        // For example, name "import" and id "17" give "import#17"; a null field prints as "null".
        return this.name + "#" + this.executionId;
    }

    public WorkFlowInitParam getWorkFlowInitParams()
    {
        return workFlowInitParams;
    }

    public void setWorkFlowInitParams(WorkFlowInitParam workFlowInitParams)
    {
        this.workFlowInitParams = workFlowInitParams;
    }

    public WorkFlowStep getInitStep()
    {
        return initStep;
    }

    public void setInitStep(WorkFlowStep initStep)
    {
        this.initStep = initStep;
    }

    public String getWorkFlowHandler()
    {
        return workFlowHandler;
    }

    public void setWorkFlowHandler(String workFlowHandler)
    {
        this.workFlowHandler = workFlowHandler;
    }
}
