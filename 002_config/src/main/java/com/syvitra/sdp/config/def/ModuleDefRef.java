/*
 * JAXB-bound reference from a module definition to a child module by name, with a description and
 * optional multi-factor settings. name and multiFactorName bind as XML attributes, and the other
 * fields as child elements. Among these classes, ModuleDef reads name and description to build
 * child ModuleConfigs and tests multiFactor for null in isMultiModule. The filter, name and label
 * fields are only stored and returned by their accessors.
 */
package com.syvitra.sdp.config.def;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ModuleDefRef implements INamedElement
{    
    @XmlAttribute
    private String name;
    
    @XmlElement
    private String description;
    
    /**
     * Any non-null value makes the ModuleDef holding this reference, and any module reaching it
     * through isMultiModule's recursion, report true.
     */
    @XmlElement
    private String multiFactor;
    
    @XmlElement
    private String multiFactorFilter;
    
    @XmlAttribute
    private String multiFactorName;
    
    @XmlElement
    private String multiFactorLabel;
    
    public ModuleDefRef()
    {

    }

    public ModuleDefRef(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getMultiFactor()
    {
        return multiFactor;
    }

    public void setMultiFactor(String multiFactor)
    {
        this.multiFactor = multiFactor;
    }

    public String getMultiFactorFilter()
    {
        return multiFactorFilter;
    }

    public void setMultiFactorFilter(String multiFactorFilter)
    {
        this.multiFactorFilter = multiFactorFilter;
    }

    public String getMultiFactorName()
    {
        return multiFactorName;
    }

    public void setMultiFactorName(String multiFactorName)
    {
        this.multiFactorName = multiFactorName;
    }

    public String getMultiFactorLabel()
    {
        return multiFactorLabel;
    }

    public void setMultiFactorLabel(String multiFactorLabel)
    {
        this.multiFactorLabel = multiFactorLabel;
    }
}
