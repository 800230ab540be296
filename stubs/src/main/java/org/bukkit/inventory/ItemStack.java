// Stand-in for Bukkit's API (stubs/): a stack of a material with its meta.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta; only setItemMeta applies one. AIR has none. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        if (meta != null) return meta.clone();
        return type == Material.ENCHANTED_BOOK ? new EnchantmentStorageMeta() : new ItemMeta();
    }

    /**
     * This always returns true and stores any meta, even one that does not fit the material;
     * Bukkit returns false when it cannot apply the meta.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Enchantments are part of the meta, so this changes the stack's own meta. */
    public void addEnchantment(Enchantment enchantment, int level) {
        // This has no check of the level or of whether the item can take the enchantment; Bukkit's
        // addEnchantment throws IllegalArgumentException in those cases.
        ItemMeta m = getItemMeta();
        m.addEnchant(enchantment, level, true);
        meta = m;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? new LinkedHashMap<>() : meta.getEnchants();
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /** Stand-in: the plain form an ItemStack is saved in. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta != null) {
            if (meta.hasDisplayName()) map.put("name", meta.getDisplayName());
            if (meta.hasLore()) map.put("lore", meta.getLore());
            if (!meta.getEnchants().isEmpty()) map.put("enchants", names(meta.getEnchants()));
            if (meta instanceof EnchantmentStorageMeta && !((EnchantmentStorageMeta) meta).getStoredEnchants().isEmpty())
                map.put("stored-enchants", names(((EnchantmentStorageMeta) meta).getStoredEnchants()));
            if (!meta.getItemFlags().isEmpty()) {
                List<String> flags = new ArrayList<>();
                for (ItemFlag flag : meta.getItemFlags()) flags.add(flag.name());
                map.put("flags", flags);
            }
        }
        return map;
    }

    public static ItemStack deserialize(Map<String, ?> map) {
        Object amount = map.get("amount");
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                amount instanceof Number ? ((Number) amount).intValue() : 1);
        ItemMeta m = item.getItemMeta();
        if (m == null) return item;
        if (map.get("name") != null) m.setDisplayName(String.valueOf(map.get("name")));
        if (map.get("lore") instanceof List) {
            List<String> lore = new ArrayList<>();
            for (Object line : (List<?>) map.get("lore")) lore.add(String.valueOf(line));
            m.setLore(lore);
        }
        forEachEnchant(map.get("enchants"), (e, level) -> m.addEnchant(e, level, true));
        if (m instanceof EnchantmentStorageMeta)
            forEachEnchant(map.get("stored-enchants"), (e, level) -> ((EnchantmentStorageMeta) m).addStoredEnchant(e, level, true));
        if (map.get("flags") instanceof List)
            for (Object flag : (List<?>) map.get("flags")) m.addItemFlags(ItemFlag.valueOf(String.valueOf(flag)));
        item.setItemMeta(m);
        return item;
    }

    private static Map<String, Object> names(Map<Enchantment, Integer> enchants) {
        Map<String, Object> out = new LinkedHashMap<>();
        enchants.forEach((e, level) -> out.put(e.getName(), level));
        return out;
    }

    private static void forEachEnchant(Object value, java.util.function.BiConsumer<Enchantment, Integer> action) {
        if (!(value instanceof Map)) return;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Enchantment e = Enchantment.getByName(String.valueOf(entry.getKey()));
            if (e != null && entry.getValue() instanceof Number) action.accept(e, ((Number) entry.getValue()).intValue());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type + " x" + amount);
        if (meta != null && meta.hasDisplayName()) sb.append(" name=\"").append(meta.getDisplayName()).append('"');
        if (meta != null && meta.hasLore()) sb.append(" lore=").append(meta.getLore());
        if (!getEnchantments().isEmpty()) sb.append(" enchants=").append(getEnchantments());
        if (meta instanceof EnchantmentStorageMeta && !((EnchantmentStorageMeta) meta).getStoredEnchants().isEmpty())
            sb.append(" stored=").append(((EnchantmentStorageMeta) meta).getStoredEnchants());
        return sb.toString();
    }
}
