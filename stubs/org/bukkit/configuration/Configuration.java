package org.bukkit.configuration;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface Configuration extends ConfigurationSection {
}
