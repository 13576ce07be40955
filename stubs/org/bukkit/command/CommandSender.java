package org.bukkit.command;

import net.kyori.adventure.text.Component;

// Заглушка (stand-in) Paper server API: реальный не раздаётся ни одним реестром; только то, что вызывает SendMSG.
public interface CommandSender {

    void sendMessage(Component message);

    boolean hasPermission(String node);
}
