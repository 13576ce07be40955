/*
 * Only the section getters and setter the plugin calls.
 */
package org.bukkit.configuration;

import java.util.Set;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    Object get(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    long getLong(String path, long def);

    int getInt(String path, int def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    void set(String path, Object value);
}
