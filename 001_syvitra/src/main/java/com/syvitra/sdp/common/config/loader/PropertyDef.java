package com.syvitra.sdp.common.config.loader;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Value of a property or argument, from one source: a plain value, a reference to a bean id, an
 * inline bean, a list of beans or a list of values.
 */
public class PropertyDef {

    /**
     * Name of the setter property to fill, for example "owner" for setOwner.
     */
    private String name;

    private String value;

    /**
     * Id of another bean definition; an id with no definition makes loading fail.
     */
    private String valueRef;

    /**
     * A bean defined in place rather than referenced by id.
     */
    private BeanDef valueBean;

    /**
     * Beans defined in place for a list or array property, one per element.
     */
    private List<BeanDef> valueBeans;

    /**
     * Plain values for a list or array property, each converted to the element type.
     */
    private List<String> values;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    @JsonProperty("value-ref")
    public String getValueRef() {
        return valueRef;
    }
    public void setValueRef(String valueRef) {
        this.valueRef = valueRef;
    }

    @JsonProperty("value-bean")
    public BeanDef getValueBean() {
        return valueBean;
    }
    public void setValueBean(BeanDef valueBean) {
        this.valueBean = valueBean;
    }

    @JsonProperty("value-beans")
    public List<BeanDef> getValueBeans() {
        return valueBeans;
    }
    public void setValueBeans(List<BeanDef> valueBeans) {
        this.valueBeans = valueBeans;
    }

    public List<String> getValues() {
        return values;
    }
    public void setValues(List<String> values) {
        this.values = values;
    }
}
