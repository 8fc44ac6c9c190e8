/*
 * Builds step data from a fixed list of names configured through setStepNames or addStepName,
 * without reading the context. Each name serves as both the label and the data of its step, in
 * list order.
 */
package com.syvitra.sdp.common.workflow.provider;

import com.syvitra.sdp.common.workflow.IWorkFlowContext;

import java.util.ArrayList;
import java.util.List;

public class ListStepDataProvider extends AbstractStepDataProvider implements IStepDataProvider {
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
        // stepNames has to be set before this runs. If neither setStepNames nor addStepName was
        // called, the list is still null and this line throws.
        List<ProviderStepData> steps = new ArrayList<>(this.stepNames.size());
        for (String name : stepNames) {
            steps.add(new ProviderStepData(name, name));
        }
        return steps;
    }

    protected String getName(Object object) {
        return object.toString();
    }

    @Override
    public String getName() {
        return dataName;
    }

    /**
     * The list is created lazily on the first add. Duplicate names are kept and produce repeated
     * steps.
     */
    public void addStepName(String stepName) {
        if (stepNames == null) {
            stepNames = new ArrayList<>();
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
