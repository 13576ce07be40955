package org.bukkit;

// Заглушка (stand-in) Paper server API: реальный не раздаётся ни одним реестром; только то, что вызывает SendMSG.
public final class Location {
}
