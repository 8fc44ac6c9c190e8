/*
 * Mutable key and value pair for one setting of a resource. The tests show Resource looking
 * entries up by key and refusing a second entry with the same key.
 */
package com.syvitra.sdp.config.resources;

/**
 * A configuration key of a resource and its value.
 */
public class ConfigurationEntry
{
    private String key;
    private String value;

    public ConfigurationEntry()
    {
    }

    public ConfigurationEntry(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
