/*
 * JAXB-mapped definition of one module configuration key, read by field access. The name comes
 * from an attribute, the default values from <value> children of a <default-values> wrapper, and
 * the flags, description and template from child elements. Only getters are exposed, so the fields
 * are filled by unmarshalling.
 */
package com.syvitra.sdp.config.def;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * XML definition of a configuration key of a module, with its default values and flags.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigDef implements INamedElement
{
    @XmlAttribute
    private String name;

    /**
     * When the <default-values> element is absent, JAXB never sets this field and it stays null.
     */
    @XmlElementWrapper(name = "default-values")
    @XmlElement(name = "value")
    private List<String> defaultValues;

    /**
     * A missing <required>, <restartRequired> or <readOnly> element leaves the primitive false.
     */
    @XmlElement
    private boolean required;

    @XmlElement
    private boolean restartRequired;

    @XmlElement
    private String description;

    @XmlElement
    private String multiValueTemplate;

    @XmlElement
    private boolean readOnly;

    @Override
    public String getName()
    {
        return name;
    }

    public List<String> getDefaultValues()
    {
        return defaultValues;
    }

    public boolean isRequired()
    {
        return required;
    }

    public boolean isRestartRequired()
    {
        return restartRequired;
    }

    public String getDescription()
    {
        return description;
    }

    public String getMultiValueTemplate()
    {
        return multiValueTemplate;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }
}
