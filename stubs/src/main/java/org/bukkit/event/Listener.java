// Stand-in for Bukkit's API (stubs/): a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
