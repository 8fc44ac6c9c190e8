/*
 * Describes a module reference bound from XML through field access: a name, an identity
 * expression, config references and nested submodule references that form a tree. toModuleConfig
 * walks that tree depth-first and builds a ModuleConfig tree. For each reference it uses the
 * ModuleDef of the same name in an InstanceConfigDef, and for each config reference the ConfigDef
 * of the same name. The add methods create their collections on first use, so both constructors
 * leave the lists empty. equals and hashCode compare the name alone.
 */
package com.syvitra.sdp.config.def;

import org.apache.commons.collections.CollectionUtils;
import com.syvitra.sdp.config.ModuleConfig;
import com.syvitra.sdp.config.SimpleConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class ModuleRef implements INamedElement
{
	@XmlAttribute
	private String name;

	@XmlElement(name = "submodule-ref")
	@XmlElementWrapper(name = "submodules")
	private List<ModuleRef> submodules;

	@XmlElement
	private String identityExpression;

	/**
	 * Held in a NamedElementList, so lookups by name ignore case and iteration runs in name order
	 * rather than insertion order.
	 */
	@XmlElementWrapper(name = "configurations")
	@XmlElement(name = "config-ref")
	private NamedElementList<ConfigRef> configurations;

	public ModuleRef()
	{
	}

	public ModuleRef(String name)
	{
		this.name = name;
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

	public List<ModuleRef> getSubmodules()
	{
		return submodules;
	}

	public void setSubmodules(List<ModuleRef> submodules)
	{
		this.submodules = submodules;
	}

	public NamedElementList<ConfigRef> getConfigurations()
	{
		return configurations;
	}

	public ConfigRef getConfiguration(String name)
	{
		if (configurations == null)
		{
			return null;
		}
		return configurations.get(name);
	}

	public void setConfigurations(NamedElementList<ConfigRef> configurations)
	{
		this.configurations = configurations;
	}

	public void addToConfigurations(String name, ConfigRef configRef)
	{
		if (configurations == null)
		{
			configurations = new NamedElementList<ConfigRef>();
		}
		// Goes through NamedElementList's indexed add, which throws IllegalArgumentException when
		// an element with the same name, ignoring case, is already present.
		configurations.add(configRef);
	}

	public void addToSubModules(ModuleRef moduleRef)
	{
		if (submodules == null)
		{
			submodules = new ArrayList<>();
		}
		submodules.add(moduleRef);
	}

	/**
	 * Uses only the name, as equals does, so two references with the same name but different
	 * submodules or configurations are equal.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		ModuleRef other = (ModuleRef) obj;
		if (name == null)
		{
			if (other.name != null)
			{
				return false;
			}
		}
		else if (!name.equals(other.name))
		{
			return false;
		}
		return true;
	}

	public ModuleRef getSubModuleWithName(String name)
	{
		if (CollectionUtils.isEmpty(submodules))
		{
			return null;
		}
		for (ModuleRef subModule : submodules)
		{
			// Exact, case-sensitive match that returns the first hit; name must not be null
			// because equals is called on it.
			if (name.equals(subModule.getName()))
			{
				return subModule;
			}
		}
		return null;
	}
	
	public List<ModuleRef> getSubmoduleListWithName(String name)
    {
        // Returns null when there are no submodules at all, but an empty list when submodules
        // exist and none match.
        if (CollectionUtils.isEmpty(submodules))
        {
            return null;
        }
        List<ModuleRef> moduleReferences = new ArrayList<ModuleRef>();
        for (ModuleRef subModule : submodules)
        {
            if (name.equals(subModule.getName()))
            {
            	moduleReferences.add(subModule);
            }
        }
        return moduleReferences;
    }

	public String getIdentityExpression()
	{
		return identityExpression;
	}

	public void setIdentityExpression(String identityExpression)
	{
		this.identityExpression = identityExpression;
	}

	public ModuleConfig toModuleConfig(InstanceConfigDef instanceConfigDef)
	{
		ModuleConfig moduleConfig = new ModuleConfig();
		moduleConfig.setModuleName(name);
		// The definition is dereferenced without a null check, so every module and config name in
		// this tree needs a matching definition.
		ModuleDef moduleDef = instanceConfigDef.getModules().get(name);
		moduleConfig.setComponent(moduleDef.isComponent());
		if (!CollectionUtils.isEmpty(configurations))
		{
			// Runs in case-insensitive name order. Defaults and the multi-value template come from
			// the reference; the required, restart, description and read-only values come from the
			// definition.
			for (ConfigRef configRef : configurations)
			{
				ConfigDef configDef = moduleDef.getConfigDefinitions().get(configRef.getName());
				SimpleConfiguration configuration = new SimpleConfiguration(configRef.getName(), configRef.getDefaultValues(), configDef.isRequired(),
						configDef.isRestartRequired(), configDef.getDescription(), configRef.getMultiValueTemplate());
				configuration.setReadOnly(configDef.isReadOnly());
				moduleConfig.addConfiguration(configuration);
			}
		}
		if (!CollectionUtils.isEmpty(submodules))
		{
			// Each submodule is converted with the same InstanceConfigDef, so the result mirrors
			// this reference tree.
			for (ModuleRef submoduleRef : submodules)
			{
				ModuleConfig submoduleConfig = submoduleRef.toModuleConfig(instanceConfigDef);
				moduleConfig.addSubModule(submoduleConfig);
			}
		}

		return moduleConfig;
	}
}
