/*
 * Represents a named pool of resource references. Its equality and hash come from the referenced
 * names, not from the pool name or the list order. The key string is built lazily and cached, and
 * setResources and addResource reset that cache when they change the list.
 */
package com.syvitra.sdp.config.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ResourcePool
{
    private String name;
    private List<ResourceReference> resources;
    private String resourceString;

    public ResourcePool()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<ResourceReference> getResources()
    {
        return resources;
    }

    public void setResources(List<ResourceReference> resources)
    {
        this.resourceString = null;
        this.resources = resources;
    }

    public void addResource(ResourceReference resourceRef)
    {
        if(resources == null)
        {
            resources = new ArrayList<>();
        }
        // A reference that is already present, by its own equals, is skipped and leaves the cached
        // string as it is.
        if(resources.contains(resourceRef))
        {
            return;
        }
        resources.add(resourceRef);
        resourceString = null;
    }

    private String resourceString()
    {
        if(resourceString != null)
        {
            return resourceString;
        }
        // Names go into a TreeSet, so order and repeats don't matter: references listed as [b, a,
        // a] and as [a, b] yield the same string, and the two pools are equal.
        TreeSet<String> resourceNames = new TreeSet<>();
        for(ResourceReference ref : resources)
        {
            resourceNames.add(ref.getName() + "." + ref.getName());
        }
        return resourceString = resourceNames.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == this)
        {
            return true;
        }
        if(!(obj instanceof ResourcePool))
        {
            return false;
        }
        ResourcePool other = (ResourcePool) obj;
        return resourceString().equals(other.resourceString());
    }

    @Override
    public int hashCode()
    {
        return resourceString().hashCode();
    }
}
