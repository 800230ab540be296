// Stand-in for Bukkit's API (stubs/): a wandering trader holding its offers.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

public class WanderingTrader extends LivingEntity {
    private List<MerchantRecipe> recipes = new ArrayList<>();

    public WanderingTrader(Location location) {
        super(location);
        // Stands for the game's own offers: one emerald for a slime ball.
        MerchantRecipe own = new MerchantRecipe(new ItemStack(Material.SLIME_BALL), 5);
        own.addIngredient(new ItemStack(Material.EMERALD));
        recipes.add(own);
    }

    public List<MerchantRecipe> getRecipes() { return Collections.unmodifiableList(recipes); }
    public void setRecipes(List<MerchantRecipe> recipes) { this.recipes = new ArrayList<>(recipes); }
}
