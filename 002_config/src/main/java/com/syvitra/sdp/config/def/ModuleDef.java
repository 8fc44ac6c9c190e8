/*
 * JAXB-bound definition of a module, made of a name attribute, a component flag, a wrapped list of
 * config-def elements and a wrapped list of module-def-ref elements naming child modules.
 * toModuleConfig copies each ConfigDef into a SimpleConfiguration and adds one shallow
 * ModuleConfig per child reference. isMultiModule resolves child references against the enclosing
 * InstanceConfigDef to find whether any reference in the subtree sets multiFactor.
 */
package com.syvitra.sdp.config.def;

import org.apache.commons.collections.CollectionUtils;
import com.syvitra.sdp.config.ModuleConfig;
import com.syvitra.sdp.config.SimpleConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class ModuleDef implements INamedElement
{
    @XmlAttribute    
    private String name;
    
    @XmlElementWrapper(name = "configurations")
    @XmlElement(name = "config-def")
    private NamedElementList<ConfigDef> configDefinitions;
    
    @XmlElementWrapper(name = "submodules")
    @XmlElement(name = "module-def-ref")
    private NamedElementList<ModuleDefRef> subModules;
    
    @XmlElement
    private boolean component;

    public ModuleDef()
    {

    }

    public ModuleDef(String name)
    {
        this.name = name;
    }
    
    public ModuleDef(String name, boolean component)
    {
        this.name = name;
        this.component = component;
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

    public NamedElementList<ConfigDef> getConfigDefinitions()
    {
        return configDefinitions;
    }

    public void setConfigDefinitions(NamedElementList<ConfigDef> configDefinitions)
    {
        this.configDefinitions = configDefinitions;
    }

    public NamedElementList<ModuleDefRef> getSubModules()
    {
        return subModules;
    }

    public void setSubModules(NamedElementList<ModuleDefRef> subModules)
    {
        this.subModules = subModules;
    }

    public void addToConfigDefinitions(String name, ConfigDef configDef)
    {
        if (configDefinitions == null)
        {
            configDefinitions = new NamedElementList<ConfigDef>();
        }
        configDefinitions.add(configDef);
    }

    /**
     * Skips the add when the list already holds the given name, so the first reference with a name
     * wins. The check uses the name argument rather than moduleDefRef's own name, so callers must
     * pass the same value; addToConfigDefinitions has no such check.
     */
    public void addToSubModules(String name, ModuleDefRef moduleDefRef)
    {
        if (subModules == null)
            subModules = new NamedElementList<ModuleDefRef>();
        if (subModules.containsKey(name))
        {
            return;
        }
        subModules.add(moduleDefRef);
    }
    
    /**
     * Depth-first. Returns true at the first child ref with a non-null multiFactor; otherwise it
     * looks the child up by name among the instance's modules and recurses into it. Every
     * referenced name must be defined in instanceConfigDef's modules, and references must not form
     * a cycle.
     */
    public boolean isMultiModule(InstanceConfigDef instanceConfigDef)
    {
    	ModuleDef submoduleDef = null;
    	if(subModules != null)
    	{
    		for(ModuleDefRef subModuleDefRef : subModules)
    		{
    			if(subModuleDefRef.getMultiFactor() != null)
    			{
    				return true;
    			}
    			submoduleDef = instanceConfigDef.getModules().get(subModuleDefRef.getName());
    			if(submoduleDef.isMultiModule(instanceConfigDef))
    			{
    				return true;
    			}
    		}
    	}
    	return false;
    }

    public boolean isComponent()
    {
        return component;
    }

    public void setComponent(boolean component)
    {
        this.component = component;
    }
    
    /**
     * Each child is a bare ModuleConfig built from its ref, with the ref name as both module name
     * and group name, component set to false, and no configurations or children; the referenced
     * ModuleDef's own settings are not pulled in. groupModuleName of the returned module is left
     * null.
     */
    public ModuleConfig toModuleConfig()
    {
    	ModuleConfig  moduleConfig = new ModuleConfig();
    	moduleConfig.setModuleName(name);
    	moduleConfig.setComponent(component);
    	if(!CollectionUtils.isEmpty(configDefinitions))
    	{
    		for(ConfigDef configDef : configDefinitions)
    		{
    			// The ConfigDef name becomes the configuration's key and so its map key in
    			// addConfiguration, so a repeated name keeps the later definition.
    			SimpleConfiguration configuration = new SimpleConfiguration(configDef.getName(), configDef.getDefaultValues(), configDef.isRequired(), 
    										configDef.isRestartRequired(), configDef.getDescription(), configDef.getMultiValueTemplate());
    			configuration.setReadOnly(configDef.isReadOnly());
    			moduleConfig.addConfiguration(configuration);
    		}
    	}
    	if(!CollectionUtils.isEmpty(subModules))
    	{
    		for(ModuleDefRef moduleDefRef : subModules)
    		{
    			ModuleConfig subModule = new ModuleConfig(moduleDefRef.getName(), moduleDefRef.getName(), false, moduleDefRef.getDescription());
    			moduleConfig.addSubModule(subModule);
    		}
    	}
    	return moduleConfig;
    }
    
}
