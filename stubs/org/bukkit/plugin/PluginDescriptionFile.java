package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
// plugin.yml как есть (узлы прав содержат точки, поэтому без путей).
public final class PluginDescriptionFile {

    private final Map<String, Object> yml;

    public PluginDescriptionFile(InputStream in) {
        this.yml = new Yaml().load(in);
    }

    public String getName() {
        return String.valueOf(yml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yml.get("main"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getCommands() {
        return (Map<String, Object>) yml.getOrDefault("commands", Map.of());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getPermissions() {
        return (Map<String, Object>) yml.getOrDefault("permissions", Map.of());
    }
}
