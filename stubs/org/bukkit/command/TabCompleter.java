package org.bukkit.command;

import java.util.List;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
