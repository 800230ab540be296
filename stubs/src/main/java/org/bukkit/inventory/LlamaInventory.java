// Stand-in for Bukkit's API (stubs/): a llama's inventory; slot 1 is the decor (carpet).
package org.bukkit.inventory;

public class LlamaInventory extends Inventory {
    public LlamaInventory() { super(null, 2, "Llama"); }

    public ItemStack getDecor() { return getItem(1); }
    public void setDecor(ItemStack item) { setItem(1, item); }
}
