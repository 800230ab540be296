// Stand-in for Bukkit's API (stubs/): one offer of a merchant.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {
    private final ItemStack result;
    private final int maxUses;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private float priceMultiplier;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this.result = result.clone();
        this.maxUses = maxUses;
    }

    public ItemStack getResult() { return result.clone(); }
    public int getMaxUses() { return maxUses; }
    /**
     * There is no limit here; Bukkit throws once a third ingredient is added.
     */
    public void addIngredient(ItemStack item) { ingredients.add(item.clone()); }
    public List<ItemStack> getIngredients() { return new ArrayList<>(ingredients); }
    public void setPriceMultiplier(float priceMultiplier) { this.priceMultiplier = priceMultiplier; }
}
