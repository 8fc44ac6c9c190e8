/*
 * Indexes resource pool mappings two ways: by pool name, and by cobrand id, where each id points
 * to the single mapping that lists it. setMappings checks the input and fills both maps, then
 * appends the list. getResourcePoolFor answers lookups from the id index.
 */
package com.syvitra.sdp.config.resources;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CobrandMappingConfiguration
{
    private Map<Long, ResourcePoolMapping> cobrandToResourcePool;
    private Map<String, ResourcePoolMapping> resourcePoolMap;
    private List<ResourcePoolMapping> resourcePoolMappings;

    public CobrandMappingConfiguration()
    {
        cobrandToResourcePool = new TreeMap<Long, ResourcePoolMapping>();
        resourcePoolMap = new TreeMap<String, ResourcePoolMapping>();
        resourcePoolMappings = new ArrayList<ResourcePoolMapping>();
    }

    public void setMappings(List<ResourcePoolMapping> mappings)
    {
        // The maps are filled as the loop runs and are never cleared. A second call therefore sees
        // earlier pools, and a throw leaves the maps partly filled while the list stays unchanged.
        // Example: pool A with ids [1, 2] followed by pool B with [2] fails on id 2, naming A and
        // B. An id repeated inside one mapping also fails.
        for(ResourcePoolMapping mapping : mappings)
        {
            if(resourcePoolMap.containsKey(mapping.getResourcePoolName()))
            {
                throw new IllegalStateException("Multiple mappings specified for same resource pool - " + mapping.getResourcePoolName());
            }
            resourcePoolMap.put(mapping.getResourcePoolName(), mapping);
            for(Long cobrandId : mapping.getCobrandIds())
            {
                if(cobrandToResourcePool.containsKey(cobrandId))
                {
                    throw new IllegalStateException(String.format("Cobrand %s is mapped in multiple resource pools [%s, %s]",
                            cobrandId, cobrandToResourcePool.get(cobrandId).getResourcePoolName(), mapping.getResourcePoolName()));
                }
                cobrandToResourcePool.put(cobrandId, mapping);
            }
        }
        resourcePoolMappings.addAll(mappings);
    }

    public List<ResourcePoolMapping> getMappings()
    {
        return resourcePoolMappings;
    }

    public String getResourcePoolFor(long cobrandId)
    {
        ResourcePoolMapping mapping = cobrandToResourcePool.get(cobrandId);
        if(mapping == null)
        {
            return null;
        }
        return mapping.getResourcePoolName();
    }

    /**
     * Ascending ids from the TreeMap, kept out of JSON output.
     */
    @JsonIgnore
    public Collection<Long> getCobrandIds()
    {
        return cobrandToResourcePool.keySet();
    }
}
