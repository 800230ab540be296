// Stand-in for Bukkit's API (stubs/): a human with an inventory, an open view and a cursor.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements AnimalTamer {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final InventoryView ownView;
    private InventoryView view;
    private ItemStack cursor;

    public HumanEntity(Location location, String name) {
        super(location);
        this.name = name;
        this.ownView = new InventoryView(new Inventory(null, 5, "Crafting"), inventory, this, "Crafting");
        this.view = ownView;
    }

    @Override
    public String getName() { return name; }
    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return view; }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }

    /** Closes the view already open, then opens the new one. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        // No InventoryOpenEvent is fired here, while Bukkit fires one that a listener can cancel.
        view = new InventoryView(top, inventory, this, top.getTitle());
        return view;
    }

    public void closeInventory() {
        if (view == ownView) return;
        InventoryView closing = view;
        view = ownView;
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }
}
