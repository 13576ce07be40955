package org.bukkit;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface Keyed {

    NamespacedKey getKey();
}
