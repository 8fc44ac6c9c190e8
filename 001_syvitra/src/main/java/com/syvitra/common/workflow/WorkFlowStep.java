/*
 * A node in a workflow's step tree. It holds its setup (class names, init parameters, reference,
 * conditions, repeat delay), its run status and state name, and its child steps. addChildStep
 * creates the child list on first use. clone copies the child tree deeply and clears the id on
 * every copy, so a copy can be changed without sharing child lists. WorkFlowExecutionManager
 * resets status and stateName through the setters when a run is reset.
 */
package com.syvitra.common.workflow;

import com.syvitra.common.workflow.data.InitParam;
import com.syvitra.common.workflow.provider.IStepDataProvider;

import java.util.ArrayList;
import java.util.List;

public class WorkFlowStep implements Cloneable{
    private String stepId;
    
    private String name;
    
    private String stateName;
    
    private Long repeatDelay;
    
    private String className;
    
    private String defClassName;
    
    private List<InitParam> initparam;
    
    private String reference;
    
    private StepExecutionType executionType;
    
    /**
     * New steps start as NOT_STARTED, which resetStepStatus leaves alone.
     */
    private WorkFlowStatus status = WorkFlowStatus.NOT_STARTED;
    
    private List<WorkFlowStep> subSteps;
    
    private IStepDataProvider dataProvider;
    
    /**
     * Set only through setParentStep; neither the constructors nor addChildStep fill it in. clone
     * copies this reference as it is, so cloned children still point to the original parent
     * object.
     */
    private WorkFlowStep parentStep;
    
    private boolean datStep = false;
    
    private boolean definition;
    
    private List<StepCondition> condition; 
    
    public WorkFlowStep() {
        
    }
    
    /**
     * Stores the given child list itself, not a copy; stepId, reference and executionType stay
     * null.
     */
    public WorkFlowStep(String name,String state,Long repeatDelay,String className,List<InitParam>initparam,List<WorkFlowStep>childSteps) {
        
        this.name=name;
        this.stateName =state;
        this.repeatDelay=repeatDelay;
        this.className=className;
        this.initparam = initparam;
        this.subSteps = childSteps;
    }
    /**
     * Builds a step that carries a reference string, with no class name, state or children.
     */
    public WorkFlowStep(String name,List<InitParam>initparam,String reference) {
        
        this.name=name;
        this.initparam = initparam;
        this.reference=reference;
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
        this.repeatDelay = repeatDelay;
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
     * Assigns the same field as setInitparam.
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

    public IStepDataProvider getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(IStepDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * Each copy gets a null stepId, and non-empty child lists are rebuilt recursively. All other
     * fields, such as initparam, condition, dataProvider and parentStep, point to the same objects
     * as the original. For example, a parent with two children yields three new objects, all with
     * null ids.
     */
    @Override
    public WorkFlowStep clone() {
        try {
            WorkFlowStep copy = (WorkFlowStep) super.clone();
            copy.stepId = null;
            // In this branch the copy keeps the original's list reference, so an empty child list
            // is shared between the two.
            if (copy.subSteps == null || copy.subSteps.isEmpty()) { 
                return copy;
            }
            List<WorkFlowStep> childStepsCopy = new ArrayList<WorkFlowStep>();
            for(WorkFlowStep cstep: copy.subSteps) {
                childStepsCopy.add(cstep.clone());
            }
            copy.subSteps = childStepsCopy;
            return copy;
        }
        catch (CloneNotSupportedException ex) {
            // cannot happen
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

    public WorkFlowStep getParentStep() {
        return parentStep;
    }


    public void setParentStep(WorkFlowStep parentStep) {
        this.parentStep = parentStep;
    }
    
   
    @Override
    public String toString() {
        // Object.toString supplies the class name and identity hash code as the prefix.
        final StringBuilder builder = new StringBuilder(super.toString());
        builder.append("[");
        builder.append("Id: step-").append(stepId);
        builder.append(", Name: ").append(this.name);
        builder.append(",").append("Class Name: ").append(className);
        builder.append(",").append("Def Class Name: ").append(defClassName);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Creates the child list on first use; it does not set the child's parentStep.
     */
    public void addChildStep(WorkFlowStep childStep) {
        if(this.subSteps == null ) {
            this.subSteps = new ArrayList<WorkFlowStep>();
        }
        this.subSteps.add(childStep);
        
    }

    /**
     * Linear search that returns the first child whose name equals the argument, or null when
     * there are no children or no match. Every child must have a non-null name, because equals is
     * called on it.
     */
    public WorkFlowStep getSubstep(String name) {
        if(this.subSteps==null) {
            return null;
        }
        for(WorkFlowStep step : this.subSteps) {
            if(step.getName().equals(name)) {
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
    }
   
    /**
     * Returns null when there is no child list. Otherwise it returns a new list, possibly empty,
     * holding only the children flagged as definitions, in their original order.
     */
    public synchronized List<WorkFlowStep> getDefinitionSubsteps() {
        if(this.subSteps==null) {
            return null;
        }
        List<WorkFlowStep> definitionSteps = new ArrayList<WorkFlowStep>();
        for(WorkFlowStep step : this.subSteps) {
            if(step.isDefinition()) {
                definitionSteps.add(step);
            }
        }
        return definitionSteps;
    }

    public List<StepCondition> getCondition() {
        return condition;
    }

    public void setCondition(List<StepCondition> condition) {
        this.condition = condition;
    }

}
