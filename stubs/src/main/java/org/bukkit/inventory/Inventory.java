// Stand-in for Bukkit's API (stubs/): a row of item slots; an empty slot reads null.
package org.bukkit.inventory;

import org.bukkit.Material;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    /** Stand-in: the title the view takes when this inventory is opened. */
    public String getTitle() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }

    /** Keeps a copy of the item; null or AIR empties the slot. */
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public void clear() { java.util.Arrays.fill(items, null); }
}
