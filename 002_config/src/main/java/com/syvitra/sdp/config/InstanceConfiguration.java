/*
 * Holds the runtime configuration tree: top-level modules and components keyed by name in maps
 * that are TreeMaps by default, plus a group-id ceiling and a comma-separated id list that is
 * parsed lazily into a cached set. fetchConfiguration resolves a dotted path through this tree.
 * The first segment is looked up in the module map, and each later segment is matched against the
 * current module's submodules. sort and cleanup walk every module tree through ModuleConfig, and
 * cleanup also calls cleanUp on each component. Jackson writes the maps as module-configs and
 * component-configs, and @JsonIgnore keeps getCobrands out of JSON.
 */
package com.syvitra.sdp.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Represents the configuration information for the instance
 */
public class InstanceConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * The default TreeMap iterates in key order, but setModules may replace it with any map,
     * including null, which addModule and getModule tolerate.
     */
    private Map<String, ModuleConfig> modules = new TreeMap<String, ModuleConfig>();

    private Map<String, ComponentConfig> components = new TreeMap<String, ComponentConfig>();

    private Integer maxGroupId;

    private String cobrandIds; //Comma separated data

    /**
     * Cache built by getCobrands; stays null until the first successful parse.
     */
    private Set<Long> cobrandIdSet;

    @JsonProperty("module-configs")
    public Map<String, ModuleConfig> getModules()
    {
        return modules;
    }

    public void setModules(Map<String, ModuleConfig> modules)
    {
        this.modules = modules;
    }

    /**
     * Keyed by the module's own name, so a second module with the same name replaces the first; a
     * null map is recreated as an empty TreeMap first.
     */
    public void addModule(ModuleConfig module)
    {
        if (this.modules == null)
        {
            this.modules = new TreeMap<String, ModuleConfig>();
        }
        this.modules.put(module.getModuleName(), module);
    }

    public ModuleConfig getModule(String name)
    {
        if (this.modules == null)
        {
            return null;
        }
        return this.modules.get(name);
    }

    @JsonProperty("component-configs")
    public Map<String, ComponentConfig> getComponents()
    {
        return components;
    }

    public void setComponents(Map<String, ComponentConfig> components)
    {
        // Overwrites each component's name with its map key so getComponentName agrees with the
        // key used for lookup; components must not be null here, unlike in addComponent.
        for (String componentName : components.keySet())
        {
            components.get(componentName).setComponentName(componentName);
        }
        this.components = components;
    }

    public void addComponent(ComponentConfig component)
    {
        if (this.components == null)
        {
            this.components = new TreeMap<String, ComponentConfig>();
        }
        this.components.put(component.getComponentName(), component);
    }

    public ComponentConfig getComponent(String name)
    {
        if (this.components == null)
        {
            return null;
        }
        return this.components.get(name);
    }

    /**
     * Only module subtrees are sorted, via ModuleConfig.sort; the top-level map is not reordered
     * and components are untouched. modules must be non-null.
     */
    public void sort()
    {
        for (ModuleConfig config : modules.values())
        {
            config.sort();
        }
    }

    public Integer getMaxGroupId()
    {
        return maxGroupId;
    }

    public void setMaxGroupId(Integer maxGroupId)
    {
        this.maxGroupId = maxGroupId;
    }

    public String getCobrandIds()
    {
        return cobrandIds;
    }

    public void setCobrandIds(String cobrandIds)
    {
        this.cobrandIds = cobrandIds;
    }

    /**
     * Parsed once under the lock, then the cached set is returned even if setCobrandIds is called
     * later. Blank or null text gives an empty set. Example: " 10 , 20,10" yields {10, 20}. A
     * non-numeric entry throws NumberFormatException and caches nothing.
     */
    @JsonIgnore
    public synchronized Set<Long> getCobrands()
    {
        if (cobrandIdSet != null)
        {
            return cobrandIdSet;
        }
        Set<Long> cobrands = new HashSet<Long>();
        if (cobrandIds == null || cobrandIds.trim().length() == 0)
        {
            cobrandIdSet = cobrands;
            return cobrandIdSet;
        }
        // After the outer trim, the regex absorbs spaces around each comma, so each token reaches
        // Long.valueOf bare. "10,20," splits to [10, 20] because split drops trailing empties, but
        // "10,,20" yields an empty token and throws NumberFormatException.
        for (String s : cobrandIds.trim().split("\\s*\\,\\s*"))
        {
            cobrands.add(Long.valueOf(s));
        }
        cobrandIdSet = cobrands;
        return cobrandIdSet;
    }

    /**
     * For "a.b.c", "a" must be an exact key in modules, then "b" is matched case-insensitively
     * among a's submodules, and "c" among b's; the result maps the last module's configuration
     * keys to their values. An empty path, or one made only of dots, returns an empty map because
     * StringTokenizer skips empty tokens.
     */
    public Map<String, List<String>> fetchConfiguration(String path)
    {
        StringTokenizer token = new StringTokenizer(path, ".");
        Map<String, List<String>> response = new HashMap<String, List<String>>();
        boolean moduleFoundFlag = false;
        ModuleConfig module = null;
        while (token.hasMoreTokens())
        {
            String moduleKey = token.nextToken();
            moduleFoundFlag = false;
            if (module == null)
            {
                module = getModule(moduleKey);
                if (module == null)
                {
                    throw new IllegalArgumentException(" No module found for moduleName : " + moduleKey);
                }
            }
            else
            {
                // The first matching child wins, so a later child with the same name under one
                // parent is never reached.
                for (ModuleConfig subModule : module.getSubModules())
                {
                    if (moduleKey.equalsIgnoreCase(subModule.getModuleName()))
                    {
                        module = subModule;
                        moduleFoundFlag = true;
                        break;
                    }
                }
                if (!moduleFoundFlag)
                {
                    // module is reassigned only on a match, so here it still names the parent that
                    // lacked the segment.
                    throw new IllegalArgumentException(" No module found for moduleName : " + moduleKey
                            + " under module :" + module.getModuleName());
                }
            }
        }
        // A module without configurations gives an empty map rather than null.
        if (module != null && module.getConfigurations() != null && !module.getConfigurations().isEmpty())
        {
            for (Map.Entry<String, SimpleConfiguration> entry : module.getConfigurations().entrySet())
            {
                // The result is a HashMap, so the module's configuration order is not kept.
                response.put(entry.getKey(), entry.getValue().getValues());
            }
        }
        return response;
    }

    /**
     * Both maps must be non-null; afterwards the configurations' inner keys are null, so
     * ModuleConfig.sort should not run again.
     */
    public void cleanup()
    {
        for(ModuleConfig module : modules.values()){
            module.cleanup();
        }
        for (ComponentConfig componentConfig : components.values())
        {
            componentConfig.cleanUp();
        }
    }

}
