/*
 * Holds a named, typed resource whose configuration entries are kept both as a list and as a map
 * keyed by entry key, which getConfiguration uses. The setter rebuilds the map, while
 * addConfigurationEntry keeps the list and map in step and rejects repeated keys.
 */
package com.syvitra.sdp.config.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Resource
{
    private String name;
    private String type;
    private List<ConfigurationEntry> configurations;
    /**
     * Null after the no-arg constructor until setConfigurations or addConfigurationEntry runs, so
     * getConfiguration needs one of them first.
     */
    private Map<String, ConfigurationEntry> keyToEntry;

    public Resource()
    {
    }

    public Resource(String name, String type, List<ConfigurationEntry> configurations)
    {
        this.name = name;
        this.type = type;
        setConfigurations(configurations);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public List<ConfigurationEntry> getConfigurations()
    {
        return configurations;
    }

    public void setConfigurations(List<ConfigurationEntry> configurations)
    {
        this.configurations = configurations;
        if(keyToEntry == null)
        {
            keyToEntry = new TreeMap<>();
        }
        keyToEntry.clear();
        // Unlike addConfigurationEntry, repeated keys don't throw here: the later entry replaces
        // the earlier one in the map while both stay in the list.
        for(ConfigurationEntry entry : configurations)
        {
            keyToEntry.put(entry.getKey(), entry);
        }
    }

    public void addConfigurationEntry(ConfigurationEntry entry)
    {
        if(configurations == null)
        {
            configurations = new ArrayList<>();
            keyToEntry = new TreeMap<>();
        }
        if(keyToEntry.containsKey(entry.getKey()))
        {
            throw new IllegalStateException("Duplicate key encountered - " + entry.getKey());
        }
        configurations.add(entry);
        keyToEntry.put(entry.getKey(), entry);
    }

    public ConfigurationEntry getConfiguration(String key)
    {
        return keyToEntry.get(key);
    }
}
