/*
 * A string-to-string Map that hands every operation to a private HashMap and also carries an
 * IConfiguration reference. Entries arrive from Properties objects, optionally under a "prefix."
 * key namespace, or from the JVM system properties, and a later load overwrites earlier values of
 * the same key.
 */
package net.ralrolin.scmi.ram.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.ralrolin.scmi.IConfiguration;

public class RamConfiguration implements Map<String, String>
{
    private Map<String, String> _map = new HashMap<String, String>();
    private IConfiguration      ralrolinConfig;

    public RamConfiguration()
    {
    }

    /**
     * Copies the entries into this object's own map, so later puts here leave globalConfig
     * untouched, but the IConfiguration object is shared.
     */
    public RamConfiguration(RamConfiguration globalConfig)
    {
        _map.putAll(globalConfig._map);
        if (globalConfig.ralrolinConfig != null)
        {
            this.ralrolinConfig = globalConfig.ralrolinConfig;
        }
    }

    /**
     * Each key must be a String, or the cast throws ClassCastException.
     */
    public void load(Properties properties)
    {
        for (Object key : properties.keySet())
        {
            _map.put((String)key, properties.getProperty((String)key));
        }
    }

    public void loadWithPrefix(Properties properties, String prefix)
    {
        for (Object key : properties.keySet())
        {
            // With prefix "filter", key "type" is stored as "filter.type".
            _map.put(prefix + "." + key, properties.getProperty((String)key));
        }
    }

    /**
     * System properties overwrite entries with the same key.
     */
    public void loadSystemProperties()
    {
        load(System.getProperties());
    }

    /**
     * Returns defaultVal when name is absent or mapped to null.
     */
    public String get(String name, String defaultVal)
    {
        String val = _map.get(name);
        return val == null ? defaultVal : val;
    }

    public String put(String name, String val)
    {
        return _map.put(name, val);
    }

    public int size()
    {
        return _map.size();
    }

    public boolean isEmpty()
    {
        return _map.isEmpty();
    }

    public boolean containsKey(Object key)
    {
        return _map.containsKey(key);
    }

    public boolean containsValue(Object value)
    {
        return _map.containsValue(value);
    }

    public String get(Object key)
    {
        return _map.get(key);
    }

    public String remove(Object key)
    {
        return _map.remove(key);
    }

    public void putAll(Map<? extends String, ? extends String> m)
    {
        _map.putAll(m);
    }

    public void clear()
    {
        _map.clear();
    }

    /**
     * keySet, values and entrySet are live views of the internal map, so removing through them
     * changes this configuration.
     */
    public Set<String> keySet()
    {
        return _map.keySet();
    }

    public Collection<String> values()
    {
        return _map.values();
    }

    public Set<Map.Entry<String, String>> entrySet()
    {
        return _map.entrySet();
    }

    public IConfiguration getRalrolinConfig()
    {
        return ralrolinConfig;
    }

    public void setRalrolinConfig(IConfiguration ralrolinConfig)
    {
        this.ralrolinConfig = ralrolinConfig;
    }
}
