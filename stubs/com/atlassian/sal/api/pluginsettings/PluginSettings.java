// Stand-in for Jira's API.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettings {

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    public Object get(String key) {
        return values.get(key);
    }

    public Object put(String key, Object value) {
        // Any value type is accepted here; SAL's PluginSettings allows only String, List, Map and
        // Properties values.
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
