package org.bukkit.event;

// Заглушка (stand-in) Paper server API: реальный не раздаётся ни одним реестром; только то, что вызывает SendMSG.
public interface Listener {
}
