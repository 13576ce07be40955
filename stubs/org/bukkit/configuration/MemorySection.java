/*
 * Walks nested maps one dotted key at a time, turning to defaults only when the walk yields null.
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
// Узел YAML: пути через точку, значения по умолчанию из defaults.
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map;
    protected Configuration defaults;

    public MemorySection(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored and only top-level keys come back; Bukkit also lists nested
        // paths when deep is true.
        return new LinkedHashSet<>(map.keySet());
    }

    @Override
    public Object get(String path) {
        Object v = map;
        for (String part : path.split("\\.")) {
            v = v instanceof Map<?, ?> m ? m.get(part) : null;
        }
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new MemorySection((Map<String, Object>) m) : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map ? def : v.toString();
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> m = map;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(m.get(parts[i]) instanceof Map)) m.put(parts[i], new LinkedHashMap<String, Object>());
            m = (Map<String, Object>) m.get(parts[i]);
        }
        m.put(parts[parts.length - 1], value);
    }
}
