/*
 * Models one node of a workflow step tree: its identity, the class to run, init parameters,
 * execution type, status, conditions and child steps, with a back-link to the parent. Steps form a
 * tree through subSteps and parentStep. Callers that add children by hand must set parentStep
 * themselves, because addChildStep and setSubSteps do not set it. clone copies a whole subtree for
 * reuse, and setDefinition pushes the definition flag down the tree. The parent link is kept out
 * of JSON, equality is delegated to SyvitraCommonUtils.isJsonEqual, and the hash uses only the
 * name.
 */
package com.syvitra.sdp.common.workflow;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syvitra.sdp.common.SyvitraCommonUtils;
import com.syvitra.sdp.common.workflow.data.InitParam;
import com.syvitra.sdp.common.workflow.provider.IStepDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class WorkFlowStep implements Cloneable{
	
	/**
	 * Left null by both argument constructors and cleared by clone; it is assigned from outside
	 * through setStepId.
	 */
	private String stepId;
	
	private String name;
	private String stateName;
	/**
	 * Defaults to 10. The constructor and setRepeatDelay only replace it with a positive value, so
	 * passing null, 0 or -5 leaves the current value in place.
	 */
	private Long repeatDelay = 10L;
	private String className;
	private String defClassName;
	private List<InitParam> initparam;
	private String reference;
	private StepExecutionType executionType;
	private WorkFlowStatus status = WorkFlowStatus.NOT_STARTED;
	private List<WorkFlowStep> subSteps;
	
	/**
	 * When set, setDefinition(false) stops at this step instead of clearing the definition flag on
	 * its sub-steps.
	 */
	private IStepDataProvider dataProvider;
	
	/**
	 * Back-link used to walk up the tree; it is not serialized, as getParentStep shows.
	 */
	private WorkFlowStep parentStep;
	
	private boolean datStep = false;
	/**
	 * Set to true on children built under a composite that has a data provider;
	 * getDefinitionSubsteps filters direct children on it.
	 */
	private boolean definition;
	
	private List<WorkFlowCondition> condition;
	
	private Map<String, String> extraProperties;
	
	public WorkFlowStep() {
		super();
	}
	
	public WorkFlowStep(String name, String state, Long repeatDelay, String className, List<InitParam> initparam,
            List<WorkFlowStep> childSteps){
		this.name = name;
		this.stateName = state;
		if(repeatDelay != null && repeatDelay > 0){
			this.repeatDelay = repeatDelay;
		}
		this.className = className;
		this.initparam = initparam;
		this.subSteps = childSteps;
	}
	
	/**
	 * Builds a step that points at another step by reference. State, class name and sub-steps stay
	 * null, and repeatDelay keeps its default of 10.
	 */
	public WorkFlowStep(String name, List<InitParam> initparam, String reference){
		this.name = name;
		this.initparam = initparam;
		this.reference = reference;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getRepeatDelay() {
		return repeatDelay;
	}

	public void setRepeatDelay(Long repeatDelay) {
		if(repeatDelay!= null && repeatDelay > 0){	
			this.repeatDelay = repeatDelay;
		}
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public List<InitParam> getInitparam() {
		return initparam;
	}
	/**
	 * Has the same effect as setInitparam; both names write the one initparam field.
	 */
	public void setInitparams(List<InitParam> initparam) {
	    this.initparam = initparam;
	}

    public List<WorkFlowStep> getSubSteps() {
        return subSteps;
    }

    public void setSubSteps(List<WorkFlowStep> subSteps) {
        this.subSteps = subSteps;
    }

    public void setInitparam(List<InitParam> initparam) {
        this.initparam = initparam;
    }

    public WorkFlowStatus getStatus() {
        return status;
    }

    public void setStatus(WorkFlowStatus status) {
        this.status = status;
    }
    
    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }
    
    public String getReference() {
        return reference;
    }
    
    public void setReference(String reference) {
        this.reference = reference;
    }

    public StepExecutionType getExecutionType() {
        return executionType;
    }

    public void setExecutionType(StepExecutionType executionType) {
        this.executionType = executionType;
    }
    
    /**
     * Deep-copies the sub-step tree but clears stepId on every copy, so clones must be given fresh
     * ids. Copied children link back to the copied parent. Other fields, including the copy's own
     * parent reference, initparam, condition and extraProperties, are shared with the original.
     */
    @Override
    public WorkFlowStep clone() {
        try{
            WorkFlowStep stepInfo = (WorkFlowStep) super.clone();
            stepInfo.stepId = null;
            
            if(stepInfo.subSteps == null || stepInfo.subSteps.isEmpty()){
                return stepInfo;
            }
            
            List<WorkFlowStep> childStepsCopy = new ArrayList<WorkFlowStep>();
            // Each child is cloned recursively and its parentStep points at the new copy.
            for(WorkFlowStep cstep : stepInfo.subSteps){
                WorkFlowStep childCopy = cstep.clone();
                childCopy.parentStep = stepInfo;
                childStepsCopy.add(childCopy);
            }
            stepInfo.subSteps = childStepsCopy;
            
            return stepInfo;
        }catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getDefClassName() {
        return defClassName;
    }

    public void setDefClassName(String defClassName) {
        this.defClassName = defClassName;
    }

    public IStepDataProvider getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(IStepDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * Keeps the child-to-parent link out of JSON, since serializing it would lead back through the
     * parent's subSteps to this same step again.
     */
    @JsonIgnore
    public WorkFlowStep getParentStep() {
        return parentStep;
    }

    public void setParentStep(WorkFlowStep parentStep) {
        this.parentStep = parentStep;
    }
    
    @Override
    public String toString() {
        // Starts from Object.toString, so the class name and identity hash tell apart clones that
        // share a name; an unassigned id prints as step-null.
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("[");
        builder.append("Id: step-").append(this.stepId);
        builder.append(", Name: ").append(name);
        builder.append(",").append("Class Name: ").append(this.className);
        builder.append(",").append("Def Class Name: ").append(this.defClassName);
        builder.append("]");
        
        return builder.toString();
    }

    public void addChildStep(WorkFlowStep childStep) {
        if(subSteps == null){
            subSteps = new ArrayList<WorkFlowStep>();
        }
        
        subSteps.add(childStep);
    }

    /**
     * Linear search of direct children only, returning the first whose name equals the argument;
     * returns null when there are no sub-steps or no match.
     */
    public WorkFlowStep getSubstep(String name){
        if(subSteps == null){
            return null;
        }
        
        for(WorkFlowStep step : subSteps){
            if(step.getName().equals(name)){
                return step;
            }
        }
        
        return null;
    }
    
    public boolean isDatStep() {
        return datStep;
    }

    public void setDatStep(boolean datStep) {
        this.datStep = datStep;
    }
    
    public boolean isDefinition() {
        return definition;
    }

    public void setDefinition(boolean definition) {
        this.definition = definition;
        
        //If data provider is not null we do not propagate false to the sub steps.
        //If it is a definition step then all the sub steps will be definition steps.
        if(!definition && dataProvider != null){
            return;
        }
        
        // Each sub-step applies the same rule, so true reaches every descendant, while false halts
        // at any descendant that has a data provider and leaves that subtree as it was.
        if(CollectionUtils.isNotEmpty(subSteps)){
            for(WorkFlowStep subStep : subSteps) {
                subStep.setDefinition(definition);
            }
        }
    }
    
    /**
     * Returns null when the sub-step list is null, and otherwise a new, possibly empty list of the
     * direct children flagged as definition; grandchildren are not examined.
     */
    public synchronized List<WorkFlowStep> getDefinitionSubsteps(){
    	if(subSteps == null){
    		return null;
    	}
    	
    	List<WorkFlowStep> definitionSteps = new ArrayList<WorkFlowStep>();
    	for(WorkFlowStep step : subSteps){
    		if(step.isDefinition()){
    			definitionSteps.add(step);
    		}
    	}
    	
    	return definitionSteps;
    }

    public List<WorkFlowCondition> getCondition() {
        return condition;
    }

    public void setCondition(List<WorkFlowCondition> condition) {
        this.condition = condition;
    }

    @Override
    public boolean equals(Object obj) {
        return SyvitraCommonUtils.isJsonEqual(this, obj);
    }

    /**
     * Depends on the name alone, so steps with the same name share a hash whatever their other
     * fields; a null name hashes to 0.
     */
    @Override
    public int hashCode() {
        if(name == null){
            return 0;
        }
        return name.hashCode();
    }

    public Map<String, String> getExtraProperties() {
        return extraProperties;
    }

    public void setExtraProperties(Map<String, String> extraProperties) {
        this.extraProperties = extraProperties;
    }
    
}
