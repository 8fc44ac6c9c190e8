/*
 * Describes a composite step as a mutable bean, filled through setters and add methods and then
 * converted by toWorkFlowStep into a WorkFlowStep tree. Conversion recurses into each child
 * description and links each resulting child back to the new step. It marks children as definition
 * steps when this composite has a data provider, and hands over the provider, conditions and extra
 * properties.
 */
package com.syvitra.sdp.common.workflow.data;

import com.syvitra.sdp.common.workflow.StepExecutionType;
import com.syvitra.sdp.common.workflow.WorkFlowCondition;
import com.syvitra.sdp.common.workflow.WorkFlowStep;
import com.syvitra.sdp.common.workflow.provider.IStepDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositeStepInfo implements IStepInfo {

	private String name;
	private Long repeatDelay;
	private String className;
    private List<InitParam> initparams;
	private List<IStepInfo> steps;
	private IStepDataProvider dataProvider;
	private List<WorkFlowCondition> conditions;
	private Map<String, String> extraProperties;
	
	@Override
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
	public List<InitParam> getInitparams() {
        return initparams;
    }
    public void setInitparam(List<InitParam> initparams) {
        this.initparams = initparams;
    }
	public List<IStepInfo> getSteps() {
		return steps;
	}
	public void setSteps(List<IStepInfo> steps) {
		this.steps = steps;
	}
	
	/**
	 * Creates the list on first use. addSimpleStep, addCompositeStep and addStepRef all end here,
	 * and insertion order becomes the order of the built sub-steps.
	 */
	public void addStep(IStepInfo step){
		if(steps == null){
			steps = new ArrayList<IStepInfo>();
		}
		
		steps.add(step);
	}
	
	public void addSimpleStep(SimpleStepInfo simpleStepInfo){
		addStep(simpleStepInfo);
	}
	
	public void addCompositeStep(CompositeStepInfo compositeStepInfo){
		addStep(compositeStepInfo);
	}

	public void addStepRef(StepRef stepRef){
		addStep(stepRef);
	}
	
	public IStepDataProvider getDataProvider() {
		return dataProvider;
	}
	
	public void setDataProvider(IStepDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	@Override
	public WorkFlowStep toWorkFlowStep(WorkFlowInfoFactory factory) {
		// The state name is passed as null, and a null or non-positive repeatDelay falls back to
		// the step's default of 10. The initparams list is stored by reference, not copied.
		WorkFlowStep workFlowStep = new WorkFlowStep(this.name,
				null, this.repeatDelay, this.className, this.initparams, null);
		List<WorkFlowStep> childSteps = new ArrayList<WorkFlowStep>();
		WorkFlowStep childStep = null;
		// steps must be set or added before conversion; a null list fails here.
		for(IStepInfo stepInfo : this.steps){
			childStep = stepInfo.toWorkFlowStep(factory);
			
			if(dataProvider != null){
			    //Mark all steps as definition steps if data provider is defined.
			    childStep.setDefinition(true);
			}

			childSteps.add(childStep);
			// The parent link is set after setDefinition. setDefinition(true) also reaches every
			// descendant of the child, while this composite's own flag is left unchanged.
			childStep.setParentStep(workFlowStep);
		}
		workFlowStep.setExecutionType(StepExecutionType.COMPOSITE_STEP_EXECUTOR);
		workFlowStep.setSubSteps(childSteps);
		workFlowStep.setDataProvider(dataProvider);
		// Conditions and extra properties are shared with the built step, so later edits to this
		// description also show up there.
		workFlowStep.setCondition(conditions);
		workFlowStep.setExtraProperties(extraProperties);
		
		return workFlowStep;
	}
	
	public List<WorkFlowCondition> getConditions() {
        return conditions;
    }
	
    public void setConditions(List<WorkFlowCondition> conditions) {
        this.conditions = conditions;
    }
    
    public void addCondition(WorkFlowCondition condition){
        if(conditions == null){
            conditions = new ArrayList<WorkFlowCondition>();
        }
        
        conditions.add(condition);
    }
    
    /**
     * Changes the passed condition in place before adding it, so the caller's object keeps the
     * skip flag afterwards.
     */
    public void addSkipCondition(WorkFlowCondition condition){
        condition.setSkip(true);
        addCondition(condition);
    }
    
    /**
     * Follows the same pattern as addSkipCondition, setting the startup flag on the caller's
     * object.
     */
    public void addStartupCondition(WorkFlowCondition condition){
        condition.setForStartup(true);
        addCondition(condition);
    }
    
    public Map<String, String> getExtraProperties() {
        return extraProperties;
    }

    public void setExtraProperties(Map<String, String> extraProperties) {
        this.extraProperties = extraProperties;
    }
    
    public void addExtraProperty(String name, String value){
        if(extraProperties == null){
            extraProperties = new HashMap<String, String>();
        }
        
        extraProperties.put(name, value);
    }

}
