package valdarel.tradeplus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * All state is static and keyed by player UUID, so every instance of this listener sees the same
 * pending inputs, refresh tasks and editor values; the four event handlers are the only instance
 * members.
 */
public class AdminMenu implements Listener {

    // Titles (use MenuConfig where applicable)
    private static final String ADMIN_MENU_TITLE = MenuConfigManager.adminTitle;
    /**
     * Menu titles copied from MenuConfigManager when this class is initialized; being static
     * final, they keep those values for the life of the class. onClick compares the admin, trades,
     * worlds, traders and templates titles to the view title exactly, colour codes included.
     */
    private static final String TRADES_MENU_TITLE = MenuConfigManager.tradesTitle;
    private static final String WORLDS_MENU_TITLE = MenuConfigManager.worldsTitle;
    private static final String TRADERS_MENU_TITLE = MenuConfigManager.tradersTitle;
    /**
     * Fixed title of the templates menu; buildTemplatesMenu uses it and onClick matches it
     * exactly.
     */
    private static final String TEMPLATES_MENU_TITLE = "TradePlus: Templates";
    /**
     * The template trades screen is titled with this same leading text followed by ' - ' and the
     * template name, so onClick recognizes it with startsWith rather than equality.
     */
    private static final String TEMPLATE_TRADES_MENU_TITLE = "TradePlus: Template Trades";

    /**
     * Title prefix of the config-backed trade editor; buildTradeEditor appends the trade key to
     * it.
     */
    private static final String TRADE_EDITOR_TITLE = MenuConfigManager.editorTitlePrefix;

    /**
     * Prefix of the 54-slot editor built by buildImprovedEditor, followed by the trade key.
     * onDrag, onClick and onClose each detect this editor by the colour-stripped title starting
     * with the same literal text, so changing it means changing those checks too.
     */
    private static final String IMPROVED_EDITOR_TITLE = "TradePlus: Trade Editor ";

    // State for chat input
    private static final Map<UUID, String> pendingEdit = new HashMap<>();
    /**
     * Players waiting to type a new name or key. The value is a mode tag, and for a trader trade
     * the tag is followed by a colon and the trader UUID. onChat checks this map before
     * pendingEdit and removes the entry only after a valid line has been used.
     */
    private static final Map<UUID, String> pendingCreate = new HashMap<>();
    // Auto-refresh tasks per viewer
    private static final Map<UUID, BukkitRunnable> refreshers = new HashMap<>();

    // Временные данные для редактируемой сделки
    private static final Map<UUID, ItemStack> tempBuyItem = new HashMap<>();
    private static final Map<UUID, ItemStack> tempBuyBItem = new HashMap<>();
    private static final Map<UUID, ItemStack> tempSellItem = new HashMap<>();
    /**
     * The key also forms the editor's title and the path Save and Delete write to, so it must be
     * set before the editor is built.
     */
    private static final Map<UUID, String> tempTradeKey = new HashMap<>(); // ключ редактируемой сделки
    // Для определения источника редактирования: trader или global
    private static final Map<UUID, String> tempEditingTraderUuid = new HashMap<>(); // UUID торговца или null
    /**
     * Template whose trades are being edited. saveImprovedTrade and the editor's Delete button
     * check it before the trader UUID, so a template context wins when both are set; the template
     * trades menu also reads it on each click to know which template is shown.
     */
    private static final Map<UUID, String> tempEditingTemplate = new HashMap<>(); // Template name being edited
    /**
     * Flags and numbers are unboxed by buildImprovedEditor and by the editor's click handling, so
     * each must hold an entry for the player before the editor is shown.
     */
    private static final Map<UUID, Boolean> tempBuyEnabled = new HashMap<>();
    private static final Map<UUID, Boolean> tempBuyBEnabled = new HashMap<>();
    /**
     * Buy count bounds. The editor's buttons keep min at 1 or more and max not below min; loaded
     * values are taken as found.
     */
    private static final Map<UUID, Integer> tempBuyCountMin = new HashMap<>();
    private static final Map<UUID, Integer> tempBuyCountMax = new HashMap<>();
    /**
     * buyB count bounds have no editor button; they go from the loaded trade straight back into
     * the saved one.
     */
    private static final Map<UUID, Integer> tempBuyBCountMin = new HashMap<>();
    private static final Map<UUID, Integer> tempBuyBCountMax = new HashMap<>();
    private static final Map<UUID, Integer> tempSellCount = new HashMap<>();
    private static final Map<UUID, Integer> tempSellMaxUses = new HashMap<>();
    /**
     * Buy price multiplier, moved by clicks in steps of 0.1 and never below 0.
     */
    private static final Map<UUID, Double> tempBuyPriceMultiplier = new HashMap<>();
    private static final Map<UUID, Integer> tempBuySpecialPrice = new HashMap<>();

    /**
     * Builds and shows the admin menu, placing each item at its slot from
     * MenuConfigManager.adminItems or at the default given here, then starts the refresh task.
     */
    public static void open(Player player) {
        Inventory inv = Bukkit.createInventory(null, MenuConfigManager.adminSize, ADMIN_MENU_TITLE);

        // First row
        inv.setItem(getSlot("info", 10), buildInfoItem());
        inv.setItem(getSlot("appearance", 11), buildAppearanceItem());
        inv.setItem(getSlot("despawn", 12), buildDespawnItem());
        inv.setItem(getSlot("chance", 13), buildChanceItem());
        inv.setItem(getSlot("vanilla_trades", 14), buildVanillaTradesItem());
        inv.setItem(getSlot("remove_vanilla", 15), buildRemoveVanillaItem());
        inv.setItem(getSlot("trades", 16), buildTradesItem());

        // Second row
        inv.setItem(getSlot("worlds", 20), buildWorldsItem());
        inv.setItem(getSlot("traders", 21), buildTradersItem());
        // If two configured items share a slot, the one set later in this method is the one shown,
        // so templates at the default 23 would give way to anything else configured there
        // afterwards.
        inv.setItem(getSlot("templates", 23), buildTemplatesItem());
        inv.setItem(getSlot("reload", 22), buildReloadItem());
        inv.setItem(getSlot("spawn_random", 24), buildSpawnRandomItem());

        // The inventory is opened before the refresh task starts: opening it closes any previous
        // one, and onClose then cancels the player's current task, which would otherwise be the
        // new one.
        player.openInventory(inv);

        // Keep the dynamic items up to date
        startAutoRefresh(player);
    }

    // ===== Items builders =====
    private static ItemStack buildInfoItem() {
        // Count active traders
        int count = 0;
        // Active traders are counted as the direct keys under 'traders' in the traders config; a
        // missing section counts as 0.
        ConfigurationSection traders = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        if (traders != null)
            count = traders.getKeys(false).size();

        // Time until next trader spawn (entire delay)
        long nowMs = System.currentTimeMillis();
        long nextMs = TraderManager.getNextSpawnMillis();
        long remainTicks;
        // Remaining time comes from the next spawn timestamp when it lies ahead: 90,000 ms left is
        // 90,000 / 50 = 1800 ticks, shown by formatHMS as '0h 1m 30s'. A timestamp now or in the
        // past falls back to the full appearance interval.
        if (nextMs > nowMs) {
            long diffMs = nextMs - nowMs;
            remainTicks = diffMs / 50L; // Convert to 20 TPS ticks
        } else {
            // If it's not learned yet, we hint the total appearance time
            remainTicks = ConfigManager.appearanceTimeTicks;
        }
        String nextSpawn = formatHMS(remainTicks);
        // Show default lifespan (from configuration)
        String despawn = formatHMS(ConfigManager.despawnTimeTicks);

        // The three values are handed to MenuConfigManager.buildItem under the names count,
        // next_spawn and despawn.
        Map<String, String> vars = new HashMap<>();
        vars.put("count", String.valueOf(count));
        vars.put("next_spawn", nextSpawn);
        vars.put("despawn", despawn);
        return MenuConfigManager.buildItem("info", vars);
    }

    private static ItemStack buildAppearanceItem() {
        // The value shows the whole interval in hours, minutes and seconds, while unit names the
        // step a click adds or removes; unitEng maps anything but seconds or hours to minutes.
        String value = formatHMS(ConfigManager.appearanceTimeTicks);
        Map<String, String> vars = new HashMap<>();
        vars.put("unit", unitEng(ConfigManager.appearanceUnit));
        vars.put("value", value);
        return MenuConfigManager.buildItem("appearance", vars);
    }

    private static ItemStack buildDespawnItem() {
        String value = formatHMS(ConfigManager.despawnTimeTicks);
        Map<String, String> vars = new HashMap<>();
        vars.put("unit", unitEng(ConfigManager.despawnUnit));
        vars.put("value", value);
        return MenuConfigManager.buildItem("despawn", vars);
    }

    // ===== Auto refresh =====
    private static void startAutoRefresh(final Player p) {
        // Runs one second after start and then every 20 ticks. Each run first checks the player is
        // still online, then redraws items only for the screen now open; any other screen,
        // including an editor, ends the task, and reopening the admin menu starts a new one.
        BukkitRunnable r = new BukkitRunnable() {
            @Override
            public void run() {
                if (!p.isOnline()) {
                    cancel();
                    refreshers.remove(p.getUniqueId());
                    return;
                }

                // Refresh only while the admin or traders menu is open
                String title = p.getOpenInventory().getTitle();
                // Colour codes are stripped from both the open title and the configured titles, so
                // a coloured title still matches.
                String strippedTitle = ChatColor.stripColor(title);
                String strippedAdminTitle = ChatColor.stripColor(ADMIN_MENU_TITLE);
                String strippedTradersTitle = ChatColor.stripColor(TRADERS_MENU_TITLE);

                // Only the six changing admin items are redrawn; the navigation buttons stay as
                // open placed them.
                if (strippedTitle.equals(strippedAdminTitle)) {
                    Inventory inv = p.getOpenInventory().getTopInventory();
                    // Update dynamic items
                    inv.setItem(getSlot("info", 10), buildInfoItem());
                    inv.setItem(getSlot("appearance", 11), buildAppearanceItem());
                    inv.setItem(getSlot("despawn", 12), buildDespawnItem());
                    inv.setItem(getSlot("chance", 13), buildChanceItem());
                    inv.setItem(getSlot("vanilla_trades", 14), buildVanillaTradesItem());
                    inv.setItem(getSlot("remove_vanilla", 15), buildRemoveVanillaItem());
                    p.updateInventory();
                }
                // If the traders menu is open, refresh its contents
                else if (strippedTitle.contains(strippedTradersTitle)) {
                    updateTradersMenuContent(p.getOpenInventory().getTopInventory());
                    p.updateInventory();
                } else {
                    // Stop if another menu is open
                    cancel();
                    refreshers.remove(p.getUniqueId());
                }
            }
        };
        r.runTaskTimer(Tradeplus.getInstance(), 20L, 20L);
        // Stored so onClose can cancel it; an earlier task for the same player is replaced in the
        // map.
        refreshers.put(p.getUniqueId(), r);
    }

