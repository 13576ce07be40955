package org.bukkit.command;

// Заглушка (stand-in) Paper server API: реальный не раздаётся ни одним реестром; только то, что вызывает SendMSG.
public abstract class Command {
}
