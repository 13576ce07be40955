package org.bukkit.command;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public abstract class Command {
}
