// Stand-in (stubs/): the cancelled flag that the stand-in's cancellable events share.
package org.bukkit.event;

public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    protected CancellableEvent() { }
    protected CancellableEvent(boolean async) { super(async); }

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
