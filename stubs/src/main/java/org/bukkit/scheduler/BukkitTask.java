// Stand-in for Bukkit's API (stubs/): a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin owner;
    final Runnable runnable;
    long nextTick;
    final long period;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long nextTick, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
