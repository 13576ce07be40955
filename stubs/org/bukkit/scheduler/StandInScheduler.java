/*
 * Sync tasks run on whichever thread calls tick(); async ones share one worker thread and cannot
 * be cancelled by id.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

// Заглушка (stand-in) планировщика Paper: задачи считаются в тиках сервера (tick()), асинхронные идут на отдельном потоке.
public final class StandInScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Runnable task;
        final long period;
        long nextTick;

        Task(Runnable task, long delay, long period) {
            this.task = task;
            this.nextTick = currentTick + Math.max(1, delay);
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor();
    private long currentTick;
    private int nextId = 1;

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(task, delay, period);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(task);
        return new Task(task, 0, 0);
    }

    @Override
    public void cancelTask(int taskId) {
        tasks.removeIf(t -> t.id == taskId);
    }

    // один тик сервера
    public void tick() {
        currentTick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.nextTick > currentTick) continue;
            // A period of zero or less makes the task run once; Bukkit's runTaskTimer repeats a
            // zero period every tick.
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
