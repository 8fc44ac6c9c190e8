/*
 * Describes one node in a module tree: a name, flags, an ordered map of named configurations, and
 * a list of child modules whose names may repeat. setConfigurations copies each map key into its
 * SimpleConfiguration, and addConfiguration keys by that stored value, so the map key and the
 * inner key agree until cleanup clears the inner ones. sort orders children by name and recurses
 * through the whole tree. getSubModuleMap groups children that share a name. The JSON property
 * order is fixed as name, group name, component flag, configurations, then submodules.
 */
package com.syvitra.sdp.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * Represents the configuration information for a module.
 */
@JsonPropertyOrder({ "moduleName", "groupModuleName", "component", "configurations", "subModules" })
public class ModuleConfig implements Serializable
{
    private static final long serialVersionUID = 1L;
    private int groupId;
    private String moduleName;
    private String groupModuleName;
    private boolean component;
    private String description;
    private boolean readOnly = false;
    // LinkedHashMap keeps insertion order; sort rebuilds it in key order.
    private Map<String, SimpleConfiguration> configurations = new LinkedHashMap<String, SimpleConfiguration>();
    // A list rather than a map so several children can share a name; getSubModuleMap groups them.
    private List<ModuleConfig> subModules = new ArrayList<ModuleConfig>();

    private Object multifactorId;
    private String multiFactorLabel;

    public ModuleConfig()
    {
    }

    public ModuleConfig(String moduleName, String groupModuleName, boolean component, String description)
    {
        this.moduleName = moduleName;
        this.groupModuleName = groupModuleName;
        this.component = component;
        this.description = description;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(int id)
    {
        this.groupId = id;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName(String name)
    {
        this.moduleName = name;
    }

    public String getGroupModuleName()
    {
        return groupModuleName;
    }

    public void setGroupModuleName(String groupModuleName)
    {
        this.groupModuleName = groupModuleName;
    }

    public boolean isComponent()
    {
        return component;
    }

    public void setComponent(boolean component)
    {
        this.component = component;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Map<String, SimpleConfiguration> getConfigurations()
    {
        return configurations;
    }

    // Writes each key into its SimpleConfiguration before storing the map, because sort compares
    // those inner keys; configurations must not be null.
    public void setConfigurations(Map<String, SimpleConfiguration> configurations)
    {
        for (String key : configurations.keySet())
        {
            SimpleConfiguration configuration = configurations.get(key);
            configuration.setKey(key);
        }
        this.configurations = configurations;
    }

    // Keyed by the configuration's own key; a repeated key replaces the earlier value but keeps
    // its original position, since LinkedHashMap order is set by first insertion.
    public void addConfiguration(SimpleConfiguration config)
    {
        if (configurations == null)
        {
            configurations = new LinkedHashMap<String, SimpleConfiguration>();
        }
        configurations.put(config.getKey(), config);
    }

    /**
     * @return the subModules
     */
    public List<ModuleConfig> getSubModules()
    {
        return subModules;
    }

    // Exact, case-sensitive match, unlike the case-insensitive lookup in
    // InstanceConfiguration.fetchConfiguration; a null list gives false.
    public boolean hasSubModule(String name)
    {
        if (subModules == null)
        {
            return false;
        }
        for (ModuleConfig config : subModules)
        {
            if (config.getModuleName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param subModules
     *            the subModules to set
     */
    public void setSubModules(List<ModuleConfig> subModules)
    {
        this.subModules = subModules;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public void addSubModule(ModuleConfig submodule)
    {
        if (subModules == null)
        {
            this.subModules = new ArrayList<ModuleConfig>();
        }
        subModules.add(submodule);
    }

    // True only when there are neither configurations nor submodules, with null counted as empty;
    // @JsonIgnore keeps it from being written as a property.
    @JsonIgnore
    public boolean isEmpty()
    {
        if (configurations != null && !configurations.isEmpty())
        {
            return false;
        }
        if (subModules != null && !subModules.isEmpty())
        {
            return false;
        }
        return true;
    }

    // Children are ordered with String.compareTo on moduleName, which is case-sensitive and puts
    // "B" before "a". Collections.sort is stable, so children with equal names keep their relative
    // order. subModules, configurations and every child name must be non-null.
    public void sort()
    {
        Collections.sort(subModules, new Comparator<ModuleConfig>()
        {
            @Override
            public int compare(ModuleConfig o1, ModuleConfig o2)
            {
                return o1.moduleName.compareTo(o2.moduleName);
            }
        });
        for (ModuleConfig config : subModules)
        {
            config.sort();
        }
        // The configurations are sorted by key into a list, whose order then refills the map.
        List<Map.Entry<String, SimpleConfiguration>> list = new LinkedList<Map.Entry<String, SimpleConfiguration>>(
                configurations.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, SimpleConfiguration>>()
        {
            @Override
            public int compare(Map.Entry<String, SimpleConfiguration> o1, Map.Entry<String, SimpleConfiguration> o2)
            {
                // Compares the key stored inside each SimpleConfiguration rather than the map key;
                // cleanup sets those to null, so sort must run before cleanup.
                return o1.getValue().getKey().compareTo(o2.getValue().getKey());
            }
        });
        // A new map is needed because re-putting existing keys into the old LinkedHashMap would
        // not change their order.
        configurations = new LinkedHashMap<String, SimpleConfiguration>();
        for (Map.Entry<String, SimpleConfiguration> entry : list)
        {
            configurations.put(entry.getKey(), entry.getValue());
        }
    }

    // Groups children by name, keeping list order within each group: children a, b, a give
    // {a=[first a, second a], b=[b]}. Returns null, not an empty map, when subModules is null; the
    // outer HashMap has no key order.
    @JsonIgnore
    public Map<String, List<ModuleConfig>> getSubModuleMap()
    {
        if (subModules == null)
        {
            return null;
        }
        Map<String, List<ModuleConfig>> map = new HashMap<String, List<ModuleConfig>>();
        List<ModuleConfig> modLst = null;
        for (ModuleConfig modconfig : subModules)
        {
            modLst = map.get(modconfig.getModuleName());
            if (modLst == null)
            {
                modLst = new ArrayList<ModuleConfig>();
                map.put(modconfig.getModuleName(), modLst);
            }
            modLst.add(modconfig);
        }
        return map;
    }

    public Object getMultifactorId()
    {
        return multifactorId;
    }

    public void setMultifactorId(Object multifactorId)
    {
        this.multifactorId = multifactorId;
    }

    public String getMultiFactorLabel()
    {
        return multiFactorLabel;
    }

    public void setMultiFactorLabel(String multiFactorLabel)
    {
        this.multiFactorLabel = multiFactorLabel;
    }

    // Clears the inner key and the multi-value template of each configuration in the whole
    // subtree; map keys are untouched, so lookups by key still work.
    public void cleanup()
    {
        if (configurations != null && !configurations.isEmpty())
        {
            for (SimpleConfiguration configuration : configurations.values())
            {
                configuration.setKey(null);
                configuration.setMultiValueTemplate(null);
            }
        }
        if (!CollectionUtils.isEmpty(subModules))
        {
            for (ModuleConfig module : subModules)
            {
                module.cleanup();
            }
        }
    }

}
