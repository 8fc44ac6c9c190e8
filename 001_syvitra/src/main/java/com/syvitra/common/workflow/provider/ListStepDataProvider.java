/*
 * Supplies a fixed list of step names, configured through setStepNames or addStepName. Each name
 * becomes both the step's name and its data.
 */
package com.syvitra.common.workflow.provider;

import com.syvitra.common.workflow.IWorkFlowContext;

import java.util.ArrayList;
import java.util.List;

public class ListStepDataProvider implements IStepDataProvider{

	private String dataName; 
	private List<String> stepNames;
	
	
	public void setStepNames(List<String> stepNames) {
		this.stepNames = stepNames;
	}
	
	public List<String> getStepNames() {
		return stepNames;
	}

	
	@Override
	public List<ProviderStepData> getSteps(IWorkFlowContext context) {
		// stepNames must be set or added first, otherwise size() throws NullPointerException.
		// Duplicate names produce duplicate entries.
		List<ProviderStepData> list = new ArrayList<ProviderStepData>(stepNames.size());
		for(String name: stepNames){
			list.add(new ProviderStepData(name, name));
		}
		return list;
	}

	/**
	 * Generates the step name based on the object. This method can be overridden by subclasses.
	 * @param object
	 * @return Name of the step
	 */
	protected String getName(Object object){
		return object.toString();
	} 
	
	
	@Override
	public String getName(){
		return dataName;
	}
	
	/**
	 * Creates the list on first use. After setStepNames, this appends to the very list the caller
	 * passed in.
	 */
	public void addStepName(String stepName){
		if(stepNames == null){
			stepNames = new ArrayList<String>();
		}
		stepNames.add(stepName);
	}
	
	public String getDataName() {
		return dataName;
	}
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
}
