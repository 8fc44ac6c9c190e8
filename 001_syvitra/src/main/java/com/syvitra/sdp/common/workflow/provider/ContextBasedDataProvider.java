/*
 * Turns a list stored on the workflow context into step data. getSteps looks up the attribute
 * named by attributeName, casts it to a list, and wraps each element in a ProviderStepData. The
 * element's toString is the step label and the element itself is the payload. dataName is only the
 * label returned by getName.
 */
package com.syvitra.sdp.common.workflow.provider;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syvitra.sdp.common.workflow.IWorkFlowContext;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of IStepDataProvider which returns one step per element of
 * the list stored on the context under the provided attribute name.
 */
public class ContextBasedDataProvider extends AbstractStepDataProvider implements IStepDataProvider {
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
        // If the attribute holds something other than a List, this cast fails with
        // ClassCastException.
        @SuppressWarnings("unchecked")
        List<Object> data = (List<Object>) context.getAttribute(attributeName);
        // A missing attribute is reported as an exception naming it. An empty list simply yields
        // no steps.
        if (data == null) {
            throw new NullPointerException("No data found on context with attribute name: " + attributeName);
        }
        List<ProviderStepData> steps = new ArrayList<>(data.size());
        // Steps keep list order. A null element fails in getName, since toString is called on it.
        for (Object object : data) {
            steps.add(new ProviderStepData(getName(object), object));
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
