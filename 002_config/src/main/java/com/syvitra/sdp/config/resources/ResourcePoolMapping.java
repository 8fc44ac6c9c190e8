/*
 * Plain holder linking one resource pool name to the cobrand ids assigned to it, read by
 * CobrandMappingConfiguration to build its lookups.
 */
package com.syvitra.sdp.config.resources;

import java.util.List;

public class ResourcePoolMapping
{
    private String resourcePoolName;
    /**
     * Stored as given; CobrandMappingConfiguration rejects an id that appears twice, whether
     * within this list or across mappings.
     */
    private List<Long> cobrandIds;

    public ResourcePoolMapping()
    {
    }

    public ResourcePoolMapping(String resourcePoolName, List<Long> cobrandIds)
    {
        this.resourcePoolName = resourcePoolName;
        this.cobrandIds = cobrandIds;
    }

    public String getResourcePoolName()
    {
        return resourcePoolName;
    }

    public void setResourcePoolName(String resourcePoolName)
    {
        this.resourcePoolName = resourcePoolName;
    }

    public List<Long> getCobrandIds()
    {
        return cobrandIds;
    }

    public void setCobrandIds(List<Long> cobrandIds)
    {
        this.cobrandIds = cobrandIds;
    }
}
