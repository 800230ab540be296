// Stand-in for Bukkit's API (stubs/): an open view; raw slots run through the top inventory, then the player's.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top, bottom;
    private final HumanEntity player;
    private final String title;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public String getTitle() { return title; }
    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    public int countSlots() { return top.getSize() + bottom.getSize(); }
    public Inventory getInventory(int rawSlot) { return rawSlot < top.getSize() ? top : bottom; }
    /**
     * Bottom slots are only offset here; Bukkit maps the first 27 to player slots 9 to 35, then
     * the hotbar to 0 to 8.
     */
    public int convertSlot(int rawSlot) { return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize(); }
    public ItemStack getItem(int rawSlot) { return getInventory(rawSlot).getItem(convertSlot(rawSlot)); }
    public void setItem(int rawSlot, ItemStack item) { getInventory(rawSlot).setItem(convertSlot(rawSlot), item); }
}
