/*
 * Resolves %random:...% placeholder strings into random values: numbers in a range, enchantments,
 * item or block materials, booleans, or weighted custom item stacks defined in random.yml.
 * loadConfig must run first. It reads the blacklist section into the shared static lists and
 * prebuilds the item and block pools that the parsers draw from. parsePlaceholder splits a
 * placeholder into a type and an optional parameter and hands it to one parser, and any type that
 * is not built in is looked up as a section name in random.yml. All state is static and shared,
 * and one Random drives every draw.
 */
package valdarel.tradeplus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class RandomPlaceholderManager {

    /**
     * One generator shared by every random draw in this class.
     */
    private static final Random random = new Random();
    /**
     * Set by loadConfig; parseCustomItem throws IllegalStateException while it is still null.
     */
    private static FileConfiguration customConfig;

    /**
     * Candidate pools with blacklisted materials already removed, filled by loadConfig or lazily
     * by parseItem/parseBlock when found empty.
     */
    private static final List<Material> itemMaterials = new ArrayList<>();
    private static final List<Material> blockMaterials = new ArrayList<>();

    /**
     * Raw blacklist entries from random.yml; number entries are kept only if they parse as int.
     */
    private static final List<String> blacklistItem = new ArrayList<>();
    private static final List<String> blacklistBlock = new ArrayList<>();
    private static final List<Integer> blacklistNumber = new ArrayList<>();
    private static final List<String> blacklistEnchanted = new ArrayList<>();

    /**
     * Info messages appear only while ConfigManager.logs is set; warnings elsewhere in this class
     * go straight to the logger.
     */
    private static void log(JavaPlugin plugin, String message) {
        if (ConfigManager.logs) {
            plugin.getLogger().info(message);
        }
    }

    /**
     * Matches ignoring case, either exactly or by affix, and the underscore marking the affix is
     * stripped before comparing. For example "_sword" becomes "sword" and matches DIAMOND_SWORD,
     * and "stone_" becomes "stone" and also matches STONECUTTER. An entry of just "_" strips to an
     * empty affix and matches every name. An empty list always gives false.
     */
    private static boolean isBlacklisted(String materialName, List<String> blacklist) {
        String lowerName = materialName.toLowerCase();
        for (String item : blacklist) {
            String lowerItem = item.toLowerCase();
            if (lowerName.equals(lowerItem)) {
                return true;
            }
            // Entries like "_suffix" match by ending, entries like "prefix_" match by beginning
            if (lowerItem.startsWith("_") || lowerItem.endsWith("_")) {
                if (lowerItem.startsWith("_") && lowerName.endsWith(lowerItem.substring(1))) {
                    return true;
                }
                if (lowerItem.endsWith("_") && lowerName.startsWith(lowerItem.substring(0, lowerItem.length() - 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * saveResource copies the bundled random.yml into the data folder only when no copy exists
     * yet, so edits made by server owners are kept.
     */
    public static void loadConfig(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "random.yml");
        if (!file.exists()) {
            plugin.saveResource("random.yml", false);
        }
        customConfig = YamlConfiguration.loadConfiguration(file);
        // Without a blacklist section every blacklist stays as it is, and all item and block
        // materials pass the filter.
        if (customConfig.isConfigurationSection("blacklist")) {
            ConfigurationSection blacklistSection = customConfig.getConfigurationSection("blacklist");

            blacklistItem.addAll(blacklistSection.getStringList("item"));
            blacklistBlock.addAll(blacklistSection.getStringList("block"));

            // Each entry is parsed separately, so a list like ["7", "x"] keeps 7 and logs a
            // warning for "x" instead of failing as a whole.
            List<String> numbers = blacklistSection.getStringList("number");
            for (String numStr : numbers) {
                try {
                    int num = Integer.parseInt(numStr);
                    blacklistNumber.add(num);
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Invalid blacklisted number: " + numStr);
                }
            }

            blacklistEnchanted.addAll(blacklistSection.getStringList("enchanted"));
        }

        // Item pool: materials obtainable as items that are not blocks. Block pool: materials that
        // are both blocks and items.
        for (Material m : Material.values()) {
            if (!m.isBlock() && m.isItem() && !isBlacklisted(m.name(), blacklistItem)) {
                itemMaterials.add(m);
            }
        }

        for (Material m : Material.values()) {
            if (m.isBlock() && m.isItem() && !isBlacklisted(m.name(), blacklistBlock)) {
                blockMaterials.add(m);
            }
        }
    }

    /**
     * Returns the input unchanged unless it has the form %random:type[:param]%, and returns null
     * for null. The type and parameter are lowercased, so %random:Number:1-5% acts like
     * %random:number:1-5%. The result type depends on the placeholder (Integer, Enchantment,
     * Material, ItemStack or Boolean), so callers must check it.
     */
    public static Object parsePlaceholder(String value) {
        if (value == null) return null;
        if (value.startsWith("%random:") && value.endsWith("%")) {
            // 8 is the length of "%random:", and the closing % is dropped. "%random:number:1-10%"
            // gives content "number:1-10", which the limit-2 split turns into type "number" and
            // param "1-10".
            String content = value.substring(8, value.length() - 1);
            String[] parts = content.split(":", 2);
            String type = parts[0].toLowerCase();
            String param = parts.length > 1 ? parts[1].toLowerCase() : "";

            switch (type) {
                case "number":
                    return parseNumber(param);
                case "enchanted":
                    return parseEnchanted();
                case "item":
                    return parseItem(param);
                case "block":
                    return parseBlock();
                case "logical":
                    return parseLogical();
                default:
                    // Any other type names a section of random.yml; a missing section yields an
                    // AIR stack.
                    return parseCustomItem(type);
            }
        }
        return value;
    }

    /**
     * The parameter must be "min-max" with two ints. Anything else gives 0, including a missing
     * parameter or a negative bound, since "-5-3" splits into three parts. For "1-3" with 2
     * blacklisted, the draw repeats until it gets 1 or 3.
     */
    private static int parseNumber(String param) {
        String[] bounds = param.split("-");
        if (bounds.length == 2) {
            try {
                int min = Integer.parseInt(bounds[0]);
                int max = Integer.parseInt(bounds[1]);
                // A range whose every value is blacklisted has nothing to draw, and gives 0.
                if (IntStream.rangeClosed(min, max).allMatch(blacklistNumber::contains)) return 0;
                int num;
                do {
                    // max - min + 1 is the number of values in the closed range; "1-3" draws
                    // nextInt(3), which is 0..2, then adds 1 to give 1..3.
                    num = random.nextInt(max - min + 1) + min;
                } while (blacklistNumber.contains(num));
                return num;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Picks uniformly among all registered enchantments and draws again while the key without its
     * namespace is listed. Blacklist entries are compared exactly against the lowercased key, so
     * they must be written in lowercase.
     */
    private static Enchantment parseEnchanted() {
        Enchantment[] enchants = Enchantment.values();
        Enchantment chosen;
        do {
            chosen = enchants[random.nextInt(enchants.length)];
        } while (blacklistEnchanted.contains(chosen.getKey().getKey().toLowerCase()));
        return chosen;
    }

    /**
     * With param "count" it returns an ItemStack holding 1 up to the material's maximum stack
     * size, or 1 for unstackable items. Any other param returns the bare Material.
     */
    private static Object parseItem(String param) {
        if (itemMaterials.isEmpty()) {
            for (Material m : Material.values()) {
                if (!m.isBlock() && m.isItem() && !isBlacklisted(m.name(), blacklistItem)) {
                    itemMaterials.add(m);
                }
            }
        }
        // Returning AIR here avoids calling nextInt(0), which throws.
        if (itemMaterials.isEmpty()) {
            log(Tradeplus.getInstance(), "No valid items found after filtering blacklist.");
            return Material.AIR;
        }
        Material mat;
        do {
            mat = itemMaterials.get(random.nextInt(itemMaterials.size()));
            if (isBlacklisted(mat.name(), blacklistItem)) {
                log(Tradeplus.getInstance(), "Found blacklisted item: " + mat + ". Replacing it with another item.");
            }
        } while (isBlacklisted(mat.name(), blacklistItem));

        if ("count".equals(param)) {
            // A material that stacks to 16 gives nextInt(16) + 1, so 1..16.
            int count = mat.getMaxStackSize() > 1 ? random.nextInt(mat.getMaxStackSize()) + 1 : 1;
            ItemStack stack = new ItemStack(mat, count);
            log(Tradeplus.getInstance(), "%random:item:count% = " + stack.getType() + " (count " + stack.getAmount() + ")");
            return stack;
        } else {
            log(Tradeplus.getInstance(), "%random:item% = " + mat);
            return mat;
        }
    }

    /**
     * Works like parseItem, but the lazy refill here keeps any block material that is not
     * blacklisted, with no isItem test.
     */
    private static Material parseBlock() {
        if (blockMaterials.isEmpty()) {
            for (Material m : Material.values()) {
                if (m.isBlock() && !isBlacklisted(m.name(), blacklistBlock)) {
                    blockMaterials.add(m);
                }
            }
        }
        if (blockMaterials.isEmpty()) {
            log(Tradeplus.getInstance(), "No valid blocks found after filtering blacklist.");
            return Material.AIR;
        }
        Material mat;
        do {
            mat = blockMaterials.get(random.nextInt(blockMaterials.size()));
            if (isBlacklisted(mat.name(), blacklistBlock)) {
                log(Tradeplus.getInstance(), "Found blacklisted block: " + mat + ". Replacing it with another block.");
            }
        } while (isBlacklisted(mat.name(), blacklistBlock));

        log(Tradeplus.getInstance(), "%random:block% = " + mat);
        return mat;
    }

    /**
     * A fair coin flip, logged before it is returned.
     */
    private static boolean parseLogical() {
        boolean boolVal = random.nextBoolean();
        log(Tradeplus.getInstance(), "%random:logical% = " + boolVal);
        return boolVal;
    }

    /**
     * Uses the random.yml section named customKey. Each child section is one option, and the
     * child's key is the material name. Each option may have chance, count (an int, or a section
     * with min and max), display_name and lore.
     */
    private static ItemStack parseCustomItem(String customKey) {
        if (customConfig == null) {
            throw new IllegalStateException("Custom configuration is not loaded!");
        }
        if (!customConfig.isConfigurationSection(customKey)) {
            return new ItemStack(Material.AIR);
        }
        ConfigurationSection section = customConfig.getConfigurationSection(customKey);
        List<ConfigurationSection> options = new ArrayList<>();
        int totalChance = 0;
        // Children that are not sections are skipped. A missing chance counts as 0, so that option
        // stays in the list but can never be picked.
        for (String key : section.getKeys(false)) {
            ConfigurationSection option = section.getConfigurationSection(key);
            if (option == null) continue;
            int chance = option.getInt("chance", 0);
            totalChance += chance;
            options.add(option);
        }
        // nextInt needs a positive bound, so a total of zero returns AIR.
        if (options.isEmpty() || totalChance == 0) {
            return new ItemStack(Material.AIR);
        }
        // A cumulative walk. With chances 10, 30 and 60 the total is 100: a draw of 0..9 picks the
        // first, 10..39 the second, and 40..99 the third.
        int randomValue = random.nextInt(totalChance);
        int current = 0;
        ConfigurationSection selected = null;
        for (ConfigurationSection option : options) {
            current += option.getInt("chance", 0);
            if (randomValue < current) {
                selected = option;
                break;
            }
        }
        if (selected == null) {
            return new ItemStack(Material.AIR);
        }

        // The chosen option's key is found by comparing section references (==) against a second
        // pass over the same keys.
        String materialName = null;
        for (String key : section.getKeys(false)) {
            ConfigurationSection option = section.getConfigurationSection(key);
            if (option == selected) {
                materialName = key;
                break;
            }
        }

        // Names are uppercased, so "diamond_sword" becomes DIAMOND_SWORD. An unknown name makes
        // valueOf throw, and that case falls back to STONE, as does a missing key.
        Material material;
        try {
            if (materialName != null) {
                material = Material.valueOf(materialName.toUpperCase());
            } else {
                material = Material.STONE;
            }
        } catch (Exception e) {
            material = Material.STONE;
        }

        // With no count setting the stack has one item. With min 2 and max 5 it draws nextInt(4) +
        // 2, which is 2..5, and min and max each default to 1.
        int count = 1;
        if (selected.isInt("count")) {
            count = selected.getInt("count");
        } else if (selected.isConfigurationSection("count")) {
            ConfigurationSection countSection = selected.getConfigurationSection("count");
            int min = countSection.getInt("min", 1);
            int max = countSection.getInt("max", 1);
            count = random.nextInt(max - min + 1) + min;
        }

        // Unstackable materials always get a count of 1, whatever is configured.
        if (material.getMaxStackSize() == 1) {
            count = 1;
        }

        ItemStack item = new ItemStack(material, count);
        ItemMeta meta = item.getItemMeta();

        // A display_name of "none" in any case, an empty string or a value that is not a string
        // leaves the default name.
        if (selected.contains("display_name")) {
            Object displayObj = selected.get("display_name");
            if (displayObj instanceof String) {
                String displayName = (String) displayObj;
                if (!"none".equalsIgnoreCase(displayName) && !displayName.isEmpty()) {
                    meta.setDisplayName(displayName);
                }
            }
        }

        // A single string becomes one lore line, and "none" or an empty string is skipped. A list
        // is applied as given, with no "none" check.
        if (selected.contains("lore")) {
            Object loreObj = selected.get("lore");
            if (loreObj instanceof String) {
                String loreStr = (String) loreObj;
                if (!"none".equalsIgnoreCase(loreStr) && !loreStr.isEmpty()) {
                    meta.setLore(Collections.singletonList(loreStr));
                }
            } else if (loreObj instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<String> loreList = (List<String>) loreObj;
                meta.setLore(loreList);
            }
        }
        item.setItemMeta(meta);
        log(Tradeplus.getInstance(), "%random:" + customKey + "% = " + item.getType() + " (count " + item.getAmount() + ")");
        return item;
    }

    /**
     * The cast holds because parseItem with an empty param returns a Material, AIR included. With
     * useCount the amount is 1 up to the maximum stack size, the same as %random:item:count%.
     */
    public static ItemStack getRandomItemStack(boolean useCount) {
        Material mat = (Material) parseItem("");
        int count = 1;
        if (useCount && mat.getMaxStackSize() > 1) {
            int maxStack = mat.getMaxStackSize();
            count = random.nextInt(maxStack) + 1;
        }
        return new ItemStack(mat, count);
    }
}
