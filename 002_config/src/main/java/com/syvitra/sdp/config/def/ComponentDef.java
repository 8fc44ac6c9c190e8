/*
 * JAXB-bound definition of a component, made of a name attribute, a description element and a
 * wrapped list of module-ref elements. toComponentConfig turns it into a ComponentConfig. Its
 * override map holds, for each referenced module name, the ModuleConfig that the ModuleRef builds
 * with access to the whole InstanceConfigDef.
 */
package com.syvitra.sdp.config.def;

import com.syvitra.sdp.config.ComponentConfig;
import com.syvitra.sdp.config.ModuleConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * FIELD access makes JAXB bind the private fields directly, not the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentDef implements INamedElement
{
    
    @XmlAttribute    
    private String name;
    
    @XmlElement
    private String description;
    
    @XmlElementWrapper(name = "module-refs")
    @XmlElement(name = "module-ref")
    private NamedElementList<ModuleRef> modules;

    public ComponentDef()
    {

    }

    public ComponentDef(String name, String description)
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

    public NamedElementList<ModuleRef> getModules()
    {
        return modules;
    }

    public void setModules(NamedElementList<ModuleRef> modules)
    {
        this.modules = modules;
    }

    /**
     * Creates the list lazily when no module-refs have been set.
     */
    public void addtoModules(ModuleRef modRef)
    {
        if (modules == null)
        {
            modules = new NamedElementList<ModuleRef>();
        }
        modules.add(modRef);
    }

    /**
     * The override map is keyed by each ref's name, so two refs with one name leave only the later
     * ModuleConfig. modules must be set, even as an empty list, before this is called.
     */
    public ComponentConfig toComponentConfig(InstanceConfigDef instanceConfigDef)
    {
        ComponentConfig compConfig = new ComponentConfig();
        compConfig.setComponentName(name);
        compConfig.setDescription(description);
        Map<String,ModuleConfig> overrideMap = new HashMap<String,ModuleConfig>();
        for(ModuleRef moduleRef : modules)
        {
            overrideMap.put(moduleRef.getName(), moduleRef.toModuleConfig(instanceConfigDef));
        }
        compConfig.setOverride(overrideMap);
        return compConfig;
    }
}
