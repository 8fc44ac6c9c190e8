/*
 * Keeps resource pools as a list plus a name index. getResourcePool looks a pool up by name, while
 * hasResourcePool searches by content using ResourcePool.equals and returns the stored pool. The
 * two ways of adding pools treat duplicate names differently.
 */
package com.syvitra.sdp.config.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResourcePoolConfiguration
{
    private List<ResourcePool> resourcePools;
    private Map<String, ResourcePool> nameToPool;

    public ResourcePoolConfiguration()
    {
        nameToPool = new TreeMap<String, ResourcePool>();
    }

    public List<ResourcePool> getResourcePools()
    {
        return resourcePools;
    }

    public void setResourcePools(List<ResourcePool> resourcePools)
    {
        this.resourcePools = resourcePools;
        nameToPool.clear();
        for(ResourcePool pool : resourcePools)
        {
            // A repeated pool name raises no error here; the later pool wins in the index while
            // both stay in the list.
            nameToPool.put(pool.getName(), pool);
        }
    }

    public void addResourcePool(ResourcePool pool)
    {
        if(resourcePools == null)
        {
            resourcePools = new ArrayList<ResourcePool>();
            nameToPool = new TreeMap<String, ResourcePool>();
        }
        if(nameToPool.containsKey(pool.getName()))
        {
            throw new IllegalArgumentException("Duplicate pool name specified - " + pool.getName());
        }
        resourcePools.add(pool);
        nameToPool.put(pool.getName(), pool);
    }

    public ResourcePool getResourcePool(String name)
    {
        return nameToPool.get(name);
    }

    public ResourcePool hasResourcePool(ResourcePool resourcePool)
    {
        if(this.resourcePools == null)
        {
            return null;
        }
        // Matches a pool with the same referenced names even if its pool name differs, and returns
        // the first such stored pool, or null if there is none.
        for(ResourcePool pool : this.resourcePools)
        {
            if(pool.equals(resourcePool))
            {
                return pool;
            }
        }
        return null;
    }
}
