package org.bukkit.command;

import java.util.List;

// Заглушка (stand-in) Paper server API: реальный не раздаётся ни одним реестром; только то, что вызывает SendMSG.
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
