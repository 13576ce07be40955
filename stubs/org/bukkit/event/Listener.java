package org.bukkit.event;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface Listener {
}
