package com.syvitra.sdp.common.workflow.provider;

/**
 * One branch to be created by a branch data provider: its name and the data for its steps.
 */
public class ProviderBranchData {
    private String name;
    private Object data;

    /**
     * Neither argument is checked; both may be null.
     */
    public ProviderBranchData(String name, Object data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }
}
