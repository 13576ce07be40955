package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface BukkitScheduler {

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    void cancelTask(int taskId);
}
