package com.syvitra.sdp.config.resources;

import java.util.Objects;

/**
 * A pool's reference to a resource by name; references with the same name are equal.
 */
public class ResourceReference
{
    private String name;

    public ResourceReference()
    {
    }

    public ResourceReference(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // Renaming a reference while it sits in a hash set loses it there.
        this.name = name;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only the name counts, so a pool that lists one name twice compares like one listing it
        // once; two null names are equal.
        return obj instanceof ResourceReference && Objects.equals(name, ((ResourceReference) obj).name);
    }

    @Override
    public int hashCode()
    {
        // Agrees with equals: an equal name gives an equal hash, and null gives 0.
        return Objects.hashCode(name);
    }
}
