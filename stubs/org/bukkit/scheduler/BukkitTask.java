package org.bukkit.scheduler;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface BukkitTask {

    int getTaskId();
}
