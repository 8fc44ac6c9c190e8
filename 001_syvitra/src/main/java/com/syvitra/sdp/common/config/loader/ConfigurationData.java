package com.syvitra.sdp.common.config.loader;

import java.util.List;

/**
 * Root of a bean definition file: the list of bean definitions.
 */
public class ConfigurationData {

    /**
     * Bean definitions as read from the JSON root key "beans".
     */
    private List<BeanDef> beans;

    public List<BeanDef> getBeans() {
        return beans;
    }
    public void setBeans(List<BeanDef> beans) {
        this.beans = beans;
    }
}
