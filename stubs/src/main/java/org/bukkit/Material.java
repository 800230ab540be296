// Stand-in for Bukkit's API (stubs/): only the materials that the plugin and its bundled files name.
package org.bukkit;

/**
 * Only these constants exist, so valueOf with any other material name, valid in Bukkit, throws
 * IllegalArgumentException here.
 */
public enum Material {
    AIR(true, false, false, 64), STONE(true, true, true, 64), GRASS_BLOCK(true, true, true, 64),
    DIRT(true, true, true, 64), NETHERRACK(true, true, true, 64), COBBLESTONE(true, true, true, 64),
    OAK_LOG(true, true, true, 64), OAK_PLANKS(true, true, true, 64), GLASS(true, true, true, 64),
    WATER(true, false, false, 64), LAVA(true, false, false, 64), BARRIER(true, true, true, 64),
    CHEST(true, true, true, 64), LEVER(true, true, false, 64), END_ROD(true, true, true, 64),
    BLACK_STAINED_GLASS_PANE(true, true, true, 64), LIME_STAINED_GLASS_PANE(true, true, true, 64),
    RED_STAINED_GLASS_PANE(true, true, true, 64),
    WHITE_CARPET(true, true, true, 64), ORANGE_CARPET(true, true, true, 64), MAGENTA_CARPET(true, true, true, 64),
    LIGHT_BLUE_CARPET(true, true, true, 64), YELLOW_CARPET(true, true, true, 64), LIME_CARPET(true, true, true, 64),
    PINK_CARPET(true, true, true, 64), GRAY_CARPET(true, true, true, 64), LIGHT_GRAY_CARPET(true, true, true, 64),
    CYAN_CARPET(true, true, true, 64), PURPLE_CARPET(true, true, true, 64), BLUE_CARPET(true, true, true, 64),
    BROWN_CARPET(true, true, true, 64), GREEN_CARPET(true, true, true, 64), RED_CARPET(true, true, true, 64),
    BLACK_CARPET(true, true, true, 64),
    ITEM_FRAME(false, true, false, 64), PAPER(false, true, false, 64), BOOK(false, true, false, 64),
    MAP(false, true, false, 64), ARROW(false, true, false, 64), FEATHER(false, true, false, 64),
    LEAD(false, true, false, 64), NAME_TAG(false, true, false, 64), CLOCK(false, true, false, 64),
    COMPASS(false, true, false, 64), SLIME_BALL(false, true, false, 64), EXPERIENCE_BOTTLE(false, true, false, 64),
    EMERALD(false, true, false, 64), DIAMOND(false, true, false, 64), IRON_INGOT(false, true, false, 64),
    GOLD_INGOT(false, true, false, 64), BREAD(false, true, false, 64), APPLE(false, true, false, 64),
    GOLDEN_APPLE(false, true, false, 64), DIAMOND_SWORD(false, true, false, 1), IRON_PICKAXE(false, true, false, 1),
    BOW(false, true, false, 1), ENCHANTED_BOOK(false, true, false, 1), LEATHER(false, true, false, 64),
    LIME_DYE(false, true, false, 64), RED_DYE(false, true, false, 64), VILLAGER_SPAWN_EGG(false, true, false, 64),
    LLAMA_SPAWN_EGG(false, true, false, 64);

    private final boolean block;
    private final boolean item;
    private final boolean solid;
    private final int maxStackSize;

    Material(boolean block, boolean item, boolean solid, int maxStackSize) {
        this.block = block;
        this.item = item;
        this.solid = solid;
        this.maxStackSize = maxStackSize;
    }

    public boolean isBlock() { return block; }
    public boolean isItem() { return item; }
    public boolean isSolid() { return solid; }
    public int getMaxStackSize() { return maxStackSize; }
}
