package org.bukkit.command;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
