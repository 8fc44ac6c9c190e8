/*
 * TestNG tests that unmarshal instance-config.xml from the classpath, convert it to an
 * InstanceConfiguration, and check module values, component overrides, path lookup, cobrand
 * parsing, sorting, and a Jackson round trip followed by cleanup. Each test either reloads the
 * definition or builds its own objects, so changes made in one test do not reach another.
 */
package com.syvitra.sdp.config;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.testng.annotations.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvitra.sdp.config.def.InstanceConfigDef;
import com.syvitra.sdp.config.def.ModuleDef;
import com.syvitra.sdp.config.def.NamedElementList;

public class InstanceConfigurationTest
{
    /**
     * A new JAXBContext and unmarshaller are built on every call, so each caller gets its own
     * object graph.
     */
    private static InstanceConfigDef definition() throws Exception
    {
        return (InstanceConfigDef) JAXBContext.newInstance(InstanceConfigDef.class).createUnmarshaller()
                .unmarshal(InstanceConfigurationTest.class.getResource("/instance-config.xml"));
    }

    private static InstanceConfiguration load() throws Exception
    {
        return definition().toInstanceConfig();
    }

    @Test
    public void moduleDefinitionReplacedUnderItsName() throws Exception
    {
        NamedElementList<ModuleDef> modules = definition().getModules();
        // Replacing a module by index with one of the same name must keep lookup by name working.
        // A different name in that slot is refused with IllegalArgumentException.
        int index = modules.indexOf(modules.get("db"));
        ModuleDef db = new ModuleDef("db");
        modules.set(index, db);
        assertSame(modules.get("db"), db);
        assertThrows(IllegalArgumentException.class, () -> modules.set(index, new ModuleDef("cache")));
    }

    @Test
    public void xmlDefinitionBecomesConfiguration() throws Exception
    {
        InstanceConfiguration config = load();
        // The XML is expected to yield exactly the two modules db and cache, and cache also
        // appears as db's first submodule.
        assertEquals(config.getModules().keySet(), new HashSet<>(Arrays.asList("db", "cache")));
        ModuleConfig db = config.getModule("db");
        SimpleConfiguration url = db.getConfigurations().get("url");
        assertEquals(url.getValues(), Arrays.asList("jdbc:test"));
        assertTrue(url.isRequired());
        assertEquals(url.getDescription(), "Database URL");
        // Flags come through the conversion as well: url is required and pool is read-only.
        assertTrue(db.getConfigurations().get("pool").isReadOnly());
        assertEquals(db.getSubModules().get(0).getModuleName(), "cache");
        assertEquals(config.getModule("cache").getConfigurations().get("size").getMultiValueTemplate(), "size-{0}");

        ComponentConfig web = config.getComponent("web");
        assertEquals(web.getDescription(), "Web tier");
        // The web component's override for db gives pool the single value 20 and still reports it
        // as restart-required.
        SimpleConfiguration pool = web.getOverride().get("db").getConfigurations().get("pool");
        assertEquals(pool.getValues(), Arrays.asList("20"));
        assertTrue(pool.isRestartRequired());
        // Overrides also reach into submodules. In the override, db's first submodule sets size to
        // 200, and the template ref-{0} replaces the definition's size-{0}.
        SimpleConfiguration size = web.getOverride().get("db").getSubModules().get(0).getConfigurations().get("size");
        assertEquals(size.getValues(), Arrays.asList("200"));
        assertEquals(size.getMultiValueTemplate(), "ref-{0}");
    }

    @Test
    public void fetchConfigurationWalksModulePath() throws Exception
    {
        InstanceConfiguration config = load();
        // fetchConfiguration maps each key to its value list. db's pool gives the defaults 5 and
        // 10, not the web override's 20.
        assertEquals(config.fetchConfiguration("db").get("pool"), Arrays.asList("5", "10"));
        // Path segments are joined by dots. db.CACHE resolves to an empty map, while an unknown
        // segment at either level throws IllegalArgumentException.
        assertTrue(config.fetchConfiguration("db.CACHE").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> config.fetchConfiguration("nosuch"));
        assertThrows(IllegalArgumentException.class, () -> config.fetchConfiguration("db.nosuch"));
    }

    @Test
    public void cobrandsParsedFromTemplate() throws Exception
    {
        // The cobrand template in the XML yields the ids 10001 and 10002 as a set.
        assertEquals(load().getCobrands(), new HashSet<>(Arrays.asList(10001L, 10002L)));
        InstanceConfiguration spaced = new InstanceConfiguration();
        // Spaces around the ids are trimmed and the repeated 10 collapses, giving {10, 20}.
        spaced.setCobrandIds(" 10 , 20,10");
        assertEquals(spaced.getCobrands(), new HashSet<>(Arrays.asList(10L, 20L)));
    }

    @Test
    public void sortOrdersSubModulesAndConfigurations()
    {
        // Submodules are added as b then a, and keys as z, m, a, so sort has to reorder both
        // lists.
        ModuleConfig root = new ModuleConfig("root", "root", false, null);
        root.addSubModule(new ModuleConfig("b", "b", false, null));
        root.addSubModule(new ModuleConfig("a", "a", false, null));
        for (String key : new String[] { "z", "m", "a" })
        {
            root.addConfiguration(new SimpleConfiguration(key, null, false, false, null, null));
        }
        root.sort();
        assertEquals(root.getSubModules().get(0).getModuleName(), "a");
        // Copying the keys into a list checks their iteration order, not just which keys are
        // present.
        assertEquals(new ArrayList<>(root.getConfigurations().keySet()), Arrays.asList("a", "m", "z"));
    }

    @Test
    public void jsonRoundTripAndCleanup() throws Exception
    {
        InstanceConfiguration config = load();
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(config);
        // The JSON carries the property name module-configs.
        assertTrue(json.contains("\"module-configs\""));
        InstanceConfiguration read = mapper.readValue(json, InstanceConfiguration.class);
        assertEquals(read.fetchConfiguration("db"), config.fetchConfiguration("db"));
        assertEquals(read.getComponent("web").getOverride().get("db").getConfigurations().get("pool").getValues(),
                Arrays.asList("20"));
        assertEquals(read.getCobrands(), config.getCobrands());
        // Writing the read-back object again must give identical JSON, so nothing serialized is
        // lost in the round trip.
        assertEquals(mapper.writeValueAsString(read), json);

        // After cleanup, the key and template of cache's size entry are null, and so is the
        // template in the web override's submodule.
        read.cleanup();
        assertNull(read.getModule("cache").getConfigurations().get("size").getKey());
        assertNull(read.getModule("cache").getConfigurations().get("size").getMultiValueTemplate());
        assertNull(read.getComponent("web").getOverride().get("db").getSubModules().get(0).getConfigurations().get("size")
                .getMultiValueTemplate());
    }
}
