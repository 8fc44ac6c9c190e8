/*
 * Holds resource groups and indexes them by type, and indexes every resource in them by name.
 * getResource therefore finds a resource whichever group holds it. Only setResourceGroups builds
 * these indexes.
 */
package com.syvitra.sdp.config.resources;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResourceConfiguration
{
    private List<ResourceGroup> resourceGroups;
    private Map<String, ResourceGroup> typeToGroup;
    private Map<String, Resource> nameToResource;

    public ResourceConfiguration()
    {
        typeToGroup = new TreeMap<String, ResourceGroup>();
        nameToResource = new TreeMap<String, Resource>();
    }

    public List<ResourceGroup> getResourceGroups()
    {
        return resourceGroups;
    }

    /**
     * A later group with the same type replaces the earlier one. Both lookups are rebuilt, so
     * setting the groups again keeps no names from before.
     */
    public void setResourceGroups(List<ResourceGroup> resourceGroups)
    {
        this.resourceGroups = resourceGroups;
        typeToGroup.clear();
        nameToResource.clear();
        for(ResourceGroup grp : resourceGroups)
        {
            typeToGroup.put(grp.getType(), grp);
            for(Resource res : grp.getResources())
            {
                // Resource names must be unique across all groups. A repeat throws
                // IllegalStateException after resourceGroups has been replaced and the indexes are
                // partly rebuilt.
                if(nameToResource.containsKey(res.getName()))
                {
                    throw new IllegalStateException("A resource with specified name already exists: " + res.getName());
                }
                nameToResource.put(res.getName(), res);
            }
        }
    }

    /**
     * Keys are exact strings in a TreeMap, so case matters for both lookups.
     */
    public ResourceGroup getResourceGroup(String type)
    {
        return typeToGroup.get(type);
    }

    public Resource getResource(String name)
    {
        return nameToResource.get(name);
    }
}
