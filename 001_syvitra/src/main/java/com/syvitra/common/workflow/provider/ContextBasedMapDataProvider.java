/*
 * Turns a map stored on the workflow context under a configurable attribute into provider step
 * data. Each key supplies the step name through getName(Object), and the key's value becomes the
 * step's data.
 */
package com.syvitra.common.workflow.provider;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syvitra.common.workflow.IWorkFlowContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContextBasedMapDataProvider implements IStepDataProvider {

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
		Map<Object, Object> data = (Map<Object, Object>) context.getAttribute(attributeName);
		if(data == null){
			// A missing attribute yields null rather than an empty list, so callers must handle
			// null.
			return null;
		}
		List<ProviderStepData> list = new ArrayList<ProviderStepData>(data.size());
		// Entries appear in the map's own iteration order, one per key. A null key fails in
		// toString.
		for(Object key: data.keySet()){
			list.add(new ProviderStepData(getName(key), data.get(key)));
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
		// Subclasses can override this to derive step names from keys instead of using toString.
		return object.toString();
	} 
	
	@Override
	@JsonIgnore
	public String getName(){
		return dataName;
	}
	
	public String getDataName() {
		return dataName;
	}

}
