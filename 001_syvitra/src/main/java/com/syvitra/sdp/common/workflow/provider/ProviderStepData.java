package com.syvitra.sdp.common.workflow.provider;

import java.util.Map;

/**
 * One step to be created by a data provider: its name, its data and optional extra properties.
 */
public class ProviderStepData {
    private String name;
    private Object data;
    /**
     * Null unless setExtraProperties is called; the constructor leaves it unset.
     */
    private Map<String, String> extraProperties;

    public ProviderStepData(String name, Object data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }

    public Map<String, String> getExtraProperties() {
        return extraProperties;
    }

    public void setExtraProperties(Map<String, String> extraProperties) {
        this.extraProperties = extraProperties;
    }
}
