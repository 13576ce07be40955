package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

// Заглушка (stand-in) Paper server API: реальный не раздаётся ни одним реестром; только то, что вызывает SendMSG.
// Задачи считаются в тиках сервера; асинхронные идут на отдельном потоке.
public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor();
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(nextId++, task, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        async.execute(task);
        return new BukkitTask(nextId++, task, -1, 0);
    }

    public void cancelTask(int id) {
        tasks.removeIf(t -> t.getTaskId() == id);
    }

    // один тик сервера
    public void tick() {
        currentTick++;
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.nextTick > currentTick) continue;
            if (t.period > 0) t.nextTick += t.period;
            else tasks.remove(t);
            t.task.run();
        }
    }

    // ждёт, пока выполнятся уже отправленные асинхронные задачи
    public void awaitAsync() {
        try {
            async.submit(() -> { }).get();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
