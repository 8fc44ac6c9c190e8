/*
 * Carries a caller's parameters for starting a run: a title, an optional execution id that the
 * manager uses in place of a random UUID, and a map of extra information that never gains null
 * values through the setter or adder.
 */
package com.syvitra.sdp.common.workflow;

import com.syvitra.sdp.common.SyvitraCommonUtils;

import java.util.HashMap;
import java.util.Map;

public class WorkFlowInitParam {

    private String title;

    /**
     * Starts as an empty map, so addExtraInfo works on a new object. setExtraInfo(null) leaves it
     * null.
     */
    private Map<String, Object> extraInfo = new HashMap<String, Object>();

    private String executionId;

    public WorkFlowInitParam() {
	super();
    }

    public WorkFlowInitParam(String title) {

	this.title = title;
    }
    
    public WorkFlowInitParam(String title,String executionId) {

    	this.title = title;
    	this.executionId=executionId;
    }
    
    
    public String getTitle() {
	return title;
    }

    public void setTitle(String title) {
	this.title = title;
    }

    public Map<String, Object> getExtraInfo() {
	return extraInfo;
    }

    /**
     * Copies the entries into a new map and drops null values, so later changes to the caller's
     * map are not seen here. For example, {a=1, b=null} is stored as {a=1}.
     */
    public void setExtraInfo(Map<String, Object> extraInfo) {
	if (extraInfo == null) {
	    this.extraInfo = null;
	    return;
	}
	Map<String, Object> extInfo = new HashMap<String, Object>();
	for (Map.Entry<String, Object> entry : extraInfo.entrySet()) {
	    if (entry.getValue() != null) {
		extInfo.put(entry.getKey(), entry.getValue());
	    }
	}
	this.extraInfo = extInfo;
    }

    public void addExtraInfo(String key, Object value) {
	if (value == null) {
	    return;
	}
	extraInfo.put(key, value);
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    @Override
    public boolean equals(Object obj) {
	return SyvitraCommonUtils.isJsonEqual(this, obj);
    }

    @Override
    public int hashCode() {
	// Only title and executionId feed the hash, so params that differ only in extra info share a
	// hash. When both are null the hash is 0.
	return (title == null ? 0 : title.hashCode())
		+ (executionId == null ? 0 : executionId.hashCode());
    }
}
