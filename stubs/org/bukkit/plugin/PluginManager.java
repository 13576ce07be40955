package org.bukkit.plugin;

import org.bukkit.event.Listener;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);
}
