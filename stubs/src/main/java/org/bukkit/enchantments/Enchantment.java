// Stand-in for Bukkit's API (stubs/): the enchantments the plugin and its bundled files name.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment SHARPNESS = new Enchantment("SHARPNESS");
    public static final Enchantment PROTECTION = new Enchantment("PROTECTION");
    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY");
    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING");
    public static final Enchantment MENDING = new Enchantment("MENDING");
    public static final Enchantment FORTUNE = new Enchantment("FORTUNE");
    public static final Enchantment LOOTING = new Enchantment("LOOTING");
    public static final Enchantment SILK_TOUCH = new Enchantment("SILK_TOUCH");
    public static final Enchantment POWER = new Enchantment("POWER");
    public static final Enchantment INFINITY = new Enchantment("INFINITY");
    public static final Enchantment BINDING_CURSE = new Enchantment("BINDING_CURSE");
    public static final Enchantment VANISHING_CURSE = new Enchantment("VANISHING_CURSE");

    private final String name;
    private final NamespacedKey key;

    private Enchantment(String name) {
        this.name = name;
        this.key = new NamespacedKey("minecraft", name.toLowerCase());
        BY_NAME.put(name, this);
    }

    public NamespacedKey getKey() { return key; }

    public String getName() { return name; }

    /**
     * Knows only the twelve constants above, while Bukkit knows every enchantment of the game; any
     * other name gives null.
     */
    public static Enchantment getByName(String name) { return name == null ? null : BY_NAME.get(name); }

    public static Enchantment[] values() { return BY_NAME.values().toArray(new Enchantment[0]); }

    @Override
    public String toString() { return name; }
}
