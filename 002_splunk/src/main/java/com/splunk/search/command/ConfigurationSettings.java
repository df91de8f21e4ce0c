/*
 * Collects setting values by type and turns them into the string-keyed map sent for a given
 * protocol version.
 */
package com.splunk.search.command;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class ConfigurationSettings implements Serializable {
    private final Map<ConfigurationSettingType, Object> items = new HashMap<>();
    
    /**
     * Leaves out settings the version does not accept; under V2 a STREAMING entry is dropped and
     * GENERATING appears under "generating". The order follows HashMap, so it is not defined.
     */
    public Map<String, Object> apply(ProtocolVersion version) {
        final Map<String, Object> conf = new HashMap<>();
        for (Map.Entry<ConfigurationSettingType, Object> entry : items.entrySet()) {
            ConfigurationSettingType setting = entry.getKey();
            if (setting.canApply(version)) {
                conf.put(setting.toString(), entry.getValue());
            }
        }
        return conf;
    }

    public void put(ConfigurationSettingType setting, Object value) {
        items.put(setting, value);
    }

    /**
     * Uses containsKey, so a setting already mapped to null keeps that null.
     */
    public void putIfAbsent(ConfigurationSettingType setting, Object value) {
        if (!items.containsKey(setting)) {
            items.put(setting, value);
        }
    }

    public Object get(ConfigurationSettingType type) {
        return items.get(type);
    }
}
