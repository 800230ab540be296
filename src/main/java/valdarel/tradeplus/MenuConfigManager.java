/*
 * Loads GUI layout settings from menu.yml, copying the bundled file if it is missing. These are
 * titles, inventory sizes and back-button slots for several menus, plus per-key item settings for
 * the admin menu and the trade editor. buildItem turns an admin item key into an ItemStack, with
 * default colours and optional ${var} substitution. The editor lookups return the configured slot
 * or material, or the caller's default. ConfigManager.reload calls load again, and each reload
 * overlays the file onto the current static values.
 */
package valdarel.tradeplus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class MenuConfigManager {
    // Admin Menu
    public static String adminTitle = "TradePlus: Admin Menu";
    public static int adminSize = 27;

    // Trades Submenu
    public static String tradesTitle = "TradePlus: Trades";
    public static int tradesSize = 54;
    public static int tradesBackSlot = 8;

    // Worlds & Limits Submenu
    public static String worldsTitle = "TradePlus: Worlds & Limits";
    public static int worldsSize = 54;
    public static int worldsBackSlot = 8;

    // Traders Submenu
    public static String tradersTitle = "TradePlus: Traders";
    public static int tradersSize = 54;
    public static int tradersBackSlot = 8;

    // Trade Editor
    public static String editorTitlePrefix = "TradePlus: Editor ";
    public static int editorSize = 54;
    public static int editorBackSlot = 8;

    // Items
    public static class ItemCfg {
        public int slot;
        public Material material;
        public String name;
        public List<String> lore;
    }

    public static Map<String, ItemCfg> adminItems = new HashMap<>();
    public static Map<String, ItemCfg> editorItems = new HashMap<>();

    /**
     * Every section is optional, and each scalar uses its current value as the default. So a
     * missing section or key keeps the value from the last load, or the initial field value,
     * instead of resetting.
     */
    public static void load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "menu.yml");
        if (!file.exists()) {
            plugin.saveResource("menu.yml", false);
        }
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        // Admin
        ConfigurationSection admin = cfg.getConfigurationSection("admin_menu");
        if (admin != null) {
            adminTitle = admin.getString("title", adminTitle);
            adminSize = admin.getInt("size", adminSize);
            ConfigurationSection items = admin.getConfigurationSection("items");
            if (items != null) {
                // Clearing happens only when an items section exists. If it is removed from the
                // file, the previously loaded items stay.
                adminItems.clear();
                for (String key : items.getKeys(false)) {
                    ConfigurationSection it = items.getConfigurationSection(key);
                    if (it == null) continue;
                    ItemCfg c = new ItemCfg();
                    c.slot = it.getInt("slot", 0);
                    String mat = it.getString("material", "PAPER");
                    // Material.valueOf throws for unknown names, and the catch falls back to
                    // PAPER. For example, "stone" becomes STONE, but "stnoe" becomes PAPER.
                    try { c.material = Material.valueOf(mat.toUpperCase()); } catch (Exception e) { c.material = Material.PAPER; }
                    // The display name defaults to the item's key, and getStringList gives an
                    // empty list when lore is absent.
                    c.name = it.getString("name", key);
                    c.lore = it.getStringList("lore");
                    adminItems.put(key, c);
                }
            }
        }

        // Trades menu meta
        ConfigurationSection trades = cfg.getConfigurationSection("trades_menu");
        if (trades != null) {
            tradesTitle = trades.getString("title", tradesTitle);
            tradesSize = trades.getInt("size", tradesSize);
            tradesBackSlot = trades.getInt("back_slot", tradesBackSlot);
        }

        // Worlds menu meta
        ConfigurationSection worlds = cfg.getConfigurationSection("worlds_menu");
        if (worlds != null) {
            worldsTitle = worlds.getString("title", worldsTitle);
            worldsSize = worlds.getInt("size", worldsSize);
            worldsBackSlot = worlds.getInt("back_slot", worldsBackSlot);
        }

        // Traders submenu meta
        ConfigurationSection traders = cfg.getConfigurationSection("traders_menu");
        if (traders != null) {
            tradersTitle = traders.getString("title", tradersTitle);
            tradersSize = traders.getInt("size", tradersSize);
            tradersBackSlot = traders.getInt("back_slot", tradersBackSlot);
        }

        // Editor
        ConfigurationSection editor = cfg.getConfigurationSection("trade_editor");
        if (editor != null) {
            editorTitlePrefix = editor.getString("title_prefix", editorTitlePrefix);
            editorSize = editor.getInt("size", editorSize);
            editorBackSlot = editor.getInt("back_slot", editorBackSlot);
            ConfigurationSection items = editor.getConfigurationSection("items");
            if (items != null) {
                // Same rules as the admin items above, including keeping old entries when the
                // items section is missing.
                editorItems.clear();
                for (String key : items.getKeys(false)) {
                    ConfigurationSection it = items.getConfigurationSection(key);
                    if (it == null) continue;
                    ItemCfg c = new ItemCfg();
                    c.slot = it.getInt("slot", 0);
                    String mat = it.getString("material", "PAPER");
                    try { c.material = Material.valueOf(mat.toUpperCase()); } catch (Exception e) { c.material = Material.PAPER; }
                    c.name = it.getString("name", key);
                    c.lore = it.getStringList("lore");
                    editorItems.put(key, c);
                }
            }
        }
    }

    /**
     * Only admin items are looked up. An unknown key gives a PAPER item named after the key
     * itself, with no configured lore.
     */
    public static ItemStack buildItem(String key, List<String> extraLore) {
        ItemCfg c = adminItems.get(key);
        Material m = c != null ? c.material : Material.PAPER;
        String name = (c != null ? c.name : key);
        // Auto styling: yellow for titles, gray for lore by default
        if (!containsColor(name)) name = ChatColor.YELLOW + name;
        name = ChatColor.RESET + name;
        List<String> lore = new ArrayList<>();
        if (c != null && c.lore != null) {
            for (String line : c.lore) {
                // Configured lore without a colour code is made gray, and each line is prefixed
                // with RESET.
                if (!containsColor(line)) line = ChatColor.GRAY + line;
                lore.add(ChatColor.RESET + line);
            }
        }
        if (extraLore != null) {
            for (String line : extraLore) {
                // Extra lore gets only a RESET prefix, not gray. A line is skipped if an identical
                // styled line already exists. For example, a configured "§aOK" becomes "§r§aOK",
                // and an extra "§aOK" matches it and is dropped.
                String styled = ChatColor.RESET + line;
                if (!lore.contains(styled)) lore.add(styled);
            }
        }
        ItemStack item = new ItemStack(m);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    // Build with variable replacement ${var}
    public static ItemStack buildItem(String key, Map<String, String> vars) {
        ItemCfg c = adminItems.get(key);
        Material m = c != null ? c.material : Material.PAPER;
        String name = (c != null ? c.name : key);
        name = replaceVars(name, vars);
        if (!containsColor(name)) name = ChatColor.YELLOW + name;
        name = ChatColor.RESET + name;
        List<String> lore = new ArrayList<>();
        if (c != null && c.lore != null) {
            for (String line : c.lore) {
                line = replaceVars(line, vars);
                if (!containsColor(line)) line = ChatColor.GRAY + line;
                lore.add(ChatColor.RESET + line);
            }
        }
        ItemStack item = new ItemStack(m);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Looks only at editor items, never admin items.
     */
    public static int getEditorSlot(String key, int def) {
        ItemCfg c = editorItems.get(key);
        return c != null ? c.slot : def;
    }

    public static Material getEditorMaterial(String key, Material def) {
        ItemCfg c = editorItems.get(key);
        return c != null && c.material != null ? c.material : def;
    }

    private static boolean containsColor(String s) {
        if (s == null) return false;
        // Only the § character counts as a colour code, so &-style codes get the default colour
        // added.
        return s.contains("§");
    }

    /**
     * Each entry replaces every occurrence of ${key}, and a null value becomes the empty string.
     * For example, "Max: ${max}" with max = 5 gives "Max: 5". Tokens with no matching entry stay
     * as they are.
     */
    private static String replaceVars(String s, Map<String, String> vars) {
        if (s == null || vars == null || vars.isEmpty()) return s;
        String res = s;
        for (Map.Entry<String, String> e : vars.entrySet()) {
            String token = "${" + e.getKey() + "}";
            res = res.replace(token, e.getValue() == null ? "" : e.getValue());
        }
        return res;
    }
}
