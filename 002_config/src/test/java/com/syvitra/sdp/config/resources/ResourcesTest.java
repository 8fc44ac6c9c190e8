/*
 * TestNG tests for lookup of resources by name and entries by key, refusal of duplicate resources
 * and entries, pool equality based on the referenced resources, and the mapping from cobrand to
 * pool. Helpers build a db-type resource with host and port entries, and a named pool from
 * resource names.
 */
package com.syvitra.sdp.config.resources;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertThrows;

import java.util.Arrays;

import org.testng.annotations.Test;

public class ResourcesTest
{
    private static Resource resource(String name)
    {
        // The host value embeds the resource name, so r2's host is r2.local and a lookup shows
        // which resource it returned.
        return new Resource(name, "db", Arrays.asList(new ConfigurationEntry("host", name + ".local"),
                new ConfigurationEntry("port", "5432")));
    }

    private static ResourcePool pool(String name, String... resources)
    {
        ResourcePool pool = new ResourcePool();
        pool.setName(name);
        for (String resource : resources)
        {
            // Each name is wrapped in a ResourceReference, which compares by name alone.
            pool.addResource(new ResourceReference(resource));
        }
        return pool;
    }

    @Test
    public void resourceEntriesByKeyAndDuplicateRefused()
    {
        ResourceGroup group = new ResourceGroup();
        group.setType("db");
        group.addResource(resource("r1"));
        ResourceGroup other = new ResourceGroup();
        other.setType("cache");
        other.addResource(resource("r2"));
        ResourceConfiguration config = new ResourceConfiguration();
        config.setResourceGroups(Arrays.asList(group, other));

        // getResource searches across groups, so r2 is found even though it sits in the cache
        // group.
        assertEquals(config.getResource("r2").getConfiguration("host").getValue(), "r2.local");
        assertSame(config.getResourceGroup("db").getResource("r1"), group.getResource("r1"));
        // A second resource named r1 in the same group throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> group.addResource(resource("r1")));

        Resource resource = new Resource();
        resource.addConfigurationEntry(new ConfigurationEntry("user", "admin"));
        assertEquals(resource.getConfiguration("user").getValue(), "admin");
        // A repeated entry key is refused with IllegalStateException, a different exception type
        // from the one thrown for a duplicate resource.
        assertThrows(IllegalStateException.class, () -> resource.addConfigurationEntry(new ConfigurationEntry("user", "x")));
    }

    @Test
    public void poolsWithSameResourcesAreEqual()
    {
        ResourcePoolConfiguration config = new ResourcePoolConfiguration();
        config.addResourcePool(pool("p1", "a", "b"));
        // p2 lists b, a, b and still equals p1 with a and b. The pool names differ, and order and
        // repeats are ignored; the hash codes agree too.
        ResourcePool same = pool("p2", "b", "a", "b");
        assertEquals(same, config.getResourcePool("p1"));
        assertEquals(same.hashCode(), config.getResourcePool("p1").hashCode());
        // hasResourcePool returns the stored pool equal to its argument, here the very instance of
        // p1, or null when none matches.
        assertSame(config.hasResourcePool(same), config.getResourcePool("p1"));
        assertNotEquals(pool("p3", "a"), same);
        assertNull(config.hasResourcePool(pool("p3", "a")));
        // A second pool named p1 is refused even though its resources differ.
        assertThrows(IllegalArgumentException.class, () -> config.addResourcePool(pool("p1", "c")));
    }

    @Test
    public void cobrandMappingFindsPool()
    {
        CobrandMappingConfiguration mapping = new CobrandMappingConfiguration();
        mapping.setMappings(Arrays.asList(new ResourcePoolMapping("p1", Arrays.asList(1L, 2L)),
                new ResourcePoolMapping("p2", Arrays.asList(3L))));
        // Each cobrand id maps to the pool that lists it. Id 4 appears in no mapping and gives
        // null.
        assertEquals(mapping.getResourcePoolFor(2L), "p1");
        assertEquals(mapping.getResourcePoolFor(3L), "p2");
        assertNull(mapping.getResourcePoolFor(4L));
        // A second setMappings call that maps cobrand 1, already mapped to p1, throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> mapping.setMappings(Arrays.asList(new ResourcePoolMapping("p3", Arrays.asList(1L)))));
    }
}
