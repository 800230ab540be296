// Stand-in for Bukkit's API (stubs/): runs tasks on the main thread by tick, and async tasks on background threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<Future<?>> async = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async-task");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    public synchronized BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, -1); }

    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask handle = new BukkitTask(plugin, task, -1, -1);
        async.add(pool.submit(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                Bukkit.getServer().printError("Async task of " + plugin.getName() + " failed", t);
            }
        }));
        return handle;
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask handle = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(handle);
        return handle;
    }

    /** Stand-in: drops a disabled plugin's tasks. */
    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
        tasks.removeIf(BukkitTask::isCancelled);
    }

    /** Stand-in: one tick of the main thread; runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (BukkitTask t : tasks) if (!t.isCancelled() && t.nextTick <= currentTick) due.add(t);
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                Bukkit.getServer().printError("Task of " + t.owner.getName() + " failed", e);
            }
            synchronized (this) {
                if (t.period > 0) t.nextTick = currentTick + t.period;
                else t.cancel();
            }
        }
        synchronized (this) {
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }

    /** Stand-in: waits for the async tasks started so far. */
    public void awaitAsync() {
        List<Future<?>> pending;
        synchronized (this) {
            pending = new ArrayList<>(async);
            async.clear();
        }
        for (Future<?> f : pending) {
            try {
                f.get(30, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }
    }
}
