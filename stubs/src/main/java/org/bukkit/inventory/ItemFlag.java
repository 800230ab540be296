// Stand-in for Bukkit's API (stubs/): tooltip flags.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES
}
