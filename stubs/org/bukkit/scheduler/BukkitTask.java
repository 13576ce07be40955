package org.bukkit.scheduler;

// Заглушка (stand-in) Paper server API: реальный не раздаётся ни одним реестром; только то, что вызывает SendMSG.
public final class BukkitTask {

    private final int id;
    final Runnable task;
    final long period;
    long nextTick;

    BukkitTask(int id, Runnable task, long nextTick, long period) {
        this.id = id;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }
}
