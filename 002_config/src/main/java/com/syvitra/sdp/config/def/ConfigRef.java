/*
 * JAXB-mapped reference from a component to a module configuration key by name, carrying only
 * values and a multi-value template. The tests show a reference's values and template replacing
 * those of the definition it names.
 */
package com.syvitra.sdp.config.def;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A component's reference to a configuration key of a module, with the values that override its
 * defaults.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigRef implements INamedElement
{
    @XmlAttribute
    private String name;

    @XmlElementWrapper(name = "default-values")
    @XmlElement(name = "value")
    private List<String> defaultValues;

    /**
     * Null when the element is absent.
     */
    @XmlElement
    private String multiValueTemplate;

    @Override
    public String getName()
    {
        return name;
    }

    public List<String> getDefaultValues()
    {
        return defaultValues;
    }

    public String getMultiValueTemplate()
    {
        return multiValueTemplate;
    }
}
