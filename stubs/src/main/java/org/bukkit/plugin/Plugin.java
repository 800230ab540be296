// Stand-in for Bukkit's API (stubs/): a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
