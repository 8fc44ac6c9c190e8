/*
 * Serializable value object for one configuration key, holding its value list, the required,
 * restart-required and read-only flags, a description and a multi-value template. An instance is
 * built either empty and filled through the setters, or in one step through the six-argument
 * constructor.
 */
package com.syvitra.sdp.config;

import java.io.Serializable;
import java.util.List;

/**
 * A configuration key of a module with its values and the flags of its definition.
 */
public class SimpleConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String key;
    private List<String> values;
    private boolean required;
    private boolean restartRequired;
    private String description;
    private String multiValueTemplate;
    private boolean readOnly;

    /**
     * The no-argument constructor lets bean-based deserializers create an instance and then fill
     * it through the setters; the tests read these objects back with a Jackson mapper.
     */
    public SimpleConfiguration()
    {
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show here. readOnly
     * is not a parameter and starts as false.
     */
    public SimpleConfiguration(String key, List<String> values, boolean required, boolean restartRequired, String description,
            String multiValueTemplate)
    {
        this.key = key;
        this.values = values;
        this.required = required;
        this.restartRequired = restartRequired;
        this.description = description;
        this.multiValueTemplate = multiValueTemplate;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public List<String> getValues()
    {
        return values;
    }

    public void setValues(List<String> values)
    {
        this.values = values;
    }

    /**
     * The three boolean flags default to false when an instance is built through the empty
     * constructor and no setter is called.
     */
    public boolean isRequired()
    {
        return required;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public boolean isRestartRequired()
    {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired)
    {
        this.restartRequired = restartRequired;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getMultiValueTemplate()
    {
        return multiValueTemplate;
    }

    public void setMultiValueTemplate(String multiValueTemplate)
    {
        this.multiValueTemplate = multiValueTemplate;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }
}
