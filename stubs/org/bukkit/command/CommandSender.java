package org.bukkit.command;

import net.kyori.adventure.text.Component;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface CommandSender {

    void sendMessage(Component message);

    boolean hasPermission(String node);
}
