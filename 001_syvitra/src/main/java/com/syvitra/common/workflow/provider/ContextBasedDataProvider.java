/*
 * Turns a list stored on the workflow context under a configurable attribute into provider step
 * data, one entry per element. Each element is used as the data and also named through
 * getName(Object), which uses toString unless a subclass overrides it.
 */
package com.syvitra.common.workflow.provider;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syvitra.common.workflow.IWorkFlowContext;

import java.util.ArrayList;
import java.util.List;

public class ContextBasedDataProvider implements IStepDataProvider{

	private String dataName; 
	private String attributeName;
	

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ProviderStepData> getSteps(IWorkFlowContext context) {
		// The cast is unchecked, so an attribute that is not a List fails with ClassCastException.
		List<Object> data = (List<Object>) context.getAttribute(attributeName);
		if(data == null){
			// A missing attribute is treated as an error here, unlike the map-based provider,
			// which returns null.
			throw new NullPointerException("No data found on context with attribute name: "+attributeName);
		}
		List<ProviderStepData> list = new ArrayList<ProviderStepData>(data.size());
		for(Object object: data){
			// A null element fails when its name is generated through toString.
			list.add(new ProviderStepData(getName(object), object));
		}
		return list;
	}
	
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	/**
	 * Generates the step name based on the object. This method can be overridden by subclasses.
	 * @param object
	 * @return Name of the step
	 */
	@JsonIgnore
	protected String getName(Object object){
		return object.toString();
	} 
	
	/**
	 * Returns the provider's own configured name, not a per-element name.
	 */
	@Override
	@JsonIgnore
	public String getName(){
		return dataName;
	}
	
	public String getDataName() {
		return dataName;
	}
	
	
}
