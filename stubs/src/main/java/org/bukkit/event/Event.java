// Stand-in for Bukkit's API (stubs/): something that happened, passed to the listeners.
package org.bukkit.event;

/**
 * Bukkit events must also provide getHandlers and a static HandlerList; this stub asks for
 * neither.
 */
public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }
    protected Event(boolean async) { this.async = async; }

    public boolean isAsynchronous() { return async; }
}
