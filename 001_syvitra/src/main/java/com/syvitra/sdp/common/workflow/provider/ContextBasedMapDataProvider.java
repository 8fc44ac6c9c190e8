/*
 * Counterpart of ContextBasedDataProvider for a map held on the context. getSteps makes one
 * ProviderStepData per key, labelled with the key's toString and carrying the mapped value as its
 * data. dataName serves only as the provider's label.
 */
package com.syvitra.sdp.common.workflow.provider;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syvitra.sdp.common.workflow.IWorkFlowContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An implementation of IStepDataProvider which returns one step per entry of
 * the map stored on the context under the provided attribute name.
 */
public class ContextBasedMapDataProvider extends AbstractStepDataProvider implements IStepDataProvider {
    private String dataName;
    private String attributeName;

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public List<ProviderStepData> getSteps(IWorkFlowContext context) {
        @SuppressWarnings("unchecked")
        Map<Object, Object> data = (Map<Object, Object>) context.getAttribute(attributeName);
        // A missing attribute returns null here rather than throwing, so callers receive no list
        // at all instead of an empty one.
        if (data == null) {
            return null;
        }
        List<ProviderStepData> steps = new ArrayList<>(data.size());
        // Step order follows the map's key iteration order. A null key fails in getName, while a
        // null value is handed to ProviderStepData as is.
        for (Object key : data.keySet()) {
            steps.add(new ProviderStepData(getName(key), data.get(key)));
        }
        return steps;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    @JsonIgnore
    protected String getName(Object object) {
        return object.toString();
    }

    @JsonIgnore
    @Override
    public String getName() {
        return dataName;
    }

    public String getDataName() {
        return dataName;
    }
}
