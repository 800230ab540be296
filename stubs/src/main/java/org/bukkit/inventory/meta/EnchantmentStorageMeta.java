// Stand-in for Bukkit's API (stubs/): an enchanted book's stored enchantments.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public class EnchantmentStorageMeta extends ItemMeta {
    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The flag is ignored, and only a new enchantment returns true; Bukkit honours the flag
        // and also counts a level change.
        return stored.put(enchantment, level) == null;
    }
    public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(stored); }

    @Override
    public boolean isEmpty() { return super.isEmpty() && stored.isEmpty(); }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }
}