    /**
     * Redraws the traders screen in place for the refresh task: it clears the inventory, redraws
     * the frame and back button, then writes one paper per trader starting at slot 0, stopping
     * once every slot is used.
     */
    private static void updateTradersMenuContent(Inventory inv) {
        if (ConfigManager.logs)
            Tradeplus.getInstance().getLogger().info("DEBUG: updateTradersMenuContent called");
        // Clear inventory and refill traders data from the traders config
        inv.clear();
        fillFrame(inv); // re-fill frame

        // Re-add back button
        inv.setItem(MenuConfigManager.tradersBackSlot,
                makeItem(Material.ARROW, ChatColor.YELLOW + "Back",
                        List.of(ChatColor.GRAY + "Return to admin menu")));

        ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        if (tradersSection == null)
            return;

        long now = System.currentTimeMillis();
        int slot = 0; // Start filling from the beginning
        for (String uuid : tradersSection.getKeys(false)) {
            ConfigurationSection data = tradersSection.getConfigurationSection(uuid);
            String world = data.getString("world", "world");
            double x = data.getDouble("x");
            double y = data.getDouble("y");
            double z = data.getDouble("z");
            long despawn = data.getLong("despawn_time");

            // Seconds left until despawn_time, floored at 0 once it has passed. Only minutes and
            // seconds are shown: 125,000 ms gives 125 s, so '2m 5s', and 3725 s also shows '2m 5s'
            // because the hour is dropped by the modulo.
            long remain = Math.max(0, (despawn - now) / 1000L);
            long rm = (remain % 3600) / 60;
            long rs = remain % 60;

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "World: " + ChatColor.YELLOW + world);
            lore.add(ChatColor.GRAY + "X: " + ChatColor.YELLOW + (int) x + ChatColor.GRAY + " Y: " + ChatColor.YELLOW
                    + (int) y + ChatColor.GRAY + " Z: " + ChatColor.YELLOW + (int) z);
            lore.add(ChatColor.GRAY + "Remaining: " + ChatColor.YELLOW + rm + "m " + rs + "s");
            lore.add("");
            lore.add(ChatColor.GREEN + "LMB: Teleport");
            lore.add(ChatColor.RED + "RMB: Remove trader");

            // The display name is the trader UUID; the traders click handler parses it back with
            // UUID.fromString.
            ItemStack it = makeItem(Material.PAPER, ChatColor.GOLD + uuid, lore);
            inv.setItem(slot++, it); // Put item into the next available slot

            if (slot >= inv.getSize())
                break; // Stop if inventory is full
        }
    }

    /**
     * Passes the spawn chance percent as 'chance'; saveChance keeps the stored value within 0 to
     * 100.
     */
    private static ItemStack buildChanceItem() {
        Map<String, String> vars = new HashMap<>();
        vars.put("chance", String.valueOf(ConfigManager.spawnChance));
        return MenuConfigManager.buildItem("chance", vars);
    }

    private static ItemStack buildVanillaTradesItem() {
        boolean enabled = ConfigManager.vanillaTrades;
        Map<String, String> vars = new HashMap<>();
        // The state is passed as a coloured 'on' or 'off' word for the configured item to place.
        vars.put("state", enabled ? ChatColor.GREEN + "on" : ChatColor.RED + "off");
        return MenuConfigManager.buildItem("vanilla_trades", vars);
    }

    private static ItemStack buildRemoveVanillaItem() {
        boolean enabled = ConfigManager.removeVanilla;
        Map<String, String> vars = new HashMap<>();
        vars.put("state", enabled ? ChatColor.GREEN + "on" : ChatColor.RED + "off");
        return MenuConfigManager.buildItem("remove_vanilla", vars);
    }

    private static ItemStack buildTradesItem() {
        // The static navigation buttons pass a ready lore list to buildItem instead of placeholder
        // values.
        List<String> lore = List.of(ChatColor.GRAY + "Open trades editor");
        return MenuConfigManager.buildItem("trades", lore);
    }

    private static ItemStack buildWorldsItem() {
        List<String> lore = List.of(ChatColor.GRAY + "Worlds, radius, limits, llamas");
        return MenuConfigManager.buildItem("worlds", lore);
    }

    private static ItemStack buildTradersItem() {
        List<String> lore = List.of(ChatColor.GRAY + "List of active traders");
        return MenuConfigManager.buildItem("traders", lore);
    }

    private static ItemStack buildTemplatesItem() {
        List<String> lore = List.of(ChatColor.GRAY + "View and use trader templates");
        return MenuConfigManager.buildItem("templates", lore);
    }

    private static ItemStack buildSpawnRandomItem() {
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "LMB: spawn a random trader");
        lore.add(ChatColor.GRAY + "right where you're standing");
        // The template count line is added only when at least one template is configured.
        if (!ConfigManager.traderTemplates.isEmpty()) {
            lore.add(ChatColor.DARK_GRAY + "Templates configured: " + ConfigManager.traderTemplates.size());
        }
        return MenuConfigManager.buildItem("spawn_random", lore);
    }

    private static ItemStack buildReloadItem() {
        List<String> lore = List.of(ChatColor.GRAY + "Reload configuration");
        return MenuConfigManager.buildItem("reload", lore);
    }

    /**
     * Converts ticks at 20 per second to 'Xh Ym Zs' with integer division, so leftover ticks under
     * a second are dropped: 72,030 ticks is 3601 s, shown as '1h 0m 1s'.
     */
    private static String formatHMS(long ticks) {
        long seconds = ticks / 20L;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return h + "h " + m + "m " + s + "s";
    }

    /**
     * Every item in these menus is made here: the name and each lore line are prefixed with
     * ChatColor.RESET, and a null lore gives an empty lore list.
     */
    private static ItemStack makeItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RESET + name);
        List<String> styled = new ArrayList<>();
        if (lore != null) {
            for (String line : lore)
                styled.add(ChatColor.RESET + line);
        }
        meta.setLore(styled);
        item.setItemMeta(meta);
        return item;
    }

    // ===== Actions / Adjustors =====
    private static void saveAppearance(long ticks) {
        // Stores the interval back as separate hours, minutes and seconds under appearance.time:
        // 24,300 ticks is 1215 s, written as 0, 20 and 15. ConfigManager.init runs after the save,
        // and the rebuilt menu reads its static values.
        long seconds = ticks / 20L;
        int h = (int) (seconds / 3600);
        int m = (int) ((seconds % 3600) / 60);
        int s = (int) (seconds % 60);
        Tradeplus.getInstance().getConfig().set("appearance.time.hours", h);
        Tradeplus.getInstance().getConfig().set("appearance.time.minutes", m);
        Tradeplus.getInstance().getConfig().set("appearance.time.seconds", s);
        Tradeplus.getInstance().saveConfig();
        ConfigManager.init(Tradeplus.getInstance());
    }

    private static void saveDespawn(long ticks) {
        // Same split as saveAppearance, written under despawn.time.
        long seconds = ticks / 20L;
        int h = (int) (seconds / 3600);
        int m = (int) ((seconds % 3600) / 60);
        int s = (int) (seconds % 60);
        Tradeplus.getInstance().getConfig().set("despawn.time.hours", h);
        Tradeplus.getInstance().getConfig().set("despawn.time.minutes", m);
        Tradeplus.getInstance().getConfig().set("despawn.time.seconds", s);
        Tradeplus.getInstance().saveConfig();
        ConfigManager.init(Tradeplus.getInstance());
    }

    private static void toggleVanillaTrades() {
        // Writes the opposite of ConfigManager.vanillaTrades to vanilla_trades, then saves and
        // calls init, the pattern every setting change here follows.
        Tradeplus.getInstance().getConfig().set("vanilla_trades", !ConfigManager.vanillaTrades);
        Tradeplus.getInstance().saveConfig();
        ConfigManager.init(Tradeplus.getInstance());
    }

    private static void toggleRemoveVanilla() {
        // Same toggle for remove_the_vanilla, based on ConfigManager.removeVanilla.
        Tradeplus.getInstance().getConfig().set("remove_the_vanilla", !ConfigManager.removeVanilla);
        Tradeplus.getInstance().saveConfig();
        ConfigManager.init(Tradeplus.getInstance());
    }

    private static void saveChance(int value) {
        // Clamps to 0..100 before writing: a chance of 100 plus a 5-step click would be 105 and is
        // stored as 100; 0 minus 5 is stored as 0.
        if (value < 0)
            value = 0;
        if (value > 100)
            value = 100;
        Tradeplus.getInstance().getConfig().set("chance", value);
        Tradeplus.getInstance().saveConfig();
        ConfigManager.init(Tradeplus.getInstance());
    }

    private static String unitEng(String unit) {
        // Null and unknown units read as minutes, the same default addByUnit uses for its step.
        String u = unit == null ? "minutes" : unit.toLowerCase();
        return switch (u) {
            case "seconds" -> "seconds";
            case "hours" -> "hours";
            default -> "minutes";
        };
    }

    // ===== Trades menu =====
    private static Inventory buildTradesMenu() {
        // Trades list: frame, back button, Create at slot 7, then one paper per key of
        // ConfigManager.tradesSection, named by the key so the click handler can open it.
        Inventory inv = Bukkit.createInventory(null, MenuConfigManager.tradesSize, TRADES_MENU_TITLE);
        fillFrame(inv);
        // Back button
        inv.setItem(MenuConfigManager.tradesBackSlot,
                makeItem(Material.ARROW, ChatColor.YELLOW + "Back",
                        List.of(ChatColor.GRAY + "Return to admin menu")));
        // Create button
        inv.setItem(7,
                makeItem(Material.LIME_DYE, ChatColor.GREEN + "Create Trade",
                        List.of(ChatColor.GRAY + "LMB: create new trade")));

        // List trades
        Set<String> keys = ConfigManager.tradesSection.getKeys(false);
        int slot = 10;
        for (String key : keys) {
            // The vanilla_trades key, in any letter case, is not listed as a trade.
            if (key.equalsIgnoreCase("vanilla_trades"))
                continue;
            // Advances past frame cells: the top row, the first and last column and the bottom
            // row. In a 54-slot menu this places keys at 10 to 16, then jumps from 17 to 19, and
            // leaves room for 28 entries.
            while (slot < inv.getSize()
                    && (slot < 9 || slot % 9 == 0 || slot % 9 == 8 || slot >= inv.getSize() - 9))
                slot++;
            if (slot >= inv.getSize())
                break;
            // A key whose value is not a section is skipped without using a slot, since slot only
            // advances when an item is placed.
            ConfigurationSection sec = ConfigManager.tradesSection.getConfigurationSection(key);
            if (sec == null)
                continue;
            ConfigurationSection buySec = sec.getConfigurationSection("buy");
            ConfigurationSection buyBSec = sec.getConfigurationSection("buyB");
            ConfigurationSection sellSec = sec.getConfigurationSection("sell");
            // Missing sections read as off; an existing buy section is on unless enable is false,
            // while buyB is off unless enable is true.
            boolean buyEnable = buySec != null && buySec.getBoolean("enable", true);
            boolean buyBEnable = buyBSec != null && buyBSec.getBoolean("enable", false);
            String sellType = sellSec != null ? sellSec.getString("type", "NONE") : "NONE";

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Click to open editor");
            lore.add(ChatColor.GRAY + "buy: " + (buyEnable ? ChatColor.GREEN + "on" : ChatColor.RED + "off"));
            lore.add(ChatColor.GRAY + "buyB: " + (buyBEnable ? ChatColor.GREEN + "on" : ChatColor.RED + "off"));
            lore.add(ChatColor.GRAY + "sell: " + ChatColor.YELLOW + sellType);
            ItemStack it = makeItem(Material.PAPER, ChatColor.GOLD + key, lore);
            inv.setItem(slot++, it);
        }
        return inv;
    }

    /**
     * Flips buy.enable on left click or buyB.enable on right click. The default for a missing flag
     * matches the display: a missing buy.enable counts as true and is written as false, a missing
     * buyB.enable counts as false and is written as true.
     */
    private static void toggleTradeFlag(String tradeKey, boolean rightClick) {
        // rightClick -> buyB, leftClick -> buy
        String path = "trades." + tradeKey + ".buyB.enable";
        if (!rightClick)
            path = "trades." + tradeKey + ".buy.enable";
        boolean cur = Tradeplus.getInstance().getConfig().getBoolean(path, !rightClick);
        Tradeplus.getInstance().getConfig().set(path, !cur);
        Tradeplus.getInstance().saveConfig();
        ConfigManager.init(Tradeplus.getInstance());
    }

    // ===== Worlds menu =====
    private static Inventory buildWorldsMenu() {
        // Worlds go in slots from 0 upward, one grass block per loaded world named after it, at
        // most 36; the six adjusters sit at fixed slots 45 to 50, which the worlds click handler
        // matches by number.
        Inventory inv = Bukkit.createInventory(null, MenuConfigManager.worldsSize, WORLDS_MENU_TITLE);
        fillFrame(inv);
        inv.setItem(MenuConfigManager.worldsBackSlot,
                makeItem(Material.ARROW, ChatColor.YELLOW + "Back",
                        List.of(ChatColor.GRAY + "Return to admin menu")));
        List<World> worlds = Bukkit.getWorlds();
        List<String> cfgWorlds = Tradeplus.getInstance().getConfig().getStringList("world");
        int slot = 0;
        for (World w : worlds) {
            String name = w.getName();
            // A world is enabled when its exact name is in the 'world' string list.
            boolean included = cfgWorlds.contains(name);
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "LMB: toggle");
            lore.add(ChatColor.GRAY + "State: "
                    + (included ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            ItemStack it = makeItem(Material.GRASS_BLOCK, ChatColor.GOLD + name, lore);
            inv.setItem(slot++, it);
            if (slot >= 36)
                break;
        }
        // Adjustors
        inv.setItem(45, makeItem(Material.END_ROD, ChatColor.AQUA + "Radius min: " + ConfigManager.radiusMin,
                List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
        inv.setItem(46, makeItem(Material.END_ROD, ChatColor.AQUA + "Radius max: " + ConfigManager.radiusMax,
                List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
        inv.setItem(47, makeItem(Material.MAP, ChatColor.YELLOW + "Limit min: " + ConfigManager.limitMin,
                List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
        inv.setItem(48, makeItem(Material.MAP, ChatColor.YELLOW + "Limit max: " + ConfigManager.limitMax,
                List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
        inv.setItem(49, makeItem(Material.LEAD, ChatColor.GREEN + "Llamas min: " + ConfigManager.numberOfLlamasMin,
                List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
        inv.setItem(50, makeItem(Material.LEAD, ChatColor.GREEN + "Llamas max: " + ConfigManager.numberOfLlamasMax,
                List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
        return inv;
    }

    // ===== Traders menu =====
    private static Inventory buildTradersMenu() {
        // Same layout as the trades list, one paper per entry under 'traders', named by its UUID.
        // Unlike the refresh redraw, these entries carry the Shift+LMB edit line.
        Inventory inv = Bukkit.createInventory(null, MenuConfigManager.tradersSize, TRADERS_MENU_TITLE);
        fillFrame(inv);
        inv.setItem(MenuConfigManager.tradersBackSlot,
                makeItem(Material.ARROW, ChatColor.YELLOW + "Back",
                        List.of(ChatColor.GRAY + "Return to admin menu")));
        ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        if (tradersSection == null)
            return inv;

        long now = System.currentTimeMillis();
        int slot = 10;
        for (String uuid : tradersSection.getKeys(false)) {
            while (slot < inv.getSize()
                    && (slot < 9 || slot % 9 == 0 || slot % 9 == 8 || slot >= inv.getSize() - 9))
                slot++;
            if (slot >= inv.getSize())
                break;
            ConfigurationSection data = tradersSection.getConfigurationSection(uuid);
            String world = data.getString("world", "world");
            double x = data.getDouble("x");
            double y = data.getDouble("y");
            double z = data.getDouble("z");
            long despawn = data.getLong("despawn_time");

            // Time left uses the same minutes-and-seconds format as the refresh redraw.
            long remain = Math.max(0, (despawn - now) / 1000L);
            long rm = (remain % 3600) / 60;
            long rs = remain % 60;

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "World: " + ChatColor.YELLOW + world);
            lore.add(ChatColor.GRAY + "X: " + ChatColor.YELLOW + (int) x + ChatColor.GRAY + " Y: " + ChatColor.YELLOW
                    + (int) y + ChatColor.GRAY + " Z: " + ChatColor.YELLOW + (int) z);
            lore.add(ChatColor.GRAY + "Remaining: " + ChatColor.YELLOW + rm + "m " + rs + "s");
            lore.add("");
            lore.add(ChatColor.GREEN + "LMB: Teleport");
            lore.add(ChatColor.YELLOW + "Shift+LMB: Edit trader");
            lore.add(ChatColor.RED + "RMB: Remove trader");

            ItemStack it = makeItem(Material.PAPER, ChatColor.GOLD + uuid, lore);
            inv.setItem(slot++, it);
        }
        return inv;
    }

    // ===== Templates menu =====
    private static Inventory buildTemplatesMenu() {
        // Templates menu, always 54 slots. Its back button sits at tradersBackSlot, and the
        // templates click handler checks that same field, so the two must stay in step.
        Inventory inv = Bukkit.createInventory(null, 54, TEMPLATES_MENU_TITLE);
        fillFrame(inv);
        inv.setItem(MenuConfigManager.tradersBackSlot,
                makeItem(Material.ARROW, ChatColor.YELLOW + "Back",
                        List.of(ChatColor.GRAY + "Return to admin menu")));

        // Create template button
        inv.setItem(7,
                makeItem(Material.LIME_DYE, ChatColor.GREEN + "Create Template",
                        List.of(ChatColor.GRAY + "LMB: create new template")));

        int slot = 10;
        // Entries come from ConfigManager.traderTemplates; each egg is named by the template's
        // key, which the click handler strips of colour and looks up again.
        for (String templateName : ConfigManager.traderTemplates.keySet()) {
            while (slot < inv.getSize()
                    && (slot < 9 || slot % 9 == 0 || slot % 9 == 8 || slot >= inv.getSize() - 9))
                slot++;
            if (slot >= inv.getSize())
                break;

            ConfigManager.TraderTemplate template = ConfigManager.traderTemplates.get(templateName);

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Template name: " + ChatColor.YELLOW + templateName);
            // The display name and trade count lines appear only when the template has them.
            if (template.name != null && !template.name.isEmpty()) {
                lore.add(ChatColor.GRAY + "Display name: " + ChatColor.AQUA + template.name);
            }
            if (template.trades != null) {
                lore.add(ChatColor.GRAY + "Trades: " + ChatColor.YELLOW + template.trades.getKeys(false).size());
            }
            lore.add("");
            lore.add(ChatColor.GREEN + "LMB: Spawn trader with this template");
            lore.add(ChatColor.AQUA + "Shift+LMB: Edit template trades");
            lore.add(ChatColor.RED + "Shift+RMB: Delete template");

            ItemStack it = makeItem(Material.VILLAGER_SPAWN_EGG, ChatColor.GOLD + templateName, lore);
            inv.setItem(slot++, it);
        }
        return inv;
    }

    /**
     * Records the template name before showing the list: the title carries the name, but the
     * template trades click handler reads it from tempEditingTemplate and ignores clicks when it
     * is missing.
     */
    private static void openTemplateTradesMenu(Player p, String templateName) {
        tempEditingTemplate.put(p.getUniqueId(), templateName);
        Inventory inv = Bukkit.createInventory(null, 54, "TradePlus: Template Trades - " + templateName);
        fillFrame(inv);

        // Back button
        inv.setItem(49,
                makeItem(Material.ARROW, ChatColor.YELLOW + "Back",
                        List.of(ChatColor.GRAY + "Return to templates menu")));

        // Create trade button
        inv.setItem(7,
                makeItem(Material.LIME_DYE, ChatColor.GREEN + "Create Trade",
                        List.of(ChatColor.GRAY + "LMB: create new trade for this template")));

        // List template trades
        ConfigManager.TraderTemplate template = ConfigManager.traderTemplates.get(templateName);
        // Without the template or its trades section the menu is shown with just the frame and
        // buttons.
        if (template == null || template.trades == null) {
            p.openInventory(inv);
            return;
        }

        Set<String> keys = template.trades.getKeys(false);
        int slot = 10;
        for (String tradeKey : keys) {
            while (slot < inv.getSize()
                    && (slot < 9 || slot % 9 == 0 || slot % 9 == 8 || slot >= inv.getSize() - 9))
                slot++;
            if (slot >= inv.getSize())
                break;
            ConfigurationSection sec = template.trades.getConfigurationSection(tradeKey);
            if (sec == null)
                continue;
            ConfigurationSection buySec = sec.getConfigurationSection("buy");
            ConfigurationSection buyBSec = sec.getConfigurationSection("buyB");
            ConfigurationSection sellSec = sec.getConfigurationSection("sell");
            boolean buyEnable = buySec != null && buySec.getBoolean("enable", true);
            boolean buyBEnable = buyBSec != null && buyBSec.getBoolean("enable", false);
            String sellType = sellSec != null ? sellSec.getString("type", "NONE") : "NONE";

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Click to edit trade");
            lore.add(ChatColor.GRAY + "buy: " + (buyEnable ? ChatColor.GREEN + "on" : ChatColor.RED + "off"));
            lore.add(ChatColor.GRAY + "buyB: " + (buyBEnable ? ChatColor.GREEN + "on" : ChatColor.RED + "off"));
            lore.add(ChatColor.GRAY + "sell: " + ChatColor.YELLOW + sellType);

            ItemStack it = makeItem(Material.PAPER, ChatColor.GOLD + tradeKey, lore);
            inv.setItem(slot++, it);
        }

        p.openInventory(inv);
    }

    private static void openImprovedEditorForTemplate(Player p, String templateName, String tradeKey) {
        // Loads a template's trade into the editor maps and opens the editor. It sets the template
        // context but leaves any trader UUID in place; Save and Delete look at the template name
        // first, so the template is what gets written.
        ConfigManager.TraderTemplate template = ConfigManager.traderTemplates.get(templateName);
        if (template == null || template.trades == null) {
            p.sendMessage(ChatColor.RED + "Template not found!");
            return;
        }

        // Load current values from template config
        ConfigurationSection tradeSec = template.trades.getConfigurationSection(tradeKey);
        // An unknown trade key stops here with a message, before any editor value is changed.
        if (tradeSec == null) {
            p.sendMessage(ChatColor.RED + "Trade not found!");
            return;
        }

        // Set current trade key for editing
        tempTradeKey.put(p.getUniqueId(), tradeKey);
        // Set editing context to the template
        tempEditingTemplate.put(p.getUniqueId(), templateName);

        ConfigurationSection buy = tradeSec.getConfigurationSection("buy");
        ConfigurationSection buyB = tradeSec.getConfigurationSection("buyB");
        ConfigurationSection sell = tradeSec.getConfigurationSection("sell");
        // loadItemFromConfig gives null for a missing section, which buildImprovedEditor shows as
        // an empty slot.
        tempBuyItem.put(p.getUniqueId(), loadItemFromConfig(buy));
        tempBuyBItem.put(p.getUniqueId(), loadItemFromConfig(buyB));
        tempSellItem.put(p.getUniqueId(), loadItemFromConfig(sell));

        tempBuyEnabled.put(p.getUniqueId(), buy != null && buy.getBoolean("enable", true));
        tempBuyBEnabled.put(p.getUniqueId(), buyB != null && buyB.getBoolean("enable", false));
        // Counts are read only from a count section with min and max; a missing or plain count
        // starts both bounds at 1.
        tempBuyCountMin.put(p.getUniqueId(), buy != null && buy.isConfigurationSection("count") ?
            buy.getConfigurationSection("count").getInt("min", 1) : 1);
        tempBuyCountMax.put(p.getUniqueId(), buy != null && buy.isConfigurationSection("count") ?
            buy.getConfigurationSection("count").getInt("max", 1) : 1);
        tempBuyBCountMin.put(p.getUniqueId(), buyB != null && buyB.isConfigurationSection("count") ?
            buyB.getConfigurationSection("count").getInt("min", 1) : 1);
        tempBuyBCountMax.put(p.getUniqueId(), buyB != null && buyB.isConfigurationSection("count") ?
            buyB.getConfigurationSection("count").getInt("max", 1) : 1);
        tempSellCount.put(p.getUniqueId(), sell != null ? sell.getInt("count", 1) : 1);
        // Defaults for a missing sell section are count 1 and max uses 5; for a missing buy
        // section, multiplier 0.0 and special price 0.
        tempSellMaxUses.put(p.getUniqueId(), sell != null ? sell.getInt("max_uses", 5) : 5);
        tempBuyPriceMultiplier.put(p.getUniqueId(), buy != null ? buy.getDouble("price_multiplier", 0.0) : 0.0);
        tempBuySpecialPrice.put(p.getUniqueId(), buy != null ? buy.getInt("special_price", 0) : 0);

        p.openInventory(buildImprovedEditor(p));
    }

    private static void toggleWorld(String worldName) {
        // Works on a copy of the 'world' list, removes the name if present or appends it, and
        // writes the whole list back.
        List<String> list = new ArrayList<>(Tradeplus.getInstance().getConfig().getStringList("world"));
        if (list.contains(worldName)) list.remove(worldName);
        else list.add(worldName);
        Tradeplus.getInstance().getConfig().set("world", list);
        Tradeplus.getInstance().saveConfig();
        ConfigManager.init(Tradeplus.getInstance());
    }

    /**
     * Shared tail for the adjusters: write one integer, save, and re-run ConfigManager.init.
     */
    private static void saveInt(String path, int value) {
        Tradeplus.getInstance().getConfig().set(path, value);
        Tradeplus.getInstance().saveConfig();
        ConfigManager.init(Tradeplus.getInstance());
    }

    private static void adjustRadiusMin(boolean increase) {
        // Min is kept between 1 and the current max; with min 5 and max 5 a left click gives 6,
        // which is pulled back to 5.
        int v = ConfigManager.radiusMin + (increase ? 1 : -1);
        if (v < 1) v = 1;
        if (v > ConfigManager.radiusMax) v = ConfigManager.radiusMax;
        saveInt("radius.min", v);
    }
    private static void adjustRadiusMax(boolean increase) {
        // Max can grow without limit but never drops below min.
        int v = ConfigManager.radiusMax + (increase ? 1 : -1);
        if (v < ConfigManager.radiusMin) v = ConfigManager.radiusMin;
        saveInt("radius.max", v);
    }
    private static void adjustLimitMin(boolean increase) {
        // Limit and llama counts follow the radius rule: min stays between 1 and max, max stays at
        // or above min.
        int v = ConfigManager.limitMin + (increase ? 1 : -1);
        if (v < 1) v = 1;
        if (v > ConfigManager.limitMax) v = ConfigManager.limitMax;
        saveInt("limit.min", v);
    }
    private static void adjustLimitMax(boolean increase) {
        int v = ConfigManager.limitMax + (increase ? 1 : -1);
        if (v < ConfigManager.limitMin) v = ConfigManager.limitMin;
        saveInt("limit.max", v);
    }
    private static void adjustLlamasMin(boolean increase) {
        int v = ConfigManager.numberOfLlamasMin + (increase ? 1 : -1);
        if (v < 1) v = 1;
        if (v > ConfigManager.numberOfLlamasMax) v = ConfigManager.numberOfLlamasMax;
        saveInt("number_of_llamas.min", v);
    }
    private static void adjustLlamasMax(boolean increase) {
        int v = ConfigManager.numberOfLlamasMax + (increase ? 1 : -1);
        if (v < ConfigManager.numberOfLlamasMin) v = ConfigManager.numberOfLlamasMin;
        saveInt("number_of_llamas.max", v);
    }

    private static void setMaterialFromHand(Player p, String path) {
        // Only the material name of the main-hand item is stored, so an enchanted or renamed item
        // records just its type; an empty hand leaves the config untouched.
        Material m = p.getInventory().getItemInMainHand().getType();
        if (m == Material.AIR) return;
        Tradeplus.getInstance().getConfig().set(path, m.name());
        Tradeplus.getInstance().saveConfig();
        ConfigManager.init(Tradeplus.getInstance());
    }

    // ===== Trade editor =====
    private static Inventory buildTradeEditor(String key) {
        // Config-backed editor: every button shows trades.<key> from the live config, and each
        // click in onClick writes the change straight back and rebuilds this screen. Slots and
        // materials come from MenuConfigManager with the defaults given here.
        Inventory inv = Bukkit.createInventory(null, MenuConfigManager.editorSize, TRADE_EDITOR_TITLE + key);
        ConfigurationSection root = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
        // The buy, buyB and sell sections are used without null checks, so the trade must have all
        // three.
        ConfigurationSection buy = root.getConfigurationSection("buy");
        ConfigurationSection buyB = root.getConfigurationSection("buyB");
        ConfigurationSection sell = root.getConfigurationSection("sell");

        // Кнопки
        inv.setItem(MenuConfigManager.editorBackSlot,
                makeItem(MenuConfigManager.getEditorMaterial("back", Material.ARROW), ChatColor.YELLOW + "Back", List.of(ChatColor.GRAY + "Return to list")));
        inv.setItem(MenuConfigManager.getEditorSlot("save", 7),
                makeItem(MenuConfigManager.getEditorMaterial("save", Material.LIME_DYE), ChatColor.GREEN + "Save", List.of(ChatColor.GRAY + "LMB: save changes")));
        inv.setItem(MenuConfigManager.getEditorSlot("delete", 6),
                makeItem(MenuConfigManager.getEditorMaterial("delete", Material.RED_DYE), ChatColor.RED + "Delete Trade", List.of(ChatColor.GRAY + "LMB: delete trade")));

        // buy
        inv.setItem(MenuConfigManager.getEditorSlot("buy_enable", 10),
                makeItem(MenuConfigManager.getEditorMaterial("buy_enable", Material.LEVER), ChatColor.AQUA + "buy.enable: " + buy.getBoolean("enable", true), List.of(ChatColor.GRAY + "LMB: toggle")));
        inv.setItem(MenuConfigManager.getEditorSlot("buy_type", 11),
                makeItem(MenuConfigManager.getEditorMaterial("buy_type", Material.ITEM_FRAME), ChatColor.AQUA + "buy.type: " + buy.getString("type", "NONE"), List.of(ChatColor.GRAY + "LMB: set from hand")));
        inv.setItem(MenuConfigManager.getEditorSlot("buy_display_name", 12),
                makeItem(MenuConfigManager.getEditorMaterial("buy_display_name", Material.NAME_TAG), ChatColor.AQUA + "buy.display_name", List.of(ChatColor.GRAY + "LMB: enter text")));
        inv.setItem(MenuConfigManager.getEditorSlot("buy_lore", 13),
                makeItem(MenuConfigManager.getEditorMaterial("buy_lore", Material.FEATHER), ChatColor.AQUA + "buy.lore", List.of(ChatColor.GRAY + "LMB: enter text")));
        // A count section gets separate min and max buttons; a plain count gets one button that
        // asks for a value in chat. Both layouts use slot 14 by default, as buyB's do at 23.
        if (buy.isConfigurationSection("count")) {
            ConfigurationSection c = buy.getConfigurationSection("count");
            inv.setItem(MenuConfigManager.getEditorSlot("buy_count_min", 14),
                    makeItem(MenuConfigManager.getEditorMaterial("buy_count_min", Material.CLOCK), ChatColor.AQUA + "buy.count.min: " + c.getInt("min", 1), List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
            inv.setItem(MenuConfigManager.getEditorSlot("buy_count_max", 15),
                    makeItem(MenuConfigManager.getEditorMaterial("buy_count_max", Material.CLOCK), ChatColor.AQUA + "buy.count.max: " + c.getInt("max", 1), List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
        } else {
            inv.setItem(MenuConfigManager.getEditorSlot("buy_count", 14),
                    makeItem(MenuConfigManager.getEditorMaterial("buy_count", Material.CLOCK), ChatColor.AQUA + "buy.count", List.of(ChatColor.GRAY + "LMB: enter value")));
        }
        inv.setItem(MenuConfigManager.getEditorSlot("buy_price_multiplier", 16),
                makeItem(MenuConfigManager.getEditorMaterial("buy_price_multiplier", Material.SLIME_BALL), ChatColor.AQUA + "buy.price_multiplier: " + buy.getDouble("price_multiplier", 0.0), List.of(ChatColor.GRAY + "LMB: +0.1", ChatColor.GRAY + "RMB: -0.1")));
        inv.setItem(MenuConfigManager.getEditorSlot("buy_special_price", 17),
                makeItem(MenuConfigManager.getEditorMaterial("buy_special_price", Material.SLIME_BALL), ChatColor.AQUA + "buy.special_price: " + buy.getInt("special_price", 0), List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));

        // buyB
        inv.setItem(MenuConfigManager.getEditorSlot("buyB_enable", 19),
                makeItem(MenuConfigManager.getEditorMaterial("buyB_enable", Material.LEVER), ChatColor.AQUA + "buyB.enable: " + buyB.getBoolean("enable", false), List.of(ChatColor.GRAY + "LMB: toggle")));
        inv.setItem(MenuConfigManager.getEditorSlot("buyB_type", 20),
                makeItem(MenuConfigManager.getEditorMaterial("buyB_type", Material.ITEM_FRAME), ChatColor.AQUA + "buyB.type: " + buyB.getString("type", "NONE"), List.of(ChatColor.GRAY + "LMB: set from hand")));
        inv.setItem(MenuConfigManager.getEditorSlot("buyB_display_name", 21),
                makeItem(MenuConfigManager.getEditorMaterial("buyB_display_name", Material.NAME_TAG), ChatColor.AQUA + "buyB.display_name", List.of(ChatColor.GRAY + "LMB: enter text")));
        inv.setItem(MenuConfigManager.getEditorSlot("buyB_lore", 22),
                makeItem(MenuConfigManager.getEditorMaterial("buyB_lore", Material.FEATHER), ChatColor.AQUA + "buyB.lore", List.of(ChatColor.GRAY + "LMB: enter text")));
        if (buyB.isConfigurationSection("count")) {
            ConfigurationSection c2 = buyB.getConfigurationSection("count");
            inv.setItem(MenuConfigManager.getEditorSlot("buyB_count_min", 23),
                    makeItem(MenuConfigManager.getEditorMaterial("buyB_count_min", Material.CLOCK), ChatColor.AQUA + "buyB.count.min: " + c2.getInt("min", 1), List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
            inv.setItem(MenuConfigManager.getEditorSlot("buyB_count_max", 24),
                    makeItem(MenuConfigManager.getEditorMaterial("buyB_count_max", Material.CLOCK), ChatColor.AQUA + "buyB.count.max: " + c2.getInt("max", 1), List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
        } else {
            inv.setItem(MenuConfigManager.getEditorSlot("buyB_count", 23),
                    makeItem(MenuConfigManager.getEditorMaterial("buyB_count", Material.CLOCK), ChatColor.AQUA + "buyB.count", List.of(ChatColor.GRAY + "LMB: enter value")));
        }

        // sell
        inv.setItem(MenuConfigManager.getEditorSlot("sell_type", 28),
                makeItem(MenuConfigManager.getEditorMaterial("sell_type", Material.ITEM_FRAME), ChatColor.AQUA + "sell.type: " + sell.getString("type", "NONE"), List.of(ChatColor.GRAY + "LMB: set from hand")));
        // The enchantment buttons appear only when sell has an 'enchanted' section; the level
        // click handler creates one if it is missing.
        ConfigurationSection ench = sell.getConfigurationSection("enchanted");
        if (ench != null) {
            inv.setItem(MenuConfigManager.getEditorSlot("sell_enchanted_type", 29),
                    makeItem(MenuConfigManager.getEditorMaterial("sell_enchanted_type", Material.ENCHANTED_BOOK), ChatColor.AQUA + "sell.enchanted.type: " + ench.getString("type", "NONE"), List.of(ChatColor.GRAY + "LMB: enter type")));
            inv.setItem(MenuConfigManager.getEditorSlot("sell_enchanted_level", 30),
                    makeItem(MenuConfigManager.getEditorMaterial("sell_enchanted_level", Material.EXPERIENCE_BOTTLE), ChatColor.AQUA + "sell.enchanted.level: " + ench.getInt("level", 1), List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
        }
        inv.setItem(MenuConfigManager.getEditorSlot("sell_display_name", 31),
                makeItem(MenuConfigManager.getEditorMaterial("sell_display_name", Material.NAME_TAG), ChatColor.AQUA + "sell.display_name", List.of(ChatColor.GRAY + "LMB: enter text")));
        inv.setItem(MenuConfigManager.getEditorSlot("sell_lore", 32),
                makeItem(MenuConfigManager.getEditorMaterial("sell_lore", Material.FEATHER), ChatColor.AQUA + "sell.lore", List.of(ChatColor.GRAY + "LMB: enter text")));
        inv.setItem(MenuConfigManager.getEditorSlot("sell_count", 33),
                makeItem(MenuConfigManager.getEditorMaterial("sell_count", Material.CLOCK), ChatColor.AQUA + "sell.count: " + sell.getInt("count", 1), List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));
        inv.setItem(MenuConfigManager.getEditorSlot("sell_max_uses", 34),
                makeItem(MenuConfigManager.getEditorMaterial("sell_max_uses", Material.CLOCK), ChatColor.AQUA + "sell.max_uses: " + sell.getInt("max_uses", 5), List.of(ChatColor.GRAY + "LMB: +1", ChatColor.GRAY + "RMB: -1")));

        // Индивидуальные слоты для предметов
        inv.setItem(MenuConfigManager.getEditorSlot("buy_item", 38), makeItem(MenuConfigManager.getEditorMaterial("buy_item", Material.CHEST), ChatColor.GOLD + "Item for buy", List.of(ChatColor.GRAY + "Place item for buy here")));
        // These chest placeholders mark where the buy, buyB and sell items go; in this editor
        // every click on them is cancelled like any other.
        inv.setItem(MenuConfigManager.getEditorSlot("buyB_item", 39), makeItem(MenuConfigManager.getEditorMaterial("buyB_item", Material.CHEST), ChatColor.GOLD + "Item for buyB", List.of(ChatColor.GRAY + "Place item for buyB here")));
        inv.setItem(MenuConfigManager.getEditorSlot("sell_item", 40), makeItem(MenuConfigManager.getEditorMaterial("sell_item", Material.CHEST), ChatColor.GOLD + "Item for sell", List.of(ChatColor.GRAY + "Place item for sell here")));
        return inv;
    }

    /**
     * Rebuilds from the live config each time, so a written change shows as soon as the screen
     * reopens.
     */
    private static void openTradeEditor(Player p, String key) {
        p.openInventory(buildTradeEditor(key));
    }

    /**
     * Global context: both other context markers are cleared so Save and Delete act on
     * trades.<key> in the main config. The key is recorded before the trade is looked up, so a
     * missing trade still leaves it set after the error message.
     */
    private static void openImprovedEditor(Player p, String key) {
        // Сбрасываем источники редактирования (глобальная сделка)
        tempEditingTraderUuid.remove(p.getUniqueId());
        tempEditingTemplate.remove(p.getUniqueId());

        // Сохраняем ключ сделки
        tempTradeKey.put(p.getUniqueId(), key);
        // Загружаем значения из конфига
        ConfigurationSection root = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
        if (root == null) {
            p.sendMessage(ChatColor.RED + "Trade not found!");
            return;
        }
        UUID uuid = p.getUniqueId();
        // Each item comes from its section's serialized stack, or else from its type and text
        // fields.
        ItemStack buyItem = loadItemFromConfig(root.getConfigurationSection("buy"));
        tempBuyItem.put(uuid, buyItem);
        ItemStack buyBItem = loadItemFromConfig(root.getConfigurationSection("buyB"));
        tempBuyBItem.put(uuid, buyBItem);
        ItemStack sellItem = loadItemFromConfig(root.getConfigurationSection("sell"));
        tempSellItem.put(uuid, sellItem);
        ConfigurationSection buy = root.getConfigurationSection("buy");
        // buyB is optional; a trade without it reads as an empty one: off, count 1.
        ConfigurationSection buyB = root.isConfigurationSection("buyB") ? root.getConfigurationSection("buyB") : new YamlConfiguration();
        // So is sell: count 1, max uses 5.
        ConfigurationSection sell = root.isConfigurationSection("sell") ? root.getConfigurationSection("sell") : new YamlConfiguration();
        tempBuyEnabled.put(uuid, buy.getBoolean("enable", true));
        tempBuyBEnabled.put(uuid, buyB.getBoolean("enable", false));
        // A count section gives min and max; a plain number gives both, so 'count: 3' loads as
        // 3-3.
        tempBuyCountMin.put(uuid, buy.isConfigurationSection("count") ? buy.getConfigurationSection("count").getInt("min", 1) : buy.getInt("count", 1));
        tempBuyCountMax.put(uuid, buy.isConfigurationSection("count") ? buy.getConfigurationSection("count").getInt("max", 1) : buy.getInt("count", 1));
        tempBuyBCountMin.put(uuid, buyB.isConfigurationSection("count") ? buyB.getConfigurationSection("count").getInt("min", 1) : buyB.getInt("count", 1));
        tempBuyBCountMax.put(uuid, buyB.isConfigurationSection("count") ? buyB.getConfigurationSection("count").getInt("max", 1) : buyB.getInt("count", 1));
        tempSellCount.put(uuid, sell.getInt("count", 1));
        tempSellMaxUses.put(uuid, sell.getInt("max_uses", 5));
        tempBuyPriceMultiplier.put(uuid, buy.getDouble("price_multiplier", 0.0));
        tempBuySpecialPrice.put(uuid, buy.getInt("special_price", 0));
        // Открываем инвентарь
        p.openInventory(buildImprovedEditor(p));
    }

    /**
     * Makes the item shown in an editor slot from a trade section. A serialized 'item' that is not
     * air is returned as stored; otherwise the 'type' name builds a fresh stack with display name
     * and lore. A null section gives null, while NONE, AIR, a missing type or an unknown name give
     * an air stack.
     */
    private static ItemStack loadItemFromConfig(ConfigurationSection sec) {
        if (sec == null) return null;
        // Пытаемся загрузить сериализованный предмет
        ItemStack item = sec.getItemStack("item");
        if (item != null && item.getType() != Material.AIR) return item;
        // Если не удалось, создаём из типа
        String type = sec.getString("type", "AIR");
        if (type.equals("NONE") || type.equals("AIR")) return new ItemStack(Material.AIR);
        Material mat;
        try {
            // The type is upper-cased first, so 'emerald' and 'EMERALD' name the same material;
            // any failure to match gives air.
            mat = Material.valueOf(type.toUpperCase());
        } catch (Exception e) {
            return new ItemStack(Material.AIR);
        }
        item = new ItemStack(mat);
        // Применяем display_name и lore
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The display name is read through TraderManager.resolveTextField; every '&' in it
            // becomes '§' before it is set behind a RESET prefix.
            String displayName = TraderManager.resolveTextField(sec, "display_name");
            if (displayName != null) {
                meta.setDisplayName(ChatColor.RESET + displayName.replace("&", "§"));
            }
            List<String> lore = sec.getStringList("lore");
            // Lore is applied unless it is empty or is the single line 'none'.
            if (lore != null && !lore.isEmpty() && !(lore.size() == 1 && lore.get(0).equals("none"))) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Draws the 54-slot editor entirely from the player's maps: key, three items, flags and
     * numbers. It never reads the config, so each caller fills the maps first.
     */
    private static Inventory buildImprovedEditor(Player p) {
        UUID uuid = p.getUniqueId();
        String key = tempTradeKey.get(uuid);
        Inventory inv = Bukkit.createInventory(null, 54, IMPROVED_EDITOR_TITLE + key);
        // Стеклянная рамка по краям
        for (int i = 0; i < 9; i++) {
            // The first loop covers the top and bottom rows, 0-8 and 45-53; the second covers the
            // side columns, 9/17, 18/26, 27/35 and 36/44.
            inv.setItem(i, makeItem(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
            inv.setItem(i + 45, makeItem(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
        }
        for (int i = 9; i < 45; i += 9) {
            inv.setItem(i, makeItem(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
            inv.setItem(i + 8, makeItem(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
        }
        // Left Container: slots 10 (buy), 12 (buyB)
        inv.setItem(10, tempBuyItem.get(uuid) != null ? tempBuyItem.get(uuid) : new ItemStack(Material.AIR));
        // Status indicator for buyB
        inv.setItem(11, tempBuyBEnabled.get(uuid) ? makeItem(Material.LIME_STAINED_GLASS_PANE, ChatColor.GREEN + "Enabled", List.of(ChatColor.GRAY + "Click to toggle")) : makeItem(Material.RED_STAINED_GLASS_PANE, ChatColor.RED + "Disabled", List.of(ChatColor.GRAY + "Click to toggle")));
        // Slots 10, 12 and 14 hold the real items. onClick leaves plain left clicks in them
        // uncancelled so the player can put items in or take them out; onClose and each button
        // click copy them back into the maps.
        inv.setItem(12, tempBuyBItem.get(uuid) != null ? tempBuyBItem.get(uuid) : new ItemStack(Material.AIR));
        // Arrow
        inv.setItem(13, makeItem(Material.ARROW, ChatColor.WHITE + "→", List.of()));
        // Center: slot 14 (sell)
        inv.setItem(14, tempSellItem.get(uuid) != null ? tempSellItem.get(uuid) : new ItemStack(Material.AIR));
        // Buttons under buy: slots 19-24
        // 19: buy.enable
        inv.setItem(19, makeItem(Material.LEVER, ChatColor.YELLOW + "Buy Enabled: " + (tempBuyEnabled.get(uuid) ? "Yes" : "No"), List.of(ChatColor.GRAY + "Click to toggle")));
        // 20: buy.count (min, max)
        inv.setItem(20, makeItem(Material.CLOCK, ChatColor.YELLOW + "Buy Count: " + tempBuyCountMin.get(uuid) + "-" + tempBuyCountMax.get(uuid), List.of(ChatColor.GRAY + "Left: +min, Right: -min", ChatColor.GRAY + "Shift+Left: +max, Shift+Right: -max")));
        // 21: price_multiplier
        inv.setItem(21, makeItem(Material.SLIME_BALL, ChatColor.YELLOW + "Price Mult: " + tempBuyPriceMultiplier.get(uuid), List.of(ChatColor.GRAY + "Left: +0.1, Right: -0.1")));
        // 22: special_price
        inv.setItem(22, makeItem(Material.EMERALD, ChatColor.YELLOW + "Special Price: " + tempBuySpecialPrice.get(uuid), List.of(ChatColor.GRAY + "Left: +1, Right: -1")));
        // 23: sell count
        inv.setItem(23, makeItem(Material.CLOCK, ChatColor.YELLOW + "Sell Count: " + tempSellCount.get(uuid), List.of(ChatColor.GRAY + "Left: +1, Right: -1")));
        // 24: max_uses
        inv.setItem(24, makeItem(Material.CLOCK, ChatColor.YELLOW + "Max Uses: " + tempSellMaxUses.get(uuid), List.of(ChatColor.GRAY + "Left: +1, Right: -1")));
        // Bottom buttons
        inv.setItem(45, makeItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.GRAY + "Back to trades list")));
        // Bottom row: 45 goes back to the global trades list, 49 saves, 53 deletes; these
        // overwrite the frame panes set above at those slots.
        inv.setItem(49, makeItem(Material.LIME_DYE, ChatColor.GREEN + "Save", List.of(ChatColor.GRAY + "Save changes to config")));
        inv.setItem(53, makeItem(Material.RED_DYE, ChatColor.RED + "Delete", List.of(ChatColor.GRAY + "Delete this trade")));
        return inv;
    }

    /**
     * Recovers the trade key for the config-backed editor from a title that starts with
     * 'TradePlus: Editor '; any other title gives an empty key, and onClick then ignores the
     * click.
     */
    private static String getTradeKeyFromTitle(String title) {
        String stripped = ChatColor.stripColor(title);
        if (stripped.startsWith("TradePlus: Editor ")) {
            return stripped.substring("TradePlus: Editor ".length());
        }
        return "";
    }

    private static int getSlot(String key, int def) {
        // Admin item slot from the menu config, or the given default when the item has no entry.
        MenuConfigManager.ItemCfg c = MenuConfigManager.adminItems.get(key);
        return c != null ? c.slot : def;
    }

    private static void fillFrame(Inventory inv) {
        // Заполняет крайние клетки стеклянными панелями
        for (int i = 0; i < inv.getSize(); i++) {
            // A cell is frame when it is in the first or last row or the first or last column; in
            // a 27-slot menu that is 0-8, 9, 17 and 18-26, leaving 10-16 free.
            if (i < 9 || i % 9 == 0 || i % 9 == 8 || i >= inv.getSize() - 9) {
                ItemStack pane = makeItem(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
                inv.setItem(i, pane);
            }
        }
    }

    /**
     * Cancels any drag in the 54-slot editor that covers at least one of its own slots. A drag
     * spreads items over several slots at once, which would get past the rule that items enter
     * only slots 10, 12 and 14 by a plain left click; drags only over the player's inventory pass.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        String title = e.getView().getTitle();
        boolean isImprovedEditor = ChatColor.stripColor(title).startsWith("TradePlus: Trade Editor ");
        if (!isImprovedEditor) return;
        // Любое перетаскивание в верхний инвентарь запрещено
        for (Integer slot : e.getRawSlots()) {
            // Raw slots below 54 belong to the editor itself.
            if (slot < 54) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Routes each click by the view title. Titles not belonging to these menus return at once and
     * are left alone. The 54-slot editor lets item moves through in its three item slots; every
     * other menu here has all clicks cancelled before any action runs.
     */
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        String title = e.getView().getTitle();
        // The five fixed menus match the raw title exactly; the editors and trader screens match a
        // colour-stripped prefix.
        boolean isAdmin = title.equals(ADMIN_MENU_TITLE);
        boolean isTrades = title.equals(TRADES_MENU_TITLE);
        boolean isWorlds = title.equals(WORLDS_MENU_TITLE);
        boolean isTemplateTrades = title.startsWith("TradePlus: Template Trades");
        boolean isTraders = title.equals(TRADERS_MENU_TITLE);
        boolean isTemplates = title.equals(TEMPLATES_MENU_TITLE);
        boolean isEditor = ChatColor.stripColor(title).startsWith("TradePlus: Editor ");
        boolean isImprovedEditor = ChatColor.stripColor(title).startsWith("TradePlus: Trade Editor ");
        boolean isTraderEditor = ChatColor.stripColor(title).startsWith("TradePlus: Trader Editor ");
        boolean isTraderTrades = ChatColor.stripColor(title).startsWith("TradePlus: Trader Trades ");
        if (!isAdmin && !isTrades && !isWorlds && !isTraders && !isTemplates && !isEditor && !isImprovedEditor && !isTemplateTrades
                && !isTraderEditor && !isTraderTrades)
            return;
        Player p = (Player) e.getWhoClicked();
        UUID uuid = p.getUniqueId();
        if (isImprovedEditor) {
            int slot = e.getRawSlot();
            // The editor has 54 slots, so raw slots 54 and up are the player's own inventory;
            // those clicks are left uncancelled, but for a shift click, which would move the item
            // into the editor.
            if (slot >= 54 && e.isShiftClick()) { e.setCancelled(true); return; }
            if (slot >= 54) return; // клик в инвентаре игрока — игнорируем
            // These three slots are where items enter and leave the editor; their contents are
            // picked up again by onClose or before each button's rebuild.
            if (slot == 10 || slot == 12 || slot == 14) {
                // В слотах контейнеров разрешён только обычный ЛКМ, прочие действия запрещаем
                if (!e.isShiftClick() && !e.isRightClick() && !e.getClick().isKeyboardClick()
                        && !e.getClick().isCreativeAction()
                        && e.getClick().isLeftClick()) {
                    return;
                }
                e.setCancelled(true);
                return;
            }
            // Остальные клики в нашем инвентаре запрещены
            e.setCancelled(true);
            // The items placed so far are kept first, because a button rebuilds the editor from the
            // temp maps before opening it closes this one.
            Inventory placed = e.getView().getTopInventory();
            tempBuyItem.put(uuid, placed.getItem(10));
            tempBuyBItem.put(uuid, placed.getItem(12));
            tempSellItem.put(uuid, placed.getItem(14));
            // Кнопки
            if (slot == 45) { p.openInventory(buildTradesMenu()); return; }
            if (slot == 11) {
                // Buttons change the stored value and rebuild the editor; opening the new copy
                // fires onClose for this one, which copies slots 10, 12 and 14 into the maps just
                // as the lines above did.
                tempBuyBEnabled.put(uuid, !tempBuyBEnabled.get(uuid));
                p.openInventory(buildImprovedEditor(p));
                return;
            }
            if (slot == 19) {
                tempBuyEnabled.put(uuid, !tempBuyEnabled.get(uuid));
                p.openInventory(buildImprovedEditor(p));
                return;
            }
            if (slot == 20) {
                int min = tempBuyCountMin.get(uuid);
                int max = tempBuyCountMax.get(uuid);
                // Shift changes max, plain clicks change min. Left raises; right lowers max only
                // while it is above min, and min only while it is above 1. Raising min past max
                // drags max along: from 2-2 a left click gives 3-3.
                if (e.isShiftClick()) {
                    if (e.isLeftClick()) tempBuyCountMax.put(uuid, max + 1);
                    else if (max > min) tempBuyCountMax.put(uuid, max - 1);
                } else {
                    if (e.isLeftClick()) {
                        tempBuyCountMin.put(uuid, min + 1);
                        if (tempBuyCountMin.get(uuid) > tempBuyCountMax.get(uuid)) tempBuyCountMax.put(uuid, tempBuyCountMin.get(uuid));
                    } else if (min > 1) tempBuyCountMin.put(uuid, min - 1);
                }
                p.openInventory(buildImprovedEditor(p));
                return;
            }
            if (slot == 21) {
                double mult = tempBuyPriceMultiplier.get(uuid);
                // Steps of 0.1, up on left click and down otherwise, clamped at 0.
                mult += (e.isLeftClick() ? 0.1 : -0.1);
                if (mult < 0) mult = 0;
                tempBuyPriceMultiplier.put(uuid, mult);
                p.openInventory(buildImprovedEditor(p));
                return;
            }
            if (slot == 22) {
                int price = tempBuySpecialPrice.get(uuid);
                // Special price steps by 1 and is clamped at 0; sell count and max uses below step
                // the same way but never drop under 1.
                price += (e.isLeftClick() ? 1 : -1);
                if (price < 0) price = 0;
                tempBuySpecialPrice.put(uuid, price);
                p.openInventory(buildImprovedEditor(p));
                return;
            }
            if (slot == 23) {
                int count = tempSellCount.get(uuid);
                count += (e.isLeftClick() ? 1 : -1);
                if (count < 1) count = 1;
                tempSellCount.put(uuid, count);
                p.openInventory(buildImprovedEditor(p));
                return;
            }
            if (slot == 24) {
                int uses = tempSellMaxUses.get(uuid);
                uses += (e.isLeftClick() ? 1 : -1);
                if (uses < 1) uses = 1;
                tempSellMaxUses.put(uuid, uses);
                p.openInventory(buildImprovedEditor(p));
                return;
            }
            // Save reads the items straight from the open editor and writes the whole trade.
            if (slot == 49) { saveImprovedTrade(p); return; }
            // Delete removes trades.<key> from the context being edited, as Save writes it.
            if (slot == 53) {
                String key = tempTradeKey.get(uuid);
                String templateName = tempEditingTemplate.get(uuid);
                String traderUuid = tempEditingTraderUuid.get(uuid);
                if (templateName != null && !templateName.isEmpty()) {
                    Tradeplus.getInstance().getConfig().set("trader_templates." + templateName + ".trades." + key, null);
                } else if (traderUuid != null && !traderUuid.isEmpty()) {
                    ConfigManager.getTradersConfig().set("traders." + traderUuid + ".trades." + key, null);
                } else {
                    Tradeplus.getInstance().getConfig().set("trades." + key, null);
                }
                saveAndReturn(p, templateName, traderUuid);
                return;
            }
            return;
        }
        // From here on every click is cancelled, so nothing can be taken from or placed into these
        // menus, including the player's own inventory while one of them is open.
        e.setCancelled(true);
        if (isAdmin) {
            int slot = e.getRawSlot();
            // Admin slots are compared with the configured positions in this order, so if two
            // items share a slot the earlier branch wins.
            if (slot == getSlot("appearance", 11)) {
                // Shift+left cycles the step unit; every other click adds one step on left or
                // removes one otherwise. With unit minutes, 6000 ticks plus a left click is 7200,
                // saved as 0h 6m 0s.
                if (e.isShiftClick() && e.isLeftClick()) {
                    String next = cycleUnit(ConfigManager.appearanceUnit);
                    Tradeplus.getInstance().getConfig().set("appearance.unit", next);
                    Tradeplus.getInstance().saveConfig();
                    ConfigManager.init(Tradeplus.getInstance());
                } else {
                    long v = addByUnit(ConfigManager.appearanceTimeTicks, ConfigManager.appearanceUnit, e.isLeftClick());
                    saveAppearance(v);
                }
                // Reopening rebuilds every item and restarts the refresh task.
                open(p);
            } else if (slot == getSlot("despawn", 12)) {
                if (e.isShiftClick() && e.isLeftClick()) {
                    String next = cycleUnit(ConfigManager.despawnUnit);
                    Tradeplus.getInstance().getConfig().set("despawn.unit", next);
                    Tradeplus.getInstance().saveConfig();
                    ConfigManager.init(Tradeplus.getInstance());
                } else {
                    long v = addByUnit(ConfigManager.despawnTimeTicks, ConfigManager.despawnUnit, e.isLeftClick());
                    saveDespawn(v);
                }
                open(p);
            } else if (slot == getSlot("chance", 13)) {
                // Chance moves by 5 per click; saveChance clamps the result.
                int v = ConfigManager.spawnChance + (e.isLeftClick() ? 5 : -5);
                saveChance(v);
                open(p);
            } else if (slot == getSlot("vanilla_trades", 14)) {
                toggleVanillaTrades();
                open(p);
            } else if (slot == getSlot("remove_vanilla", 15)) {
                toggleRemoveVanilla();
                open(p);
            } else if (slot == getSlot("trades", 16)) {
                p.openInventory(buildTradesMenu());
            } else if (slot == getSlot("worlds", 20)) {
                p.openInventory(buildWorldsMenu());
            } else if (slot == getSlot("traders", 21)) {
                p.openInventory(buildTradersMenu());
            } else if (slot == getSlot("templates", 23)) {
                p.openInventory(buildTemplatesMenu());
            } else if (slot == getSlot("reload", 22)) {
                ConfigManager.reload(Tradeplus.getInstance());
                p.sendMessage("§fConfiguration reloaded successfully!");
                open(p);
            } else if (slot == getSlot("spawn_random", 24)) {
                // Spawn a random trader right at the player's location
                String template = TraderManager.pickRandomTemplateName();
                // Llama count is uniform between min and max inclusive; max is raised to min first
                // so the bound passed to nextInt is at least 1. With min 2 and max 4, nextInt(3)
                // yields 0 to 2, so 2 to 4 llamas.
                int min = ConfigManager.numberOfLlamasMin;
                int max = Math.max(min, ConfigManager.numberOfLlamasMax);
                int llamaCount = min + new Random().nextInt(max - min + 1);
                TraderManager.spawnTrader(p.getLocation(), true, 100, 0.0, new ArrayList<>(), llamaCount, template);
                // The picked template may be null, and the message then leaves the template out.
                if (template != null) {
                    p.sendMessage("§fRandom trader spawned! Template: §x§9§F§F§F§B§D" + template);
                } else {
                    p.sendMessage("§fRandom trader spawned!");
                }
                open(p);
            }
        } else if (isTemplates) {
            int slot = e.getRawSlot();
            // Back uses tradersBackSlot, the same slot buildTemplatesMenu placed it in.
            if (slot == MenuConfigManager.tradersBackSlot) {
                open(p);
                return;
            }
            // Create closes the inventory so the next chat line can be read as the template name.
            if (e.getRawSlot() == 7) { // Create Template button
                pendingCreate.put(p.getUniqueId(), "await_template_name");
                p.closeInventory();
                p.sendMessage(ChatColor.YELLOW + "Enter new template name (in English):");
                return;
            }
            // Handle template item clicks
            ItemStack clicked = e.getCurrentItem();
            // The stripped display name is looked up as a template key, so only template eggs
            // react; panes and buttons match no key.
            if (clicked != null && clicked.hasItemMeta() && clicked.getItemMeta().getDisplayName() != null) {
                String templateName = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                if (ConfigManager.traderTemplates.containsKey(templateName)) {
                    // Shift-left must be tested before plain left and shift-right before plain
                    // right, since isLeftClick and isRightClick are also true for the shift
                    // variants.
                    if (e.isShiftClick() && e.isLeftClick()) {
                        // Edit template trades
                        openTemplateTradesMenu(p, templateName);
                    } else if (e.isShiftClick() && e.isRightClick()) {
                        // Delete template
                        Tradeplus.getInstance().getConfig().set("trader_templates." + templateName, null);
                        Tradeplus.getInstance().saveConfig();
                        ConfigManager.init(Tradeplus.getInstance());
                        p.sendMessage(ChatColor.RED + "Template '" + templateName + "' deleted!");
                        p.openInventory(buildTemplatesMenu());
                    } else if (e.isRightClick()) {
                        // Show template info
                        p.sendMessage("§fTemplate: §x§9§F§F§F§B§D" + templateName);
                        ConfigManager.TraderTemplate template = ConfigManager.traderTemplates.get(templateName);
                        if (template.name != null && !template.name.isEmpty()) {
                            p.sendMessage("§b  Display name: " + template.name);
                        }
                        if (template.trades != null) {
                            p.sendMessage("§e  Trades: " + template.trades.getKeys(false).size());
                        }
                    } else {
                        // LMB - spawn trader with this template
                        TraderManager.spawnTrader(p.getLocation(), true, 100, 0.0, new ArrayList<>(), 1, templateName);
                        // A plain left click spawns at the player's location, passing 1 in the
                        // llama count position that the spawn_random button fills at random.
                        p.sendMessage("§fTrader spawned with template: §x§9§F§F§F§B§D" + templateName);
                    }
                }
            }
        } else if (isTemplateTrades) {
            int slot = e.getRawSlot();
            // The template comes from the map set by openTemplateTradesMenu; without it the click
            // does nothing.
            String templateName = tempEditingTemplate.get(p.getUniqueId());
            if (templateName == null) {
                return;
            }
            if (slot == 49) { // Back button
                p.openInventory(buildTemplatesMenu());
                return;
            }
            if (e.getRawSlot() == 7) { // Create Trade button
                // The template name stays in tempEditingTemplate for onChat, which reads it there
                // to know where the new trade goes.
                pendingCreate.put(p.getUniqueId(), "await_template_trade_key");
                tempEditingTemplate.put(p.getUniqueId(), templateName);
                p.closeInventory();
                p.sendMessage(ChatColor.YELLOW + "Enter new trade key for template '" + templateName + "' (in English):");
                return;
            }
            // Handle trade item clicks
            ItemStack clicked = e.getCurrentItem();
            if (clicked != null && clicked.hasItemMeta() && clicked.getItemMeta().getDisplayName() != null) {
                // Any other named item is taken as a trade key; a name that is not one, such as a
                // frame pane, ends in the editor's 'Trade not found!' message.
                String tradeKey = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                openImprovedEditorForTemplate(p, templateName, tradeKey);
            }
        } else if (isTrades) {
            ItemStack clicked = e.getCurrentItem();
            // Empty slots and unnamed items are ignored; every named item is either a button or a
            // trade key.
            if (clicked == null || !clicked.hasItemMeta() || clicked.getItemMeta().getDisplayName() == null)
                return;
            String name = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            if (e.getRawSlot() == MenuConfigManager.tradesBackSlot) {
                open(p);
            } else if (e.getRawSlot() == 7) { // Create button
                pendingCreate.put(p.getUniqueId(), "await_name");
                p.closeInventory();
                p.sendMessage(ChatColor.YELLOW + "Enter new trade key (in English):");
            } else {
                // Any other named item opens the global editor under that name.
                openImprovedEditor(p, name);
            }
        } else if (isWorlds) {
            int slot = e.getRawSlot();
            ItemStack clicked = e.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || clicked.getItemMeta().getDisplayName() == null)
                return;
            String dn = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            if (slot == MenuConfigManager.worldsBackSlot) { open(p); return; }
            // World items are known by their grass block type, and their name is the world that
            // gets toggled.
            if (clicked.getType() == Material.GRASS_BLOCK) {
                toggleWorld(dn);
                p.openInventory(buildWorldsMenu());
                return;
            }
            // Adjusters are matched by fixed slot; left raises by one, any other click lowers.
            switch (slot) {
                case 45 -> {
                    adjustRadiusMin(e.isLeftClick());
                    p.openInventory(buildWorldsMenu());
                }
                case 46 -> {
                    adjustRadiusMax(e.isLeftClick());
                    p.openInventory(buildWorldsMenu());
                }
                case 47 -> {
                    adjustLimitMin(e.isLeftClick());
                    p.openInventory(buildWorldsMenu());
                }
                case 48 -> {
                    adjustLimitMax(e.isLeftClick());
                    p.openInventory(buildWorldsMenu());
                }
                case 49 -> {
                    adjustLlamasMin(e.isLeftClick());
                    p.openInventory(buildWorldsMenu());
                }
                case 50 -> {
                    adjustLlamasMax(e.isLeftClick());
                    p.openInventory(buildWorldsMenu());
                }
            }
        } else if (isTraders) {
            int slot = e.getRawSlot();
            if (slot == MenuConfigManager.tradersBackSlot) {
                open(p);
            } else {
                ItemStack clicked = e.getCurrentItem();
                if (clicked != null && clicked.hasItemMeta() && clicked.getItemMeta().getDisplayName() != null) {
                    // The paper's name is the trader UUID; names that do not parse, such as panes,
                    // fall to the catch below and do nothing.
                    String uuidStr = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                    try {
                        UUID traderUuid = UUID.fromString(uuidStr);
                        // Shift+left is checked first because isLeftClick is true for it too.
                        if (e.isShiftClick() && e.isLeftClick()) {
                            // Open trader-specific editor
                            openTraderEditor(p, uuidStr);
                        } else if (e.isLeftClick()) {
                            // Teleport to trader
                            Entity entity = Bukkit.getEntity(traderUuid);
                            // A loaded, valid entity is teleported to directly; otherwise the last
                            // position stored in the traders config is used.
                            if (entity != null && entity.isValid()) {
                                // Chunk is loaded, teleport directly
                                p.teleport(entity);
                                p.sendMessage(ChatColor.GREEN + "Teleported to trader.");
                            } else {
                                // Chunk might be unloaded, teleport to last known location
                                ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
                                if (tradersSection != null && tradersSection.isConfigurationSection(uuidStr)) {
                                    ConfigurationSection data = tradersSection.getConfigurationSection(uuidStr);
                                    String worldName = data.getString("world");
                                    World world = Bukkit.getWorld(worldName);
                                    if (world != null) {
                                        double x = data.getDouble("x");
                                        double y = data.getDouble("y");
                                        double z = data.getDouble("z");
                                        Location loc = new Location(world, x, y, z);
                                        p.teleport(loc); // This will load the chunk
                                        p.sendMessage(ChatColor.GREEN + "Trader in unloaded chunk. Teleported to last known location.");
                                    } else {
                                        p.sendMessage(ChatColor.RED + "Trader's world not found.");
                                    }
                                } else {
                                    p.sendMessage(ChatColor.RED + "Trader not found.");
                                }
                            }
                        } else if (e.isRightClick()) {
                            // Remove trader
                            TraderManager.removeTrader(traderUuid, true);
                            p.sendMessage(ChatColor.GREEN + "Trader removed.");
                            // The list is rebuilt from the traders config after the removal.
                            p.openInventory(buildTradersMenu()); // Refresh menu
                        }
                    } catch (IllegalArgumentException ex) {
                        // Ignore invalid UUID
                    }
                }
            }
        } else if (ChatColor.stripColor(title).startsWith("TradePlus: Trader Editor ")) {
            e.setCancelled(true);
            int slot = e.getRawSlot();
            // The trader UUID is everything after the title prefix.
            String traderUuid = ChatColor.stripColor(title).substring("TradePlus: Trader Editor ".length());
            if (slot == 45) { // Back button
                p.openInventory(buildTradersMenu());
            } else if (slot == 19) { // Toggle useGlobalTrades
                ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
                if (tradersSection != null && tradersSection.isConfigurationSection(traderUuid)) {
                    ConfigurationSection traderData = tradersSection.getConfigurationSection(traderUuid);
                    // useGlobalTrades defaults to true; after flipping it, the traders file is
                    // saved and the trader's recipes are rebuilt before the screen is redrawn.
                    boolean current = traderData.getBoolean("useGlobalTrades", true);
                    traderData.set("useGlobalTrades", !current);
                    ConfigManager.saveTradersConfig();
                    TraderManager.refreshTraderRecipes(traderUuid);
                    openTraderEditor(p, traderUuid); // Refresh
                }
            } else if (slot == 22) { // Open trader trades menu
                openTraderTradesMenu(p, traderUuid);
            }
        } else if (ChatColor.stripColor(title).startsWith("TradePlus: Trader Trades ")) {
            e.setCancelled(true);
            int slot = e.getRawSlot();
            // The trader UUID is taken from the title the same way as on the trader screen.
            String traderUuid = ChatColor.stripColor(title).substring("TradePlus: Trader Trades ".length());
            if (slot == MenuConfigManager.tradesBackSlot) { // Back button
                openTraderEditor(p, traderUuid);
            } else if (slot == 7) { // Create trade
                // The UUID travels in the pending tag after a colon; onChat splits it off with a
                // limit of 2.
                pendingCreate.put(p.getUniqueId(), "await_trader_trade:" + traderUuid);
                p.closeInventory();
                p.sendMessage(ChatColor.YELLOW + "Enter new trade key (in English):");
            } else {
                ItemStack clicked = e.getCurrentItem();
                if (clicked != null && clicked.hasItemMeta() && clicked.getItemMeta().getDisplayName() != null) {
                    String key = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                    openImprovedTraderTradeEditor(p, traderUuid, key);
                }
            }
        } else if (isEditor) {
            // Config-backed editor: each branch reads or writes trades.<key> directly, saves,
            // re-runs init and rebuilds the screen.
            String key = getTradeKeyFromTitle(title);
            if (key.isEmpty()) return;
            int slot = e.getRawSlot();
            // Кнопки
            int buyEnableSlot = MenuConfigManager.getEditorSlot("buy_enable", 10);
            int buyTypeSlot = MenuConfigManager.getEditorSlot("buy_type", 11);
            int buyDisplayNameSlot = MenuConfigManager.getEditorSlot("buy_display_name", 12);
            int buyLoreSlot = MenuConfigManager.getEditorSlot("buy_lore", 13);
            int buyCountSlot = MenuConfigManager.getEditorSlot("buy_count", 14);
            int buyCountMinSlot = MenuConfigManager.getEditorSlot("buy_count_min", 14);
            int buyCountMaxSlot = MenuConfigManager.getEditorSlot("buy_count_max", 15);
            int buyPriceMultSlot = MenuConfigManager.getEditorSlot("buy_price_multiplier", 16);
            int buySpecialPriceSlot = MenuConfigManager.getEditorSlot("buy_special_price", 17);
            int buyBEnableSlot = MenuConfigManager.getEditorSlot("buyB_enable", 19);
            int buyBTypeSlot = MenuConfigManager.getEditorSlot("buyB_type", 20);
            int buyBDisplayNameSlot = MenuConfigManager.getEditorSlot("buyB_display_name", 21);
            int buyBLoreSlot = MenuConfigManager.getEditorSlot("buyB_lore", 22);
            int buyBCountSlot = MenuConfigManager.getEditorSlot("buyB_count", 23);
            int buyBCountMinSlot = MenuConfigManager.getEditorSlot("buyB_count_min", 23);
            int buyBCountMaxSlot = MenuConfigManager.getEditorSlot("buyB_count_max", 24);
            int sellTypeSlot = MenuConfigManager.getEditorSlot("sell_type", 28);
            int sellEnchantedTypeSlot = MenuConfigManager.getEditorSlot("sell_enchanted_type", 29);
            int sellEnchantedLevelSlot = MenuConfigManager.getEditorSlot("sell_enchanted_level", 30);
            int sellDisplayNameSlot = MenuConfigManager.getEditorSlot("sell_display_name", 31);
            int sellLoreSlot = MenuConfigManager.getEditorSlot("sell_lore", 32);
            int sellCountSlot = MenuConfigManager.getEditorSlot("sell_count", 33);
            int sellMaxUsesSlot = MenuConfigManager.getEditorSlot("sell_max_uses", 34);

            int saveSlot = MenuConfigManager.getEditorSlot("save", 7);
            int deleteSlot = MenuConfigManager.getEditorSlot("delete", 6);
            int backSlot = MenuConfigManager.editorBackSlot;

            // Checks run top-down and the first match returns. buy_count and buy_count_min both
            // default to 14 and are tested in that order, so with defaults the single-count branch
            // handles slot 14; buyB's pair at 23 behaves the same.
            if (slot == backSlot) {
                p.openInventory(buildTradesMenu());
                return;
            }
            if (slot == deleteSlot) {
                Tradeplus.getInstance().getConfig().set("trades." + key, null);
                Tradeplus.getInstance().saveConfig();
                ConfigManager.init(Tradeplus.getInstance());
                p.openInventory(buildTradesMenu());
                return;
            }
            if (slot == saveSlot) {
                // Save is automatic for most paths; for text we use pendingEdit. Provide quick feedback.
                p.sendMessage(ChatColor.GREEN + "Changes saved."); // лишь уведомление
                return;
            }
            // buy
            if (slot == buyEnableSlot) {
                String path = "trades." + key + ".buy.enable";
                // A missing buy.enable counts as true, so the first click stores false.
                boolean cur = Tradeplus.getInstance().getConfig().getBoolean(path, true);
                Tradeplus.getInstance().getConfig().set(path, !cur);
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance());
                openTradeEditor(p, key); return; }
            // The type is taken from the main-hand item; an empty hand changes nothing.
            if (slot == buyTypeSlot) { setMaterialFromHand(p, "trades." + key + ".buy.type"); openTradeEditor(p, key); return; }
            if (slot == buyDisplayNameSlot) { pendingEdit.put(p.getUniqueId(), "buy.display_name:" + key); p.closeInventory(); p.sendMessage(ChatColor.YELLOW + "Enter new buy.display_name:"); return; }
            if (slot == buyLoreSlot) { pendingEdit.put(p.getUniqueId(), "buy.lore:" + key); p.closeInventory(); p.sendMessage(ChatColor.YELLOW + "Enter new buy.lore:"); return; }
            if (slot == buyCountSlot) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                ConfigurationSection buySec = sec.getConfigurationSection("buy");
                // With a count section, left raises min and right lowers max, neither bounded
                // here; without one the value is asked for in chat.
                if (buySec.isConfigurationSection("count")) {
                    if (e.isLeftClick()) {
                        int min = buySec.getConfigurationSection("count").getInt("min", 1);
                        buySec.getConfigurationSection("count").set("min", min + 1);
                    } else {
                        int max = buySec.getConfigurationSection("count").getInt("max", 1);
                        buySec.getConfigurationSection("count").set("max", max - 1);
                    }
                } else { pendingEdit.put(p.getUniqueId(), "buy.count:" + key); p.closeInventory(); p.sendMessage(ChatColor.YELLOW + "Enter new buy.count:"); }
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance()); openTradeEditor(p, key); return;
            }
            if (slot == buyCountMinSlot) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                ConfigurationSection buySec = sec.getConfigurationSection("buy");
                // A plain count is first turned into a section with min and max equal to it:
                // 'count: 3' becomes min 3, max 3, and a left click then makes min 4.
                if (!buySec.isConfigurationSection("count")) {
                    int cur = buySec.getInt("count", 1); buySec.set("count.min", cur); buySec.set("count.max", cur);
                }
                int cur = buySec.getConfigurationSection("count").getInt("min", 1);
                cur += (e.isLeftClick() ? 1 : -1);
                // Min and max are each floored at 1 but not checked against each other.
                if (cur < 1) cur = 1; buySec.getConfigurationSection("count").set("min", cur);
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance()); openTradeEditor(p, key); return;
            }
            if (slot == buyCountMaxSlot) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                ConfigurationSection buySec = sec.getConfigurationSection("buy");
                if (!buySec.isConfigurationSection("count")) {
                    int cur = buySec.getInt("count", 1); buySec.set("count.min", cur); buySec.set("count.max", cur);
                }
                int cur = buySec.getConfigurationSection("count").getInt("max", 1);
                cur += (e.isLeftClick() ? 1 : -1);
                if (cur < 1) cur = 1; buySec.getConfigurationSection("count").set("max", cur);
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance()); openTradeEditor(p, key); return;
            }
            if (slot == buyPriceMultSlot) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                ConfigurationSection buySec = sec.getConfigurationSection("buy");
                // The multiplier moves by 0.1 and is floored at 0; special price below moves by 1,
                // also floored at 0.
                double cur = buySec.getDouble("price_multiplier", 0.0);
                cur += (e.isLeftClick() ? 0.1 : -0.1);
                if (cur < 0) cur = 0;
                buySec.set("price_multiplier", cur);
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance()); openTradeEditor(p, key); return;
            }
            if (slot == buySpecialPriceSlot) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                ConfigurationSection buySec = sec.getConfigurationSection("buy");
                int cur = buySec.getInt("special_price", 0);
                cur += (e.isLeftClick() ? 1 : -1);
                if (cur < 0) cur = 0;
                buySec.set("special_price", cur);
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance()); openTradeEditor(p, key); return;
            }
            // buyB
            if (slot == buyBEnableSlot) {
                String path = "trades." + key + ".buyB.enable";
                // A missing buyB.enable counts as false, so the first click stores true.
                boolean cur = Tradeplus.getInstance().getConfig().getBoolean(path, false);
                Tradeplus.getInstance().getConfig().set(path, !cur);
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance());
                openTradeEditor(p, key); return; }
            if (slot == buyBTypeSlot) { setMaterialFromHand(p, "trades." + key + ".buyB.type"); openTradeEditor(p, key); return; }
            if (slot == buyBDisplayNameSlot) { pendingEdit.put(p.getUniqueId(), "buyB.display_name:" + key); p.closeInventory(); p.sendMessage(ChatColor.YELLOW + "Enter new buyB.display_name:"); return; }
            if (slot == buyBLoreSlot) { pendingEdit.put(p.getUniqueId(), "buyB.lore:" + key); p.closeInventory(); p.sendMessage(ChatColor.YELLOW + "Enter new buyB.lore:"); return; }
            if (slot == buyBCountSlot) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                ConfigurationSection buyBSec = sec.getConfigurationSection("buyB");
                if (buyBSec.isConfigurationSection("count")) {
                    if (e.isLeftClick()) {
                        int min = buyBSec.getConfigurationSection("count").getInt("min", 1);
                        buyBSec.getConfigurationSection("count").set("min", min + 1);
                    } else {
                        int max = buyBSec.getConfigurationSection("count").getInt("max", 1);
                        buyBSec.getConfigurationSection("count").set("max", max - 1);
                    }
                } else { pendingEdit.put(p.getUniqueId(), "buyB.count:" + key); p.closeInventory(); p.sendMessage(ChatColor.YELLOW + "Enter new buyB.count:"); }
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance()); openTradeEditor(p, key); return;
            }
            if (slot == buyBCountMinSlot) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                ConfigurationSection buyBSec = sec.getConfigurationSection("buyB");
                if (!buyBSec.isConfigurationSection("count")) { int cur = buyBSec.getInt("count", 1); buyBSec.set("count.min", cur); buyBSec.set("count.max", cur); }
                int cur = buyBSec.getConfigurationSection("count").getInt("min", 1); cur += (e.isLeftClick() ? 1 : -1); if (cur < 1) cur = 1;
                buyBSec.getConfigurationSection("count").set("min", cur);
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance()); openTradeEditor(p, key); return;
            }
            if (slot == buyBCountMaxSlot) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                ConfigurationSection buyBSec = sec.getConfigurationSection("buyB");
                if (!buyBSec.isConfigurationSection("count")) { int cur = buyBSec.getInt("count", 1); buyBSec.set("count.min", cur); buyBSec.set("count.max", cur); }
                int cur = buyBSec.getConfigurationSection("count").getInt("max", 1); cur += (e.isLeftClick() ? 1 : -1); if (cur < 1) cur = 1;
                buyBSec.getConfigurationSection("count").set("max", cur);
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance()); openTradeEditor(p, key); return;
            }
            // sell
            if (slot == sellTypeSlot) { setMaterialFromHand(p, "trades." + key + ".sell.type"); openTradeEditor(p, key); return; }
            if (slot == sellEnchantedTypeSlot) { pendingEdit.put(p.getUniqueId(), "sell.enchanted.type:" + key); p.closeInventory(); p.sendMessage(ChatColor.YELLOW + "Enter new sell.enchanted.type:"); return; }
            if (slot == sellEnchantedLevelSlot) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                ConfigurationSection sellSec = sec.getConfigurationSection("sell");
                // A missing enchanted section is created with type NONE and level 1 before the
                // level is changed.
                if (!sellSec.isConfigurationSection("enchanted")) { sellSec.set("enchanted.type", "NONE"); sellSec.set("enchanted.level", 1); }
                int cur = sellSec.getConfigurationSection("enchanted").getInt("level", 1);
                cur += (e.isLeftClick() ? 1 : -1);
                if (cur < 1) cur = 1; sellSec.getConfigurationSection("enchanted").set("level", cur);
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance()); openTradeEditor(p, key); return;
            }
            if (slot == sellDisplayNameSlot) { pendingEdit.put(p.getUniqueId(), "sell.display_name:" + key); p.closeInventory(); p.sendMessage(ChatColor.YELLOW + "Enter new sell.display_name:"); return; }
            if (slot == sellLoreSlot) { pendingEdit.put(p.getUniqueId(), "sell.lore:" + key); p.closeInventory(); p.sendMessage(ChatColor.YELLOW + "Enter new sell.lore:"); return; }
            if (slot == sellCountSlot) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                ConfigurationSection sellSec = sec.getConfigurationSection("sell");
                // Sell count and max uses move by 1 and are floored at 1; their defaults are 1 and
                // 5.
                int cur = sellSec.getInt("count", 1);
                cur += (e.isLeftClick() ? 1 : -1);
                if (cur < 1) cur = 1; sellSec.set("count", cur);
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance()); openTradeEditor(p, key); return;
            }
            if (slot == sellMaxUsesSlot) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                ConfigurationSection sellSec = sec.getConfigurationSection("sell");
                int cur = sellSec.getInt("max_uses", 5);
                cur += (e.isLeftClick() ? 1 : -1);
                if (cur < 1) cur = 1; sellSec.set("max_uses", cur);
                Tradeplus.getInstance().saveConfig(); ConfigManager.init(Tradeplus.getInstance()); openTradeEditor(p, key); return;
            }
        }
    }

    /**
     * Consumes the next chat line of a player with a pending create or edit. The event is
     * cancelled so the line is not shown in chat. Config changes are made in this handler, and
     * every inventory is opened through the scheduler's runTask, which runs it on the server's
     * main thread.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        if (pendingCreate.containsKey(p.getUniqueId())) {
            e.setCancelled(true);
            // The tag is split at the first colon only: 'await_trader_trade:<uuid>' gives the tag
            // and the UUID, the other tags give a single part.
            String[] parts = pendingCreate.get(p.getUniqueId()).split(":", 2);
            String type = parts[0];
            String msg = e.getMessage();
            if (type.equals("await_trader_trade")) {
                String traderUuid = parts[1];
                // Keys are letters, digits and underscores only. An invalid line, or a missing
                // trader, keeps the pending entry, so the next line is tried again.
                if (msg.matches("[a-zA-Z0-9_]+")) {
                    ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
                    ConfigurationSection traderData = (tradersSection != null) ? tradersSection.getConfigurationSection(traderUuid) : null;
                    if (traderData == null) {
                        p.sendMessage(ChatColor.RED + "Trader not found!");
                        return;
                    }
                    // The trader's trades section is created on first use.
                    ConfigurationSection traderTrades = traderData.getConfigurationSection("trades");
                    if (traderTrades == null) {
                        traderTrades = traderData.createSection("trades");
                    }
                    ConfigurationSection sec = traderTrades.createSection(msg);
                    // Заполняем стандартные значения
                    ConfigurationSection buy = sec.createSection("buy");
                    buy.set("enable", true);
                    buy.set("type", "EMERALD");
                    buy.set("display_name", "");
                    buy.set("lore", new ArrayList<String>());
                    buy.set("count.min", 1);
                    buy.set("count.max", 1);
                    buy.set("price_multiplier", 0.0);
                    buy.set("special_price", 0);
                    ConfigurationSection buyB = sec.createSection("buyB");
                    buyB.set("enable", false);
                    buyB.set("type", "NONE");
                    buyB.set("display_name", "");
                    buyB.set("lore", new ArrayList<String>());
                    buyB.set("count.min", 1);
                    buyB.set("count.max", 1);
                    ConfigurationSection sell = sec.createSection("sell");
                    sell.set("type", "STONE");
                    sell.set("display_name", "");
                    sell.set("lore", new ArrayList<String>());
                    sell.set("count", 1);
                    sell.set("max_uses", 5);
                    // New trader trades are written to the traders file, not the main config.
                    ConfigManager.saveTradersConfig();
                    pendingCreate.remove(p.getUniqueId());
                    Bukkit.getScheduler().runTask(Tradeplus.getInstance(), () -> openImprovedTraderTradeEditor(p, traderUuid, msg));
                    e.getPlayer().sendMessage(ChatColor.GREEN + "Done!");
                } else {
                    e.getPlayer().sendMessage(ChatColor.RED + "Invalid key.");
                }
                return;
            } else if (type.equals("await_template_trade_key")) {
                // The template comes from tempEditingTemplate, set when its Create button was
                // clicked.
                String templateName = tempEditingTemplate.get(p.getUniqueId());
                if (templateName == null) {
                    p.sendMessage(ChatColor.RED + "Template not found!");
                    return;
                }
                if (msg.matches("[a-zA-Z0-9_]+")) {
                    ConfigManager.TraderTemplate template = ConfigManager.traderTemplates.get(templateName);
                    if (template == null) {
                        p.sendMessage(ChatColor.RED + "Template not found!");
                        return;
                    }
                    if (template.trades == null) {
                        // A template without a trades section gets one created in the main config,
                        // and the template object is pointed at it so later saves find it.
                        template.trades = Tradeplus.getInstance().getConfig().createSection("trader_templates." + templateName + ".trades");
                    }
                    ConfigurationSection sec = template.trades.createSection(msg);
                    // Заполняем стандартные значения
                    ConfigurationSection buy = sec.createSection("buy");
                    buy.set("enable", true);
                    buy.set("type", "EMERALD");
                    buy.set("display_name", "");
                    buy.set("enchanted", new ArrayList<String>());
                    buy.set("lore", new ArrayList<String>());
                    buy.set("count.min", 1);
                    buy.set("count.max", 1);
                    buy.set("price_multiplier", 0.0);
                    buy.set("special_price", 0);
                    ConfigurationSection buyB = sec.createSection("buyB");
                    buyB.set("enable", false);
                    buyB.set("type", "NONE");
                    buyB.set("display_name", "");
                    buyB.set("lore", new ArrayList<String>());
                    buyB.set("count", new ArrayList<String>());
                    buyB.set("price_multiplier", 0);
                    buyB.set("special_price", 0);
                    ConfigurationSection sell = sec.createSection("sell");
                    sell.set("type", "STONE");
                    sell.set("display_name", "");
                    sell.set("lore", new ArrayList<String>());
                    sell.set("count", 1);
                    sell.set("max_uses", 5);
                    Tradeplus.getInstance().saveConfig();
                    ConfigManager.init(Tradeplus.getInstance());
                    pendingCreate.remove(p.getUniqueId());
                    Bukkit.getScheduler().runTask(Tradeplus.getInstance(), () -> openImprovedEditorForTemplate(p, templateName, msg));
                    e.getPlayer().sendMessage(ChatColor.GREEN + "Done!");
                } else {
                    e.getPlayer().sendMessage(ChatColor.RED + "Invalid key.");
                }
                return;
            } else if (type.equals("await_template_name")) {
                if (msg.matches("[a-zA-Z0-9_]+")) {
                    ConfigurationSection templateSec = Tradeplus.getInstance().getConfig().createSection("trader_templates." + msg);
                    templateSec.set("name", "&f" + msg); // Default display name
                    templateSec.set("nbt", new HashMap<String, Object>()); // Empty NBT
                    templateSec.createSection("trades"); // Create empty trades section
                    Tradeplus.getInstance().saveConfig();
                    ConfigManager.init(Tradeplus.getInstance());
                    pendingCreate.remove(p.getUniqueId());
                    // Both the menu and the confirmation run on the main thread once the config is
                    // saved.
                    Bukkit.getScheduler().runTask(Tradeplus.getInstance(), () -> {
                        p.openInventory(buildTemplatesMenu());
                        p.sendMessage(ChatColor.GREEN + "Template '" + msg + "' created!");
                    });
                } else {
                    e.getPlayer().sendMessage(ChatColor.RED + "Invalid template name.");
                }
                return;
            } else if (msg.matches("[a-zA-Z0-9_]+")) {
                ConfigurationSection sec = Tradeplus.getInstance().getConfig().createSection("trades." + msg);
                // Заполняем стандартные значения
                ConfigurationSection buy = sec.createSection("buy");
                buy.set("enable", true);
                buy.set("type", "EMERALD");
                buy.set("display_name", "");
                buy.set("lore", new ArrayList<String>());
                buy.set("count.min", 1);
                buy.set("count.max", 1);
                buy.set("price_multiplier", 0.0);
                buy.set("special_price", 0);
                ConfigurationSection buyB = sec.createSection("buyB");
                buyB.set("enable", false);
                buyB.set("type", "NONE");
                buyB.set("display_name", "");
                buyB.set("lore", new ArrayList<String>());
                buyB.set("count.min", 1);
                buyB.set("count.max", 1);
                ConfigurationSection sell = sec.createSection("sell");
                sell.set("type", "STONE");
                sell.set("display_name", "");
                sell.set("lore", new ArrayList<String>());
                sell.set("count", 1);
                sell.set("max_uses", 5);
                Tradeplus.getInstance().saveConfig();
                ConfigManager.init(Tradeplus.getInstance());
                pendingCreate.remove(p.getUniqueId());
                Bukkit.getScheduler().runTask(Tradeplus.getInstance(), () -> openImprovedEditor(p, msg));
                e.getPlayer().sendMessage(ChatColor.GREEN + "Done!");
            } else {
                e.getPlayer().sendMessage(ChatColor.RED + "Invalid key.");
            }
            return;
        }
        if (pendingEdit.containsKey(p.getUniqueId())) {
            e.setCancelled(true);
            // The value is split into the field path and the trade key at the first colon.
            String[] parts = pendingEdit.get(p.getUniqueId()).split(":", 2);
            String path = parts[0];
            String key = parts[1];
            String msg = e.getMessage();
            // Текстовые поля записываются как есть
            if (path.equals("buy.display_name") || path.equals("buy.lore") ||
                    path.equals("buyB.display_name") || path.equals("buyB.lore") ||
                    path.equals("sell.display_name") || path.equals("sell.lore") ||
                    path.equals("sell.enchanted.type")) {
                // Text fields are stored as typed; a lore entry is stored as a single string.
                Tradeplus.getInstance().getConfig().set("trades." + key + "." + path, msg);
            } else if (path.equals("buy.count") || path.equals("buyB.count")) {
                // Для count проверяем число
                try {
                    // Counts must parse as an integer; on failure the pending entry stays and the
                    // next line is tried. The part before the first dot, buy or buyB, picks the
                    // section, and the number replaces any count section with a plain value.
                    int val = Integer.parseInt(msg);
                    ConfigurationSection sec = Tradeplus.getInstance().getConfig().getConfigurationSection("trades." + key);
                    ConfigurationSection buyOrBuyB = sec.getConfigurationSection(path.split("\\.")[0]);
                    buyOrBuyB.set("count", val);
                } catch (NumberFormatException ex) {
                    e.getPlayer().sendMessage(ChatColor.RED + "Invalid number!");
                    return;
                }
            }
            Tradeplus.getInstance().saveConfig();
            ConfigManager.init(Tradeplus.getInstance());
            // The entry is removed only after a successful write.
            pendingEdit.remove(p.getUniqueId());
            // The editor is reopened on the main thread from the freshly saved config.
            Bukkit.getScheduler().runTask(Tradeplus.getInstance(), () -> openTradeEditor(p, key));
            e.getPlayer().sendMessage(ChatColor.GREEN + "Done: " + path + " = " + msg);
        }
    }

    /**
     * Writes the editor's values into the context chosen by template name, then trader UUID, else
     * the global trades section. Items are read from the open editor's slots 10, 12 and 14, so
     * this must run while that editor is the player's open inventory.
     */
    private static void saveImprovedTrade(Player p) {
        UUID uuid = p.getUniqueId();
        String key = tempTradeKey.get(uuid);
        String traderUuid = tempEditingTraderUuid.get(uuid);
        String templateName = tempEditingTemplate.get(uuid);
        // Считываем предметы из слотов 10, 12, 14
        Inventory topInv = p.getOpenInventory().getTopInventory();
        ItemStack buyItem = topInv.getItem(10);
        ItemStack buyBItem = topInv.getItem(12);
        ItemStack sellItem = topInv.getItem(14);
        tempBuyItem.put(uuid, buyItem);
        tempBuyBItem.put(uuid, buyBItem);
        tempSellItem.put(uuid, sellItem);
        // Сохраняем в конфиг
        ConfigurationSection sec;
        // Template context: a missing template stops the save with a message; a missing trades
        // section is created first.
        if (templateName != null && !templateName.isEmpty()) {
            // Template context - save to template trades
            ConfigManager.TraderTemplate template = ConfigManager.traderTemplates.get(templateName);
            if (template == null) {
                p.sendMessage(ChatColor.RED + "Template not found!");
                return;
            }
            if (template.trades == null) {
                template.trades = Tradeplus.getInstance().getConfig().createSection("trader_templates." + templateName + ".trades");
            }
            sec = template.trades.createSection(key);
        } else if (traderUuid != null && !traderUuid.isEmpty()) {
            // Trader-specific context - save to traders config
            ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
            ConfigurationSection traderData = (tradersSection != null) ? tradersSection.getConfigurationSection(traderUuid) : null;
            // Trader context: the entry must exist under 'traders'; its trades section is created
            // on first use.
            if (traderData == null) {
                p.sendMessage(ChatColor.RED + "Trader not found!");
                return;
            }
            ConfigurationSection traderTradesSection = traderData.getConfigurationSection("trades");
            if (traderTradesSection == null) {
                traderTradesSection = traderData.createSection("trades");
            }
            sec = traderTradesSection.createSection(key);
        } else {
            // Global context - save to main config
            sec = Tradeplus.getInstance().getConfig().createSection("trades." + key);
        }
        // buy
        ConfigurationSection buy = sec.createSection("buy");
        // Each part stores its item as a serialized stack under 'item', which loadItemFromConfig
        // prefers over 'type'. An empty or air slot sets 'item' to null, which removes the key.
        buy.set("enable", tempBuyEnabled.get(uuid));
        if (buyItem != null && buyItem.getType() != Material.AIR) {
            buy.set("item", buyItem);
        } else {
            buy.set("item", null);
        }
        buy.set("count.min", tempBuyCountMin.get(uuid));
        buy.set("count.max", tempBuyCountMax.get(uuid));
        buy.set("price_multiplier", tempBuyPriceMultiplier.get(uuid));
        buy.set("special_price", tempBuySpecialPrice.get(uuid));
        // buyB
        ConfigurationSection buyB = sec.createSection("buyB");
        buyB.set("enable", tempBuyBEnabled.get(uuid));
        if (buyBItem != null && buyBItem.getType() != Material.AIR) {
            buyB.set("item", buyBItem);
        } else {
            buyB.set("item", null);
        }
        // buyB keeps its loaded counts and flag; the price fields are written only for buy.
        buyB.set("count.min", tempBuyBCountMin.get(uuid));
        buyB.set("count.max", tempBuyBCountMax.get(uuid));
        // sell
        ConfigurationSection sell = sec.createSection("sell");
        if (sellItem != null && sellItem.getType() != Material.AIR) {
            sell.set("item", sellItem);
        } else {
            sell.set("item", null);
        }
        sell.set("count", tempSellCount.get(uuid));
        sell.set("max_uses", tempSellMaxUses.get(uuid));
        p.sendMessage(ChatColor.GREEN + "Trade saved successfully!");
        saveAndReturn(p, templateName, traderUuid);
    }

    /**
     * Writes the file of the context being edited, once its values are in, and goes back to that
     * context's trade list. A trader's offers are rebuilt from its entry.
     */
    private static void saveAndReturn(Player p, String templateName, String traderUuid) {
        // The template and global paths both live in the main config, so both save it and re-run
        // init; a trader's trades live in the traders file.
        if (templateName != null && !templateName.isEmpty()) {
            Tradeplus.getInstance().saveConfig();
            ConfigManager.init(Tradeplus.getInstance());
            openTemplateTradesMenu(p, templateName);
        } else if (traderUuid != null && !traderUuid.isEmpty()) {
            // Сохраняем в traders config
            ConfigManager.saveTradersConfig();
            TraderManager.refreshTraderRecipes(traderUuid);
            openTraderTradesMenu(p, traderUuid);
        } else {
            Tradeplus.getInstance().saveConfig();
            ConfigManager.init(Tradeplus.getInstance());
            p.openInventory(buildTradesMenu());
        }
    }

    /**
     * Same layout as the global trades list, titled with the trader UUID so the click handler can
     * read it back.
     */
    private static Inventory buildTraderTradesMenu(String traderUuid) {
        Inventory inv = Bukkit.createInventory(null, MenuConfigManager.tradesSize, "TradePlus: Trader Trades " + traderUuid);
        fillFrame(inv);
        inv.setItem(MenuConfigManager.tradesBackSlot,
                makeItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.GRAY + "Return to trader editor")));
        // Create trade button (same slot as in the global trades menu)
        inv.setItem(7,
                makeItem(Material.LIME_DYE, ChatColor.GREEN + "Create Trade", List.of(ChatColor.GRAY + "LMB: create new trade")));

        ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        ConfigurationSection traderData = (tradersSection != null) ? tradersSection.getConfigurationSection(traderUuid) : null;
        ConfigurationSection traderTrades = (traderData != null) ? traderData.getConfigurationSection("trades") : null;
        if (traderTrades == null) return inv;

        Set<String> keys = traderTrades.getKeys(false);
        int slot = 10;
        for (String key : keys) {
            while (slot < inv.getSize() && (slot < 9 || slot % 9 == 0 || slot % 9 == 8 || slot >= inv.getSize() - 9)) slot++;
            if (slot >= inv.getSize()) break;
            ConfigurationSection sec = traderTrades.getConfigurationSection(key);
            if (sec == null) continue;
            ConfigurationSection buySec = sec.getConfigurationSection("buy");
            ConfigurationSection buyBSec = sec.getConfigurationSection("buyB");
            ConfigurationSection sellSec = sec.getConfigurationSection("sell");
            boolean buyEnable = buySec != null && buySec.getBoolean("enable", true);
            boolean buyBEnable = buyBSec != null && buyBSec.getBoolean("enable", false);
            String sellType = sellSec != null ? sellSec.getString("type", "NONE") : "NONE";

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Click to edit this trade");
            lore.add(ChatColor.GRAY + "buy: " + (buyEnable ? ChatColor.GREEN + "on" : ChatColor.RED + "off"));
            lore.add(ChatColor.GRAY + "buyB: " + (buyBEnable ? ChatColor.GREEN + "on" : ChatColor.RED + "off"));
            lore.add(ChatColor.GRAY + "sell: " + ChatColor.YELLOW + sellType);
            ItemStack it = makeItem(Material.PAPER, ChatColor.GOLD + key, lore);
            inv.setItem(slot++, it);
        }
        return inv;
    }

    private static void openTraderTradesMenu(Player p, String traderUuid) {
        // The trader context is recorded here as well as by the editor opener, so the trader stays
        // selected while moving between its list and the editor.
        tempEditingTraderUuid.put(p.getUniqueId(), traderUuid);
        p.openInventory(buildTraderTradesMenu(traderUuid));
    }

    /**
     * Trader context: the template marker is cleared so Save goes to the trader's entry. A key
     * that does not exist yet is created in memory with default buy, buyB and sell sections; this
     * method itself writes nothing to the traders file.
     */
    private static void openImprovedTraderTradeEditor(Player p, String traderUuid, String key) {
        tempEditingTraderUuid.put(p.getUniqueId(), traderUuid);
        tempEditingTemplate.remove(p.getUniqueId());
        // Set current trade key like in openImprovedEditor
        tempTradeKey.put(p.getUniqueId(), key);
        ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        ConfigurationSection traderData = (tradersSection != null) ? tradersSection.getConfigurationSection(traderUuid) : null;
        if (traderData == null) {
            p.sendMessage(ChatColor.RED + "Trader not found!");
            return;
        }
        ConfigurationSection traderTrades = traderData.getConfigurationSection("trades");
        if (traderTrades == null) {
            traderTrades = traderData.createSection("trades");
        }
        ConfigurationSection root = traderTrades.getConfigurationSection(key);
        if (root == null) {
            root = traderTrades.createSection(key);
            // Fill with defaults
            ConfigurationSection buy = root.createSection("buy");
            buy.set("enable", true);
            buy.set("type", "NONE");
            buy.set("display_name", "");
            buy.set("lore", new ArrayList<String>());
            buy.set("count.min", 1);
            buy.set("count.max", 1);
            buy.set("price_multiplier", 0.0);
            buy.set("special_price", 0);
            ConfigurationSection buyB = root.createSection("buyB");
            buyB.set("enable", false);
            buyB.set("type", "NONE");
            buyB.set("display_name", "");
            buyB.set("lore", new ArrayList<String>());
            buyB.set("count.min", 1);
            buyB.set("count.max", 1);
            ConfigurationSection sell = root.createSection("sell");
            sell.set("type", "NONE");
            sell.set("display_name", "");
            sell.set("lore", new ArrayList<String>());
            sell.set("count", 1);
            sell.set("max_uses", 5);
        }
        UUID uuid = p.getUniqueId();
        ItemStack buyItem = loadItemFromConfig(root.getConfigurationSection("buy"));
        tempBuyItem.put(uuid, buyItem);
        ItemStack buyBItem = loadItemFromConfig(root.getConfigurationSection("buyB"));
        tempBuyBItem.put(uuid, buyBItem);
        ItemStack sellItem = loadItemFromConfig(root.getConfigurationSection("sell"));
        tempSellItem.put(uuid, sellItem);
        ConfigurationSection buy = root.getConfigurationSection("buy");
        ConfigurationSection buyB = root.getConfigurationSection("buyB");
        ConfigurationSection sell = root.getConfigurationSection("sell");
        tempBuyEnabled.put(uuid, buy.getBoolean("enable", true));
        tempBuyBEnabled.put(uuid, buyB.getBoolean("enable", false));
        // Counts load as in the global editor: a section gives min and max, a plain number gives
        // both.
        tempBuyCountMin.put(uuid, buy.isConfigurationSection("count") ? buy.getConfigurationSection("count").getInt("min", 1) : buy.getInt("count", 1));
        tempBuyCountMax.put(uuid, buy.isConfigurationSection("count") ? buy.getConfigurationSection("count").getInt("max", 1) : buy.getInt("count", 1));
        tempBuyBCountMin.put(uuid, buyB.isConfigurationSection("count") ? buyB.getConfigurationSection("count").getInt("min", 1) : buyB.getInt("count", 1));
        tempBuyBCountMax.put(uuid, buyB.isConfigurationSection("count") ? buyB.getConfigurationSection("count").getInt("max", 1) : buyB.getInt("count", 1));
        tempSellCount.put(uuid, sell.getInt("count", 1));
        tempSellMaxUses.put(uuid, sell.getInt("max_uses", 5));
        tempBuyPriceMultiplier.put(uuid, buy.getDouble("price_multiplier", 0.0));
        tempBuySpecialPrice.put(uuid, buy.getInt("special_price", 0));
        p.openInventory(buildImprovedEditor(p));
    }

    private static Inventory buildTraderEditor(String traderUuid) {
        // Trader screen: useGlobalTrades toggle at 19, trades list at 22, back at 45. A missing
        // trader shows only a barrier at 22.
        Inventory inv = Bukkit.createInventory(null, 54, "TradePlus: Trader Editor " + traderUuid);
        fillFrame(inv); // Стеклянная рамка
        // Back button
        inv.setItem(45, makeItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.GRAY + "Return to traders list")));
        // Get trader data
        ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        ConfigurationSection traderData = (tradersSection != null) ? tradersSection.getConfigurationSection(traderUuid) : null;
        if (traderData == null) {
            inv.setItem(22, makeItem(Material.BARRIER, ChatColor.RED + "Trader not found!", List.of()));
            return inv;
        }
        boolean useGlobal = traderData.getBoolean("useGlobalTrades", true);
        // Toggle button for useGlobalTrades
        inv.setItem(19, makeItem(Material.LEVER, ChatColor.YELLOW + "Use Global Trades: " + (useGlobal ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"), List.of(ChatColor.GRAY + "Click to toggle")));
        // Trader-specific trades menu
        inv.setItem(22, makeItem(Material.BOOK, ChatColor.GOLD + "Edit Trader Trades", List.of(ChatColor.GRAY + "Click to open trader-specific trade editor")));
        return inv;
    }

    private static void openTraderEditor(Player p, String traderUuid) {
        p.openInventory(buildTraderEditor(traderUuid));
    }

    /**
     * Runs for every inventory close, including the implicit close when another inventory is
     * opened. It cancels the player's refresh task and, for the 54-slot editor, keeps the three
     * item slots.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        Player p = (Player) e.getPlayer();
        UUID uuid = p.getUniqueId();
        if (refreshers.containsKey(uuid)) {
            refreshers.get(uuid).cancel();
            refreshers.remove(uuid);
        }
        // При закрытии улучшенного редактора запоминаем предметы в памяти
        String title = e.getView().getTitle();
        // Closing this editor, or opening another inventory over it, fires this event. The three
        // item slots are copied into the temp maps, where the next buildImprovedEditor call reads
        // them.
        if (ChatColor.stripColor(title).startsWith("TradePlus: Trade Editor ")) {
            Inventory topInv = e.getInventory();
            // Считываем текущие предметы из слотов
            tempBuyItem.put(uuid, topInv.getItem(10));
            tempBuyBItem.put(uuid, topInv.getItem(12));
            tempSellItem.put(uuid, topInv.getItem(14));
        }
    }

    /**
     * Cycles seconds, minutes, hours and back to seconds. A null unit counts as minutes and so
     * moves to hours; any other text moves to seconds.
     */
    private static String cycleUnit(String unit) {
        String u = unit == null ? "minutes" : unit.toLowerCase();
        return switch (u) {
            case "seconds" -> "minutes";
            case "minutes" -> "hours";
            default -> "seconds";
        };
    }

    /**
     * One step is 20 ticks for seconds, 72,000 for hours and 1200 for anything else. The result is
     * floored at 0: 600 ticks minus a minute step would be -600 and returns 0.
     */
    private static long addByUnit(long ticks, String unit, boolean increase) {
        long step;
        String u = unit == null ? "minutes" : unit.toLowerCase();
        switch (u) {
            case "seconds" -> step = 20L;
            case "hours" -> step = 20L * 60L * 60L;
            default -> step = 20L * 60L;
        }
        long result = ticks + (increase ? step : -step);
        if (result < 0L) result = 0L;
        return result;
    }
}
