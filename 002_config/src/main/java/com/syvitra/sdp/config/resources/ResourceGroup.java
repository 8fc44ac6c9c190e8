/*
 * Holds resources of one type as a list plus a by-name map used by getResource; setResources
 * rebuilds the map and addResource appends to both.
 */
package com.syvitra.sdp.config.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResourceGroup
{
    private String type;
    private List<Resource> resources;
    private Map<String, Resource> nameToResource;

    public ResourceGroup()
    {
        nameToResource = new TreeMap<>();
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public List<Resource> getResources()
    {
        return resources;
    }

    public void setResources(List<Resource> resources)
    {
        this.resources = resources;
        nameToResource.clear();
        // No duplicate check here: a repeated name keeps the later resource in the map while both
        // stay in the list, whereas addResource throws IllegalArgumentException.
        for(Resource res : resources)
        {
            nameToResource.put(res.getName(), res);
        }
    }

    public void addResource(Resource resource)
    {
        if(resources == null)
        {
            // Only the list needs creating; the map exists from the constructor.
            resources = new ArrayList<>();
        }
        if(nameToResource.containsKey(resource.getName()))
        {
            throw new IllegalArgumentException("A resource with specified name alredy exists - " + resource.getName());
        }
        resources.add(resource);
        nameToResource.put(resource.getName(), resource);
    }

    public Resource getResource(String name)
    {
        return nameToResource.get(name);
    }
}
