/*
 * Serializable holder that pairs a component name and description with a map of module
 * configurations, keyed by module name, whose values replace the module's for that component. The
 * accessors store and return the map exactly as given, and cleanUp walks its values.
 */
package com.syvitra.sdp.config;

import java.io.Serializable;
import java.util.Map;

/**
 * A component with the modules, by name, whose values it overrides.
 */
public class ComponentConfig implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String componentName;
    private String description;
    private Map<String, ModuleConfig> override;

    public String getComponentName()
    {
        return componentName;
    }

    public void setComponentName(String componentName)
    {
        this.componentName = componentName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Map<String, ModuleConfig> getOverride()
    {
        return override;
    }

    public void setOverride(Map<String, ModuleConfig> override)
    {
        this.override = override;
    }

    // Cleans each override module as ModuleConfig.cleanup does.
    public void cleanUp()
    {
        // The map stays null until setOverride is called, so this guard lets cleanUp run on a
        // fresh instance without failing.
        if (override != null)
        {
            for (ModuleConfig module : override.values())
            {
                module.cleanup();
            }
        }
    }
}
