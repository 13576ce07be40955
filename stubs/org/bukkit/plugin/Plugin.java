package org.bukkit.plugin;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface Plugin {
}
