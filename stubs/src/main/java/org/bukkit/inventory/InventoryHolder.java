// Stand-in for Bukkit's API (stubs/): whatever holds an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
}
