/*
 * JAXB root for the definition XML, holding a modules wrapper of module-def elements, a components
 * wrapper of component-def elements, and a cobrand id template read through Adaptorcdata.
 * toInstanceConfig converts it into the runtime InstanceConfiguration. Each ModuleDef becomes a
 * ModuleConfig, and each ComponentDef becomes a ComponentConfig, given this object so that its
 * module refs can resolve against it. The template string becomes the comma-separated id list.
 */
package com.syvitra.sdp.config.def;

import com.syvitra.sdp.config.ComponentConfig;
import com.syvitra.sdp.config.InstanceConfiguration;
import com.syvitra.sdp.config.ModuleConfig;

import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"cobrandIdTemplate", "modules", "components"} )
public class InstanceConfigDef
{
	@XmlElement(name = "module-def")
	@XmlElementWrapper(name = "modules")
	private NamedElementList<ModuleDef> modules;
	
	@XmlElement(name = "component-def")
	@XmlElementWrapper(name = "components")
	private NamedElementList<ComponentDef> components;
	
	@XmlJavaTypeAdapter(value=Adaptorcdata.class)
	private String cobrandIdTemplate;

	public NamedElementList<ModuleDef> getModules() {
		return modules;
	}

	public void setModules(NamedElementList<ModuleDef> modules) {
		this.modules = modules;
	}

	public NamedElementList<ComponentDef> getComponents() {
		return components;
	}

	public void setComponents(NamedElementList<ComponentDef> components) {
		this.components = components;
	}
	
	public void addToModules(String name, ModuleDef moduleDef){
		if(modules == null){
			modules = new NamedElementList<ModuleDef>();
		}
		modules.add(moduleDef);
	}
	public void addToComponents(String name,ComponentDef componentDef){
		if(components == null){
			components = new NamedElementList<ComponentDef>();
		}
		components.add(componentDef);
	}

    public String getCobrandIdTemplate()
    {
        return cobrandIdTemplate;
    }

    public void setCobrandIdTemplate(String cobrandIdTemplate)
    {
        this.cobrandIdTemplate = cobrandIdTemplate;
    }
    
    // Both maps are TreeMaps keyed by each definition's name, so a repeated name keeps the later
    // definition. setComponents then writes those names back into each ComponentConfig. modules
    // and components must both be non-null.
    public InstanceConfiguration toInstanceConfig()
    {
    	InstanceConfiguration instanceConfiguration = new InstanceConfiguration();
    	//First module list
    	Map<String, ModuleConfig> moduleConfigs = new TreeMap<String, ModuleConfig>();
    	Map<String, ComponentConfig> componentConfigs = new TreeMap<String, ComponentConfig>();
    	for(ModuleDef moduleDef : modules.values())
    	{
    		moduleConfigs.put(moduleDef.getName(), moduleDef.toModuleConfig());
    	}
    	for(ComponentDef componentDef : components.values())
    	{
    		componentConfigs.put(componentDef.getName(), componentDef.toComponentConfig(this));
    	}
    	instanceConfiguration.setModules(moduleConfigs);
    	instanceConfiguration.setComponents(componentConfigs);
    	instanceConfiguration.setCobrandIds(cobrandIdTemplate);
    	return instanceConfiguration;
    }
    
}
