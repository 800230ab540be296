/*
 * Spawns wandering traders with leashed llamas, on a repeating timer or on request. It builds
 * their offers from configured trade sections and records each trader under the traders section of
 * the traders config, so it can be restored, refreshed and despawned later. startScheduledTask
 * registers the listener and runs loadTraders; each cycle then picks an anchor player per
 * configured world and calls spawnTrader, which picks a spawn point, builds offers via
 * setupTraderRecipes and getTradeItem, writes the entry and schedules despawn tasks. That section
 * is the shared state: trader despawn tasks, trader deaths and expired loads all end in
 * removeTrader. The nested listener protects marked llamas, strips their carpet drops, and
 * restores or removes entities as they are added to a world.
 */
package valdarel.tradeplus;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Player;
import org.bukkit.entity.TraderLlama;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class TraderManager {

    /**
     * One generator shared by every static method and the listener, used for chance rolls, spawn
     * offsets, counts, llama positions, carpet colours and template picks.
     */
    private static Random random = new Random();
    /**
     * Set to true by the first registerTraderLlamaListener call; nothing in this class sets it
     * back to false, so later calls register no further listener.
     */
    private static boolean listenerRegistered = false;

    // Timer state — epoch millis of the next spawn cycle.
    private static long nextSpawnMillis = 0;

    /**
     * Verbose messages appear only while ConfigManager.logs is on; logForce below writes its
     * message whatever that setting is.
     */
    private static void log(JavaPlugin plugin, String message) {
        if (ConfigManager.logs) plugin.getLogger().info(message);
    }

    private static void logForce(JavaPlugin plugin, String message) {
        plugin.getLogger().info(message);
    }

    /**
     * Called at the top of startScheduledTask so the listener exists before loadTraders spawns or
     * restores any entity.
     */
    public static void registerTraderLlamaListener(JavaPlugin plugin) {
        if (!listenerRegistered) {
            plugin.getServer().getPluginManager().registerEvents(new TraderLlamaListener(plugin), plugin);
            listenerRegistered = true;
            log(plugin, "TraderLlamaListener registered.");
        }
    }

    /**
     * Returns the epoch-millis timestamp of the next spawn cycle.
     */
    public static long getNextSpawnMillis() {
        return nextSpawnMillis;
    }

    /**
     * Resets the timer to a full cycle from now.
     */
    public static void resetSpawnTimer() {
        // A tick is 50 ms, so the tick setting becomes wall-clock millis; for example 24000 ticks
        // gives 1,200,000 ms, twenty minutes from now. The running cycle also rewrites this value
        // itself after each run.
        nextSpawnMillis = System.currentTimeMillis() + (ConfigManager.appearanceTimeTicks * 50L);
    }

    /**
     * Restores every recorded trader whose chunk is loaded: living entities are kept, missing ones
     * are respawned at the stored position, and despawn tasks are rescheduled for the time left.
     * Expired entries are dropped with their loaded trader and llamas, and traders.yml is saved
     * at the end.
     */
    public static void loadTraders(JavaPlugin plugin) {
        // Only the direct children of the traders section are read, and each key is taken as a
        // trader UUID string.
        ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        // A config with no traders key yields null, and nothing is loaded or saved.
        if (tradersSection == null) {
            log(plugin, "No traders found in traders.yml to load.");
            return;
        }

        // Entries of respawned traders are deleted only after the loop, so every entry is read in
        // full first. The old key of a respawned trader still supplies its llama list below.
        List<String> toRemove = new ArrayList<>();

        // Each iteration handles one recorded trader: expiry check, chunk check, find or respawn
        // the trader, reschedule despawns, then rebuild its llama list.
        for (String traderUUID : tradersSection.getKeys(false)) {
            ConfigurationSection traderData = tradersSection.getConfigurationSection(traderUUID);
            if (traderData == null)
                continue;

            String worldName = traderData.getString("world");
            // An entry whose world is not loaded is left untouched, so it is still present for a
            // later load.
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                log(plugin, "World " + worldName + " not found for trader " + traderUUID);
                continue;
            }

            double x = traderData.getDouble("x");
            double y = traderData.getDouble("y");
            double z = traderData.getDouble("z");
            Location loc = new Location(world, x, y, z);

            // despawn_time is epoch millis written by spawnTrader; a missing value reads as 0 and
            // so counts as already expired.
            long despawnTime = traderData.getLong("despawn_time");
            long currentTime = System.currentTimeMillis();

            // Expired entries go through removeTrader, which removes the trader and its listed
            // llamas if they are found loaded, deletes the entry and saves at once.
            if (despawnTime <= currentTime) {
                log(plugin, "Trader " + traderUUID + " despawn time has passed. Removing.");
                removeTrader(UUID.fromString(traderUUID), true);
                continue;
            }

            // Check if chunk is loaded before trying to fetch/spawn
            if (!world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                log(plugin, "Chunk at " + loc + " is not loaded. Skipping spawn checks for now.");
                continue; // Skipping ensures we don't put initialization (spawns/recipes) on hold before the
                          // chunk is ready.
            }

            WanderingTrader trader = null;
            UUID uuid = UUID.fromString(traderUUID);
            // The lookup is by the recorded UUID in this world; a null or non-trader result leads
            // to a respawn below.
            Entity entity = world.getEntity(uuid);
            if (entity instanceof WanderingTrader) {
                trader = (WanderingTrader) entity;
            }

            // Tracks the key under which this trader's llama list is finally written; it changes
            // only when a replacement trader is spawned.
            String currentTraderUUID = traderUUID;

            // A live trader keeps its entry, its key and its offers as they are.
            if (trader != null && !trader.isDead()) {
                log(plugin, "Trader " + traderUUID + " found in world at " + trader.getLocation());
            } else {
                log(plugin, "Trader " + traderUUID + " not found in loaded chunk. Spawning new trader at " + loc);
                // The replacement gets a new UUID, so the entry has to be copied to a new key
                // below.
                trader = world.spawn(loc, WanderingTrader.class);
                trader.setMetadata("tradeplusTrader", new FixedMetadataValue(plugin, true));
                trader.setRemoveWhenFarAway(false);
                trader.setPersistent(true);
                // This runs before the entry under the new UUID is created below. Recipes here come
                // only from ConfigManager.tradesSection, and only when
                // ConfigManager.useGlobalTrades is true; no template or per-trader trades are
                // applied.
                setupTraderRecipes(trader);

                // Update UUID in our map since we created a new one
                toRemove.add(traderUUID); // Remove the old UUID entry
                // The new entry receives only world, coordinates and despawn_time; keys such as
                // useGlobalTrades, template or trades in the old entry are not copied to it.
                currentTraderUUID = trader.getUniqueId().toString();
                // createSection adds the new key to the section being looped over; the old key
                // stays readable until the toRemove pass after the loop.
                ConfigurationSection newTraderData = tradersSection.createSection(currentTraderUUID);
                newTraderData.set("world", worldName);
                newTraderData.set("x", x);
                newTraderData.set("y", y);
                newTraderData.set("z", z);
                newTraderData.set("despawn_time", despawnTime);
                // Llamas are re-processed below from the loaded list.
            }

            // Integer division by 50 turns the remaining millis into ticks, dropping any
            // remainder: 90,025 ms left gives 1800 ticks.
            long ticksRemaining = (despawnTime - currentTime) / 50L;
            // When this task fires, it goes through removeTrader, which deletes the trader, its
            // listed llamas and its entry.
            scheduleDespawn(plugin, trader, ticksRemaining, currentTraderUUID);

            // Read from the old section object, which still holds the list even when the trader
            // was re-keyed.
            List<String> oldLlamaUUIDs = traderData.getStringList("llamas");
            List<String> newLlamaUUIDs = new ArrayList<>();

            // Every recorded llama ends up either found, respawned, or dropped from the list when
            // its respawn fails.
            for (String llamaUUIDStr : oldLlamaUUIDs) {
                UUID llamaUUID = UUID.fromString(llamaUUIDStr);
                Entity llamaEntity = world.getEntity(llamaUUID);

                if (llamaEntity != null && !llamaEntity.isDead()) {
                    log(plugin, "Llama " + llamaUUID + " found in world at " + llamaEntity.getLocation());
                } else {
                    log(plugin, "Llama " + llamaUUID + " not found. Spawning new llama near trader.");
                    // nextInt(7) - 3 gives an offset from -3 to 3 blocks on x and z; y stays at
                    // the trader's height with no ground search.
                    Location llamaLoc = trader.getLocation().clone().add(random.nextInt(7) - 3, 0, random.nextInt(7) - 3);
                    try {
                        // With custom llamas off, a vanilla TraderLlama is spawned without the
                        // traderLlama metadata; with them on, a plain Llama gets the metadata and
                        // a random carpet.
                        if (!ConfigManager.customLlamas) {
                            // Normal vanilla trader llama
                            llamaEntity = world.spawn(llamaLoc, TraderLlama.class);
                        } else {
                            // Custom llama with our metadata and a carpet
                            Llama llama = world.spawn(llamaLoc, Llama.class);
                            llama.setMetadata("traderLlama", new FixedMetadataValue(plugin, true));
                            setupLlamaCarpet(plugin, llama);
                            llamaEntity = llama;
                        }
                    } catch (Exception e) {
                        // The continue leaves this llama out of newLlamaUUIDs, so the rewritten
                        // entry no longer lists it.
                        log(plugin, "Failed to respawn llama at " + llamaLoc + ": " + e.getMessage());
                        continue;
                    }
                    // TraderLlama is a Llama subtype, so both spawn branches are leashed to the
                    // trader and made persistent.
                    if (llamaEntity instanceof Llama) {
                        ((Llama) llamaEntity).setLeashHolder(trader);
                        ((Llama) llamaEntity).setRemoveWhenFarAway(false);
                        ((Llama) llamaEntity).setPersistent(true);
                    }
                }
                // Both found and respawned llamas are listed under their current UUIDs, which
                // replace the old list below.
                newLlamaUUIDs.add(llamaEntity.getUniqueId().toString());
                // Llama tasks remove only the llama entity itself; the entry is left to the
                // trader's own task.
                scheduleDespawn(plugin, llamaEntity, ticksRemaining, currentTraderUUID);
            }

            // Update the llama list under the current (possibly new) trader key
            tradersSection.getConfigurationSection(currentTraderUUID).set("llamas", newLlamaUUIDs);
        }

        // Old keys of re-keyed traders are deleted only now, after every entry has been read.
        for (String uuid : toRemove) {
            tradersSection.set(uuid, null);
        }
        // A single save covers all re-keyed entries, rewritten llama lists and deleted keys;
        // expired entries were already saved by removeTrader.
        ConfigManager.saveTradersConfig();
    }

    /**
     * Collects trade sections in a fixed order, turns each qualifying key into a MerchantRecipe,
     * and appends them all to the trader's current offers at the end. Each key must pass the
     * optional name filter, its chance roll and its $lama requirements, and must produce a non-AIR
     * buy and sell item.
     */
    private static void setupTraderRecipes(WanderingTrader trader, List<String> specificTradeTypes,
            ConfigurationSection templateTradesSection) {
        JavaPlugin plugin = Tradeplus.getInstance();
        // With vanilla trades disabled, existing offers are cleared first, so the trader ends up
        // with only the recipes built here.
        if (!ConfigManager.vanillaTrades)
            trader.setRecipes(new ArrayList<>());

        List<MerchantRecipe> customRecipes = new ArrayList<>();
        String traderUuidStr = trader.getUniqueId().toString();
        ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        // spawnTrader and loadTraders call this before the trader's entry exists, so there
        // traderData is null and useGlobal falls back to ConfigManager.useGlobalTrades.
        ConfigurationSection traderData = tradersSection != null ? tradersSection.getConfigurationSection(traderUuidStr)
                : null;

        // Determine which trades to use
        boolean useGlobal = traderData != null ? traderData.getBoolean("useGlobalTrades", ConfigManager.useGlobalTrades)
                : ConfigManager.useGlobalTrades;

        // Sections are processed in this order, so template trades come first in the offer list,
        // then per-trader trades, then global ones; a key present in several sections produces one
        // recipe per section.
        List<ConfigurationSection> tradeSectionsToUse = new ArrayList<>();

        // First add the template's trades (if template is used and has its own trades)
        if (templateTradesSection != null) {
            tradeSectionsToUse.add(templateTradesSection);
        }

        // Then add the trader's specific trades (if any)
        if (traderData != null && traderData.isConfigurationSection("trades")) {
            tradeSectionsToUse.add(traderData.getConfigurationSection("trades"));
        }

        // Finally, add global trades ONLY if explicitly enabled
        if (useGlobal && ConfigManager.tradesSection != null) {
            tradeSectionsToUse.add(ConfigManager.tradesSection);
        }

        // Process all collected trade sections
        for (ConfigurationSection tradesSection : tradeSectionsToUse) {
            // Each direct child key names one trade; keys whose value is not a section are skipped
            // below.
            Set<String> keys = tradesSection.getKeys(false);

            for (String key : keys) {
                // vanilla_trades is a reserved key inside trade sections and never becomes a
                // recipe.
                if (key.equalsIgnoreCase("vanilla_trades"))
                    continue;

                // If specific trades are requested, filter by them
                if (specificTradeTypes != null && !specificTradeTypes.isEmpty() && !specificTradeTypes.contains(key))
                    continue;

                // The name filter above compares exact, case-sensitive keys; an empty or null
                // filter list lets every key through.
                ConfigurationSection tradeSection = tradesSection.getConfigurationSection(key);
                if (tradeSection == null)
                    continue;

                // --- Validation Step ---
                int tradeChance = tradeSection.getInt("chance", 100);
                // nextInt(100) yields 0 to 99, so chance 30 passes on rolls 0 to 29, which is 30
                // percent. A chance of 100 or more always passes, and 0 or less never passes.
                if (random.nextInt(100) >= tradeChance)
                    continue;

                // Requirement entries that are null, "none", or do not start with $lama are
                // ignored.
                boolean requirementsMet = true;
                if (tradeSection.isList("requirements")) {
                    List<String> reqs = tradeSection.getStringList("requirements");
                    for (String req : reqs) {
                        if (req == null || req.equalsIgnoreCase("none"))
                            continue;

                        // $lama(min=0,max=100)
                        if (req.startsWith("$lama")) {
                            // The llama count checked here is a fresh random draw between the
                            // configured minimum and maximum, separate from the llamas actually
                            // spawned: min 1 and max 3 give nextInt(3) + 1, which is 1 to 3.
                            int llamaCount = random.nextInt(
                                    ConfigManager.numberOfLlamasMax - ConfigManager.numberOfLlamasMin
                                            + 1) + ConfigManager.numberOfLlamasMin;

                            if (req.contains("(")) {
                                // The text between the first '(' and the first ')' is split on
                                // commas: "$lama(min=1,max=2)" yields "min=1" and "max=2".
                                String inner = req.substring(req.indexOf('(') + 1, req.indexOf(')'));
                                int min = 0;
                                // A bound that is not given stays open, with min at 0 and max at
                                // Integer.MAX_VALUE.
                                int max = Integer.MAX_VALUE;
                                for (String part : inner.split(",")) {
                                    part = part.trim();
                                    if (part.startsWith("min="))
                                        min = Integer.parseInt(part.replace("min=", ""));
                                    else if (part.startsWith("max="))
                                        max = Integer.parseInt(part.replace("max=", ""));
                                }
                                // Both bounds are inclusive: with min=1 and max=2, a draw of 2
                                // passes and a draw of 3 fails the trade.
                                if (!(llamaCount >= min && llamaCount <= max)) {
                                    requirementsMet = false;
                                    break;
                                }
                            } else {
                                // Simple $lama:N form
                                String[] split = req.split(":");
                                // "$lama:2" splits into "$lama" and "2", and the drawn count must
                                // equal 2 exactly.
                                int required = Integer.parseInt(split[1]);
                                if (llamaCount != required) {
                                    requirementsMet = false;
                                    break;
                                }
                            }
                        }
                    }
                }

                // One failed requirement skips the whole trade; the remaining requirement entries
                // are not checked.
                if (!requirementsMet) {
                    log(plugin, "Requirements not met for trade: " + key);
                    continue;
                }

                // --- Item Generation Step ---
                ItemStack buyItem = getTradeItem(tradeSection.getConfigurationSection("buy"));
                ItemStack buyBItem = getTradeItem(tradeSection.getConfigurationSection("buyB"));
                ItemStack sellItem = getTradeItem(tradeSection.getConfigurationSection("sell"));

                // getTradeItem returns AIR for a disabled item, so disabling buy or sell through
                // its enable flag drops the whole trade.
                if (sellItem == null || sellItem.getType() == Material.AIR || buyItem == null
                        || buyItem.getType() == Material.AIR) {
                    log(plugin, "Invalid trade items for trade: " + key);
                    continue;
                }

                // A non-null sellItem implies the sell section exists, so this lookup has a
                // section to read; max_uses defaults to 5.
                int maxUses = tradeSection.getConfigurationSection("sell").getInt("max_uses", 5);
                MerchantRecipe recipe = new MerchantRecipe(sellItem, maxUses);
                // The price multiplier is read from the buy section, not the sell one, and
                // defaults to 0.0.
                double multiplier = tradeSection.getConfigurationSection("buy").getDouble("price_multiplier", 0.0);
                recipe.setPriceMultiplier((float) multiplier);

                if (buyItem != null && buyItem.getType() != Material.AIR) {
                    recipe.addIngredient(buyItem);
                } else {
                    log(plugin, "Buy ingredient is empty for trade: " + key);
                    continue;
                }

                // A disabled or missing second ingredient is simply left out of the recipe.
                if (buyBItem != null && buyBItem.getType() != Material.AIR) {
                    recipe.addIngredient(buyBItem);
                }

                customRecipes.add(recipe);
            }
        }

        // Existing offers are kept and the new recipes appended after them, so calling this again
        // on the same trader adds another set while vanilla trades stay enabled.
        List<MerchantRecipe> currentRecipes = new ArrayList<>(trader.getRecipes());
        currentRecipes.addAll(customRecipes);
        trader.setRecipes(currentRecipes);
    }

    /**
     * Rebuilds the offers of a recorded trader that is loaded, from its entry: the trades of the
     * template recorded there, its own trades and, when its entry allows, the global ones.
     */
    public static void refreshTraderRecipes(String traderUuid) {
        // An unloaded or non-trader UUID returns without any change; the UUID string must parse,
        // or fromString throws.
        Entity entity = Bukkit.getEntity(UUID.fromString(traderUuid));
        if (!(entity instanceof WanderingTrader))
            return;
        // This is the template key stored by spawnTrader; a key with no matching template gives no
        // template trades.
        String templateName = ConfigManager.getTradersConfig().getString("traders." + traderUuid + ".template");
        ConfigManager.TraderTemplate template = templateName != null ? ConfigManager.traderTemplates.get(templateName) : null;
        // The empty list means no name filter, so every key in the chosen sections is eligible.
        setupTraderRecipes((WanderingTrader) entity, new ArrayList<>(), template != null ? template.trades : null);
    }

    /**
     * Used by loadTraders for respawned traders: no name filter and no template, so only
     * per-trader or global trades can apply.
     */
    private static void setupTraderRecipes(WanderingTrader trader) {
        setupTraderRecipes(trader, new ArrayList<>(), null);
    }

    private static void setupTraderRecipes(WanderingTrader trader, List<String> specificTradeTypes) {
        setupTraderRecipes(trader, specificTradeTypes, null);
    }

    /**
     * One of six colours is chosen with equal odds, each with probability 1/6.
     */
    private static void setupLlamaCarpet(JavaPlugin plugin, Llama llama) {
        Material[] carpets = {
                Material.RED_CARPET, Material.BLUE_CARPET, Material.GREEN_CARPET,
                Material.YELLOW_CARPET, Material.PURPLE_CARPET, Material.BLACK_CARPET
        };

        Material randomCarpet = carpets[random.nextInt(carpets.length)];

        // Set the carpet through the llama inventory API
        log(plugin, "Setting using API carpet (" + randomCarpet.name() + ") for llama at " + llama.getLocation());
        // The carpet goes into the llama's decor slot, which onEntityDeath empties again before
        // drops are handled.
        llama.getInventory().setDecor(new ItemStack(randomCarpet));
    }

    /**
     * Remove a trader from config, and optionally its entities from the world.
     */
    public static void removeTrader(UUID traderUuid, boolean removeEntity) {
        // Entities are removed only when removeEntity is true; the entry is always deleted and
        // saved when it exists.
        JavaPlugin plugin = Tradeplus.getInstance();
        String uuidStr = traderUuid.toString();

        ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        // An unknown UUID returns before any save, so a second call for the same trader, for
        // example a despawn task after a death, does nothing.
        if (tradersSection == null || !tradersSection.contains(uuidStr))
            return;

        // Remove entities from world if requested
        List<String> llamaUUIDs = tradersSection.getStringList(uuidStr + ".llamas");
        if (removeEntity) {
            // Only entities that Bukkit.getEntity can find are removed; anything it cannot find is
            // left where it is.
            Entity e = Bukkit.getEntity(traderUuid);
            if (e != null)
                e.remove();

            for (String llamaUuidStr : llamaUUIDs) {
                // An unparsable llama UUID string is skipped by the catch, so the other llamas are
                // still removed.
                try {
                    Entity llama = Bukkit.getEntity(UUID.fromString(llamaUuidStr));
                    if (llama != null)
                        llama.remove();
                } catch (Exception ignored) {
                }
            }
        }

        // Setting the key to null deletes the trader's whole entry, llama list included.
        tradersSection.set(uuidStr, null);
        ConfigManager.saveTradersConfig();
        log(plugin, "Removed trader " + uuidStr + " from config and world.");
    }

    /**
     * Runs the removal once after the given ticks; these tasks exist only in memory, and after a
     * restart loadTraders or onEntityAddToWorld schedules new ones from despawn_time.
     */
    private static void scheduleDespawn(JavaPlugin plugin, Entity entity, long ticks, String traderUUID) {
        log(plugin, "Scheduling despawn for entity " + entity.getUniqueId() + " in " + ticks + " ticks.");
        new BukkitRunnable() {
            @Override
            public void run() {
                // Use our central removeTrader if it's a trader
                if (entity instanceof WanderingTrader) {
                    // For a trader, removal goes through removeTrader, which also removes its
                    // listed llamas and deletes its entry; if the entry is already gone, this does
                    // nothing.
                    removeTrader(entity.getUniqueId(), true);
                } else {
                    // Other entities (llamas) are removed directly
                    if (entity != null && !entity.isDead() && entity.isValid()) {
                        // isDead and isValid make the task a no-op when the llama has already died
                        // or been removed.
                        entity.remove();
                    }
                }
            }
        }.runTaskLater(plugin, ticks);
    }

    /**
     * Starts the periodic task that spawns traders.
     *
     * The first cycle runs after appearanceTimeTicks and then repeats
     * every appearanceTimeTicks.
     */
    public static void startScheduledTask(JavaPlugin plugin) {
        // Ensure the listener is active
        registerTraderLlamaListener(plugin);

        // Load existing traders from config
        loadTraders(plugin);

        // By this point the listener is registered and saved traders have been restored; the timer
        // below starts a full interval from now.
        log(plugin, "Starting scheduled task for trader spawning.");

        // Reset the timer to a full cycle from NOW, not from the previous enable
        nextSpawnMillis = System.currentTimeMillis() + (ConfigManager.appearanceTimeTicks * 50L);

        // First cycle fires after appearanceTimeTicks, then repeats at the same interval
        new BukkitRunnable() {
            // Started below with runTaskTimer, using appearanceTimeTicks as both first delay and
            // period, so with 72000 ticks a cycle runs every hour of server ticks on the main
            // thread.
            @Override
            public void run() {
                // Any exception thrown by the cycle is caught and logged below.
                try {
                    logForce(plugin, "Spawn cycle triggered.");

                    // With nobody online, the cycle spawns nothing but still pushes
                    // nextSpawnMillis one interval ahead.
                    if (Bukkit.getOnlinePlayers().isEmpty()) {
                        logForce(plugin, "No online players found. Skipping spawn cycle.");
                        nextSpawnMillis = System.currentTimeMillis() + (ConfigManager.appearanceTimeTicks * 50L);
                        return;
                    }

                    // Group online players by world
                    Map<World, List<Player>> playersByWorld = new HashMap<>();
                    // Players are grouped by their current world so each configured world can pick
                    // an anchor among its own players.
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        playersByWorld.computeIfAbsent(online.getWorld(), w -> new ArrayList<>()).add(online);
                    }

                    // Used only for the summary message when no configured world spawned anything.
                    boolean spawnedAnywhere = false;

                    // Every configured world gets its own anchor, distance and chance roll, so
                    // several worlds can spawn traders in the same cycle.
                    for (String wName : ConfigManager.worlds) {
                        World world = Bukkit.getWorld(wName);
                        if (world == null) {
                            log(plugin, "Configured world '" + wName + "' not found (not loaded?). Skipping.");
                            continue;
                        }

                        // Null means no online player is in this world.
                        List<Player> playersInWorld = playersByWorld.get(world);

                        // If spawnAroundPlayers is enabled and no players are in this specific world,
                        // skip. If disabled, fall back to any online player (as an anchor for
                        // coordinates).
                        if (ConfigManager.spawnAroundPlayers && (playersInWorld == null || playersInWorld.isEmpty())) {
                            logForce(plugin, "No players in configured world '" + wName
                                    + "'. Skipping spawn for this world.");
                            continue;
                        }

                        // Log player count when found
                        if (playersInWorld != null && !playersInWorld.isEmpty()) {
                            // Reached when spawnAroundPlayers is off or the world has players;
                            // with it off and the world empty, the fallback anchor below is used.
                            logForce(plugin, "Found " + playersInWorld.size() + " player(s) in world '" + wName
                                    + "'. Proceeding with spawn check.");
                        }

                        // Pick anchor player for coordinate math
                        Player anchor;
                        // An anchor is chosen uniformly among the players in this world.
                        if (playersInWorld != null && !playersInWorld.isEmpty()) {
                            anchor = playersInWorld.get(random.nextInt(playersInWorld.size()));
                        } else {
                            // Fallback: use any online player as coordinate anchor
                            anchor = Bukkit.getOnlinePlayers().iterator().next();
                        }

                        // Random whole-block distance between radiusMin and radiusMax
                        int range = (ConfigManager.radiusMax - ConfigManager.radiusMin) + 1;
                        // With radiusMin 32 and radiusMax 64, range is 33 and nextInt(33) + 32
                        // gives 32 to 64 blocks, both ends included.
                        int distance = random.nextInt(range) + ConfigManager.radiusMin;

                        // Random point on a circle around the anchor player
                        double angle = random.nextDouble() * 2 * Math.PI;
                        // The anchor's coordinates are copied into a new Location bound to the
                        // configured world, so a fallback anchor from another world gives the same
                        // x, y, z in this world.
                        Location base = anchor.getLocation();
                        // The point lies on a circle of that radius at the anchor's height:
                        // distance 40 at angle pi/2 adds 0 to x and 40 to z.
                        Location spawnLoc = new Location(world, base.getX(), base.getY(), base.getZ(), base.getYaw(), base.getPitch()).add(
                                distance * Math.cos(angle),
                                0,
                                distance * Math.sin(angle));

                        logForce(plugin, "Calculated spawn location in world '" + world.getName() + "': " + spawnLoc);

                        int chance = random.nextInt(100);
                        // spawnChance is a percentage against a roll of 0 to 99; 25 passes on
                        // rolls 0 to 24.
                        if (chance < ConfigManager.spawnChance) {
                            int rangeL = (ConfigManager.limitMax - ConfigManager.limitMin) + 1;
                            // limitMin 1 and limitMax 3 give nextInt(3) + 1, from 1 to 3 attempts,
                            // all at the same calculated point.
                            int count = random.nextInt(rangeL) + ConfigManager.limitMin;
                            logForce(plugin, "Spawn chance succeeded! Spawning " + count + " trader(s) in '"
                                    + world.getName() + "' at " + spawnLoc);
                            for (int i = 0; i < count; i++) {
                                // Each non-forced call rolls spawnChance again and runs its own
                                // spawn-point search, so with 25 percent each attempt spawns with
                                // about 6.25 percent odds overall per cycle.
                                spawnTrader(spawnLoc, false);
                            }
                            spawnedAnywhere = true;
                        } else {
                            logForce(plugin, "Spawn chance failed for world '" + world.getName() + "' (chance: "
                                    + ConfigManager.spawnChance + "%).");
                        }
                    }

                    if (!spawnedAnywhere) {
                        logForce(plugin,
                                "No traders spawned this cycle (no players in configured worlds, or chance failed).");
                    }

                    // Reset timer for next cycle
                    nextSpawnMillis = System.currentTimeMillis() + (ConfigManager.appearanceTimeTicks * 50L);

                } catch (Exception e) {
                    // Only the message and stack trace are logged; the repeating task stays
                    // scheduled for the next cycle.
                    plugin.getLogger().severe("Error in spawn cycle: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.runTaskTimer(Tradeplus.getInstance(), ConfigManager.appearanceTimeTicks, ConfigManager.appearanceTimeTicks);
    }

    /**
     * Find a safe spawn location using block-checking logic.
     * 
     * @param startLoc    The base location to search from
     * @param maxAttempts Maximum number of attempts to find a safe location
     * @return A safe location or null if none found
     */
    private static Location findSafeSpawnLocation(Location startLoc, int maxAttempts) {
        // Picks random columns around the start point, widening the square every two attempts, and
        // in each column scans down from the start height for solid ground with two free blocks
        // above and enough light.
        World world = startLoc.getWorld();
        if (world == null)
            return null;

        int startX = startLoc.getBlockX();
        int startY = startLoc.getBlockY();
        int startZ = startLoc.getBlockZ();

        boolean isNether = world.getEnvironment() == World.Environment.NETHER;
        boolean isEnd = world.getEnvironment() == World.Environment.THE_END;
        // In the overworld, sky light at the feet block must be at least 10; in the Nether or End,
        // total light there must be at least 8.
        boolean hasSky = !isNether && !isEnd; // Nether and End are checked by block light instead of sky light

        logForce(Tradeplus.getInstance(), "Starting safe spawn location search at " + startLoc + " (max attempts: "
                + maxAttempts + ", world: " + world.getName() + ", hasSky: " + hasSky + ")");

        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            // Calculate search radius based on attempt number
            int radius = (attempt / 2) + 1;

            // Pick random offset within radius
            int x = startX + random.nextInt(radius * 2 + 1) - radius;
            // radius is attempt / 2 + 1, so attempts 0 and 1 use radius 1, attempts 2 and 3 radius
            // 2, and attempt 49 radius 25; radius 2 gives nextInt(5) - 2, an offset from -2 to 2.
            int z = startZ + random.nextInt(radius * 2 + 1) - radius;

            // Start from the original Y (clamped to max height)
            int searchY = Math.min(startY, world.getMaxHeight() - 1);

            // Check if chunk is loaded before attempting to access blocks
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                // A column in an unloaded chunk still uses up one attempt; skipping it means no
                // blocks are read from unloaded chunks.
                continue;
            }

            // Search downwards for a valid floor
            for (int y = searchY; y >= world.getMinHeight() + 1; y--) {
                // The ground block must be solid and both the feet and head blocks non-solid, so a
                // standing mob has two free blocks.
                Block groundBlock = world.getBlockAt(x, y, z);
                Block feetBlock = world.getBlockAt(x, y + 1, z);
                Block headBlock = world.getBlockAt(x, y + 2, z);

                // Check if this is a valid spawn spot
                if (groundBlock.getType().isSolid() &&
                        !feetBlock.getType().isSolid() &&
                        !headBlock.getType().isSolid() &&
                        (!hasSky || feetBlock.getLightFromSky() >= 10) &&
                        (hasSky || feetBlock.getLightLevel() >= 8)) {

                    // Found a valid spot!
                    Location safeLoc = new Location(world, x + 0.5, y + 1, z + 0.5);
                    // The result is centred on the block with x + 0.5 and z + 0.5, one block above
                    // the ground block.
                    logForce(Tradeplus.getInstance(),
                            "Found safe spawn location at " + safeLoc + " after " + (attempt + 1) + " attempts");
                    return safeLoc;
                }
            }
        }

        logForce(Tradeplus.getInstance(),
                "Failed to find safe spawn location after " + maxAttempts + " attempts at " + startLoc);
        // Null tells callers that no column qualified; spawnTrader then retries or skips, while
        // llama spawning falls back to its base point.
        return null;
    }

    /**
     * Spawn a trader with a specific chance (0-100).
     * 
     * @param loc          The target location
     * @param forced       If true, skips the chance roll and the safe-location search
     * @param chance       Spawn chance (0-100)
     * @param radius       Random offset radius for forced spawns
     * @param tradeTypes   Specific trades to include
     * @param llamaCount   Number of llamas
     * @param templateName Name of the template to use (optional)
     */
    public static void spawnTrader(Location loc, boolean forced, int chance, double radius, List<String> tradeTypes, int llamaCount, String templateName) {
        // Spawns one trader with full setup: chance roll, spawn-point choice, flags, template
        // name, offers, config entry, llamas, a one-second status check and the despawn task.
        JavaPlugin plugin = Tradeplus.getInstance();
        if (ConfigManager.logs)
            plugin.getLogger()
                    .info("DEBUG: Attempting to spawn trader at " + loc + " (forced: " + forced + ", chance: " + chance
                            + ", radius: " + radius + ", trades: " + tradeTypes + ", llamas: " + llamaCount
                            + ", template: " + templateName + ")");

        // Only non-forced calls roll; nextInt(100) must fall below chance, so chance 40 passes on
        // rolls 0 to 39.
        if (!forced) {
            int chanceCheck = random.nextInt(100);
            if (chanceCheck >= chance) {
                logForce(plugin, "Spawn chance check failed (" + chance + "%), trader not spawned at " + loc);
                return;
            }
        }
        logForce(plugin, "Spawn chance check passed (" + chance + "%), proceeding with spawn at " + loc);

        World world = loc.getWorld();
        // A location without a world gives nothing to spawn into, so the method stops here.
        if (world == null) {
            logForce(plugin, "World is null at spawn location, trader not spawned.");
            return;
        }

        // Reject NaN coordinates
        if (Double.isNaN(loc.getX()) || Double.isNaN(loc.getY()) || Double.isNaN(loc.getZ())) {
            // NaN coordinates stop the spawn before any block lookup or entity spawn.
            logForce(plugin, "Invalid spawn coordinates: " + loc + ", trader not spawned.");
            return;
        }

        // safeLoc starts as the requested point and is replaced only by the search or the
        // forced-radius offset below.
        Location safeLoc = loc;

        // Up to three rounds of 50 attempts, 150 columns in all, each round starting again at
        // radius 1 around the same point.
        if (!forced && ConfigManager.safeSpawnCheck) {
            // For non-forced spawns with safety checks enabled, find a safe spawn location
            // Try multiple times to find a safe location
            for (int attempt = 0; attempt < 3; attempt++) {
                safeLoc = findSafeSpawnLocation(loc, 50); // Try up to 50 times per attempt
                if (safeLoc != null) {
                    break; // Found a safe location
                }
                logForce(plugin, "Attempt " + (attempt + 1) + " failed to find safe spawn location, retrying...");
            }

            // If we couldn't find a safe location after all attempts, don't spawn
            if (safeLoc == null) {
                // Non-forced spawns with the check enabled are dropped when no qualifying point
                // turns up.
                logForce(plugin, "Could not find safe spawn location after 3 attempts near " + loc
                        + ", trader not spawned.");
                return;
            }
        } else if (!forced && !ConfigManager.safeSpawnCheck) {
            // Safe spawn check disabled, use original location directly
            logForce(plugin, "Safe spawn check disabled, using calculated location directly: " + loc);
        } else {
            // Forced spawn - use search radius if provided
            if (radius > 0) {
                // distance is radius times a value in [0, 1), so radius 10 and a draw of 0.5 put
                // the trader 5 blocks away at a random angle, at the same height and with no
                // ground check.
                double angle = random.nextDouble() * 2 * Math.PI;
                double distance = radius * random.nextDouble();
                safeLoc = loc.clone().add(
                        distance * Math.cos(angle),
                        0,
                        distance * Math.sin(angle));
                logForce(plugin, "Forced spawn with radius: using location " + safeLoc);
            } else {
                logForce(plugin, "Forced spawn without radius: using location " + safeLoc);
            }
        }

        logForce(plugin, "Using spawn location: " + safeLoc + " (original: " + loc + ")");

        logForce(plugin, "Spawning trader at " + safeLoc);

        WanderingTrader trader;
        try {
            // A failed spawn is logged and returns before any entry is written or llama spawned.
            trader = world.spawn(safeLoc, WanderingTrader.class);
        } catch (Exception e) {
            logForce(plugin, "Failed to spawn trader at " + safeLoc + ": " + e.getMessage());
            return;
        }

        // The trader is kept from natural despawn and saved with its chunk; the metadata is what
        // the listener's death handler checks first.
        trader.setAI(true);
        trader.setRemoveWhenFarAway(false);
        trader.setPersistent(true);
        trader.setMetadata("tradeplusTrader", new FixedMetadataValue(plugin, true));

        // Apply template logic
        ConfigManager.TraderTemplate template = templateName != null ? ConfigManager.traderTemplates.get(templateName) : null;
        // The template's display name is applied only when the template exists and its name is
        // non-empty.
        if (template != null) {
            if (template.name != null && !template.name.isEmpty()) {
                // Each ampersand becomes the section sign, so "&6Merchant" becomes "§6Merchant"
                // with colour code 6.
                trader.setCustomName(template.name.replace("&", "§"));
                trader.setCustomNameVisible(true);
            }
        }

        log(plugin, "Trader spawned successfully with UUID: " + trader.getUniqueId());

        // Set up recipes from the requested trades and the template's trades
        ConfigurationSection templateTrades = template != null ? template.trades : null;

        // Offers are built before the entry exists, so setupTraderRecipes uses the global
        // useGlobalTrades default and sees no per-trader trades here.
        setupTraderRecipes(trader, tradeTypes, templateTrades);

        // Save to config
        String traderUUID = trader.getUniqueId().toString();
        ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        // The traders section is created on the first spawn into an empty config.
        if (tradersSection == null) {
            tradersSection = ConfigManager.getTradersConfig().createSection("traders");
        }
        ConfigurationSection traderData = tradersSection.createSection(traderUUID);
        traderData.set("world", world.getName());
        traderData.set("x", safeLoc.getX());
        traderData.set("y", safeLoc.getY());
        traderData.set("z", safeLoc.getZ());
        // With despawnTimeTicks 48000, despawn_time is now plus 2,400,000 ms, forty minutes.
        long despawnTime = System.currentTimeMillis() + (ConfigManager.despawnTimeTicks * 50L);
        traderData.set("despawn_time", despawnTime);
        // The global setting at spawn time is stored, so later refreshes of this trader keep using
        // it even if the global value changes.
        traderData.set("useGlobalTrades", ConfigManager.useGlobalTrades);
        // The template's key, so that refreshTraderRecipes keeps the template's trades.
        traderData.set("template", template != null ? templateName : null);

        // The entry is written to the in-memory config here and saved only after the llamas are
        // added.
        log(plugin, "Trader data saved to traders.yml: UUID=" + traderUUID + ", despawn_time=" + despawnTime);

        // Summon llamas near the trader
        List<String> llamaUUIDs = new ArrayList<>();
        log(plugin, "Spawning " + llamaCount + " trader llamas for trader at " + trader.getLocation());
        // A llamaCount of zero or less spawns no llamas and stores an empty list.
        for (int i = 0; i < llamaCount; i++) {
            // Spawn llama slightly offset but also safely
            Location llamaBaseLoc = trader.getLocation().clone().add(random.nextInt(7) - 3, 0, random.nextInt(7) - 3);
            // Twenty attempts around a point up to 3 blocks from the trader; the search radius
            // grows to at most 10.
            Location llamaLoc = findSafeSpawnLocation(llamaBaseLoc, 20);

            // If safe location fails, fall back to the base location
            if (llamaLoc == null) {
                log(plugin, "Could not find safe spawn location for llama near " + llamaBaseLoc
                        + ". Using default fallback.");
                // Without a qualifying point, the llama spawns at the unchecked base point.
                llamaLoc = llamaBaseLoc;
            }

            log(plugin, "Spawning trader llama at " + llamaLoc + " (original: " + llamaBaseLoc + ")");
            Llama llama;
            // Both branches spawn a plain Llama with the traderLlama metadata; customLlamas adds
            // only the random carpet, unlike loadTraders, which spawns a TraderLlama when
            // customLlamas is off.
            try {
                // Always spawn a plain Llama
                Llama newLlama = world.spawn(llamaLoc, Llama.class);
                
                if (!ConfigManager.customLlamas) {
                    // Vanilla-like behavior: tamed but carrying our metadata
                    newLlama.setMetadata("traderLlama", new FixedMetadataValue(plugin, true));
                } else {
                    // Custom behavior: metadata plus a random carpet
                    newLlama.setMetadata("traderLlama", new FixedMetadataValue(plugin, true));
                    setupLlamaCarpet(plugin, newLlama);
                }
                
                // The llama is marked tamed but given no owner, and made persistent.
                newLlama.setTamed(true);
                newLlama.setOwner(null);
                newLlama.setPersistent(true);
                llama = newLlama;
            } catch (Exception e) {
                log(plugin, "Failed to spawn llama at " + llamaLoc + ": " + e.getMessage());
                if (ConfigManager.logs)
                    e.printStackTrace();
                continue;
            }

            // Leashing happens after the try, so a llama whose spawn threw is never leashed or
            // listed.
            llama.setLeashHolder(trader);
            llama.setRemoveWhenFarAway(false);
            // Only llamas that spawned are recorded, so the stored list can be shorter than
            // llamaCount.
            llamaUUIDs.add(llama.getUniqueId().toString());
            log(plugin, "Llama spawned with UUID: " + llama.getUniqueId());

            // For llamas, we also schedule despawn
            scheduleDespawn(plugin, llama, ConfigManager.despawnTimeTicks, traderUUID);
        }

        // DEBUG: 1-second check
        final List<String> debugLlamaUUIDs = new ArrayList<>(llamaUUIDs);
        // The values are captured now because the task below runs 20 ticks later, when the trader
        // may have moved or gone.
        final Location debugLoc = trader.getLocation();
        final UUID debugTraderUUID = trader.getUniqueId();

        // The task only logs whether the trader and each llama still exist, and all of its output
        // depends on ConfigManager.logs.
        new BukkitRunnable() {
            @Override
            public void run() {
                log(plugin, "1-second check at " + debugLoc);

                Entity traderEnt = Bukkit.getEntity(debugTraderUUID);
                if (traderEnt == null) {
                    log(plugin, "Trader " + debugTraderUUID + " is NULL (despawned/removed).");
                } else if (traderEnt.isDead()) {
                    log(plugin, "Trader " + debugTraderUUID + " is DEAD.");
                } else {
                    log(plugin, "Trader " + debugTraderUUID + " is ALIVE.");
                }

                for (String uuidStr : debugLlamaUUIDs) {
                    UUID uuid = UUID.fromString(uuidStr);
                    Entity entity = Bukkit.getEntity(uuid);
                    if (entity == null) {
                        log(plugin, "Llama " + uuid + " is NULL (despawned/removed).");
                    } else if (entity.isDead()) {
                        log(plugin, "Llama " + uuid + " is DEAD.");
                    } else if (!entity.isValid()) {
                        log(plugin, "Llama " + uuid + " is INVALID.");
                    } else {
                        log(plugin, "Llama " + uuid + " is ALIVE at " + entity.getLocation());
                    }
                }
            }
        }.runTaskLater(plugin, 20); // 20 ticks = 1 second

        // The llama list joins the entry and everything is saved in one write.
        traderData.set("llamas", llamaUUIDs);
        ConfigManager.saveTradersConfig();
        // Afterwards a despawn task is scheduled for the trader itself, with the same delay as its
        // llamas.
        log(plugin, "Saved trader " + traderUUID + " with " + llamaCount + " llamas to traders.yml");

        // Schedule despawn
        scheduleDespawn(plugin, trader, ConfigManager.despawnTimeTicks, traderUUID);
    }

    /**
     * Helper to pick a random trader template name.
     */
    public static String pickRandomTemplateName() {
        // Each template key has equal odds of being chosen.
        List<String> names = new ArrayList<>(ConfigManager.traderTemplates.keySet());
        // With no templates defined, null is returned and spawnTrader applies no template.
        if (names.isEmpty()) return null;
        return names.get(random.nextInt(names.size()));
    }

    /**
     * Uses the global spawn chance, radius 0, no trade filter, a random llama count and a random
     * template; with 1 to 2 llamas configured, nextInt(2) + 1 gives 1 or 2.
     */
    public static void spawnTrader(Location loc, boolean forced) {
        // Default implementation: uses global config values and randomizes template
        spawnTrader(loc, forced, ConfigManager.spawnChance, 0, new ArrayList<>(),
                random.nextInt(ConfigManager.numberOfLlamasMax - ConfigManager.numberOfLlamasMin + 1) + ConfigManager.numberOfLlamasMin,
                pickRandomTemplateName());
    }

    /**
     * Same as the full overload, with no template.
     */
    public static void spawnTrader(Location loc, boolean forced, int chance, double radius, List<String> tradeTypes, int llamaCount) {
        spawnTrader(loc, forced, chance, radius, tradeTypes, llamaCount, null);
    }

    /**
     * Reads a text field that may be a string or a list. Returns the first
     * non-blank list entry, or the trimmed string unless it is empty, "none"
     * or "[]"; null otherwise.
     */
    static String resolveTextField(ConfigurationSection section, String key) {
        // A missing section or key gives null, which callers treat as no value.
        if (section == null || !section.contains(key)) return null;

        if (section.isList(key)) {
            List<String> list = section.getStringList(key);
            if (list.isEmpty()) return null;
            // Only the first list entry counts, and it is returned untrimmed: ["&aBlade", "x"]
            // gives "&aBlade". In lists, only blank entries and "[]" are rejected.
            String first = list.get(0);
            return (first != null && !first.trim().isEmpty() && !first.equals("[]")) ? first : null;
        }

        String value = section.getString(key);
        if (value == null) return null;
        value = value.trim();
        // A plain string is trimmed first, so "  none " trims to "none" and returns null.
        return (value.isEmpty() || value.equalsIgnoreCase("none") || value.equals("[]")) ? null : value;
    }

    /**
     * Returns null for a missing section, AIR for a disabled item, or a stack built from the item
     * key or from type, count, enchantments, name and lore.
     */
    private static ItemStack getTradeItem(ConfigurationSection section) {
        if (section == null)
            return null;

        // Parse enable flag first
        boolean enabled;
        // An enable string in %random:...% form is resolved by RandomPlaceholderManager and used
        // only when the result is a Boolean; every other case falls back to getBoolean with
        // default true.
        if (section.isString("enable")) {
            String enableStr = section.getString("enable");
            if (enableStr.startsWith("%random:") && enableStr.endsWith("%")) {
                Object result = RandomPlaceholderManager.parsePlaceholder(enableStr);
                if (result instanceof Boolean) {
                    enabled = (Boolean) result;
                    log(Tradeplus.getInstance(), "Parsed enable: " + enableStr + " = " + enabled);
                } else {
                    enabled = section.getBoolean("enable", true);
                }
            } else {
                enabled = section.getBoolean("enable", true);
            }
        } else {
            enabled = section.getBoolean("enable", true);
        }

        // AIR means disabled: setupTraderRecipes drops a trade whose buy or sell is AIR, and
        // leaves out a buyB that is AIR.
        if (!enabled) {
            log(Tradeplus.getInstance(), "Trade disabled via enable flag.");
            return new ItemStack(Material.AIR);
        }

        // Parse count field (can be int, string placeholder, or min/max range)
        int count = 1;
        // count may be an int, a numeric string, a %random:...% placeholder or a min/max section;
        // anything unreadable becomes 1.
        if (section.isInt("count")) {
            count = section.getInt("count", 1);
        } else if (section.isString("count")) {
            String countStr = section.getString("count", "1");
            // Check if it's a random placeholder
            if (countStr.startsWith("%random:") && countStr.endsWith("%")) {
                Object countResult = RandomPlaceholderManager.parsePlaceholder(countStr);
                if (countResult instanceof Integer) {
                    // A placeholder that does not give an Integer falls to parseInt of the
                    // placeholder text itself, which fails, so count becomes 1.
                    count = (Integer) countResult;
                } else {
                    // Fallback: try to parse as int
                    try {
                        count = Integer.parseInt(countStr);
                    } catch (NumberFormatException e) {
                        count = 1;
                    }
                }
            } else {
                // Try to parse as int
                try {
                    count = Integer.parseInt(countStr);
                } catch (NumberFormatException e) {
                    count = 1;
                }
            }
        } else if (section.isConfigurationSection("count")) {
            ConfigurationSection countSection = section.getConfigurationSection("count");
            // Bounds are inclusive with default 1: min 2 and max 5 give nextInt(4) + 2, which is 2
            // to 5.
            int min = countSection.getInt("min", 1);
            int max = countSection.getInt("max", 1);
            count = new Random().nextInt((max - min) + 1) + min;
        }

        // First, check if item field exists and is not AIR (takes precedence)
        ItemStack item = section.getItemStack("item");
        if (item != null && item.getType() != Material.AIR) {
            item = item.clone();
            // Use count from section, but respect item's max stack size
            int finalAmount = Math.max(1, Math.min(item.getMaxStackSize(), count));
            item.setAmount(finalAmount);
            log(Tradeplus.getInstance(), "Final trade item (from config): " + item.getType() + " with count " + count);
            return item;
        }

        // If item wasn't found or was AIR, fall back to generating from 'type'
        String typeStr = section.getString("type", "NONE");
        Material type;

        // A type placeholder may give a Material or an ItemStack; the stack's type is used, and
        // its amount only when the section has no count key.
        if (typeStr.startsWith("%random:") && typeStr.endsWith("%")) {
            Object result = RandomPlaceholderManager.parsePlaceholder(typeStr);
            if (result instanceof Material) {
                type = (Material) result;
            } else if (result instanceof ItemStack) {
                type = ((ItemStack) result).getType();
                // The stack's own count stands where the section sets none.
                if (!section.contains("count"))
                    count = ((ItemStack) result).getAmount();
            } else {
                Tradeplus.getInstance().getLogger().warning("Invalid result for type placeholder: " + typeStr);
                type = Material.AIR;
            }
        } else {
            try {
                // The name is upper-cased before lookup, so "diamond_sword" matches DIAMOND_SWORD.
                type = Material.valueOf(typeStr.toUpperCase());
            } catch (Exception e) {
                Tradeplus.getInstance().getLogger().warning("Invalid material type: " + typeStr);
                type = Material.AIR;
            }
        }

        // Any material that cannot exist as an item, AIR included, is replaced by STONE so the
        // trade still gets a stack.
        if (!type.isItem()) {
            Tradeplus.getInstance().getLogger().warning(type + " isn't a valid item. Using STONE instead.");
            type = Material.STONE;
        }

        // Final safety check: if the material itself is not stackable, force count to
        // 1
        if (type.getMaxStackSize() == 1 && count != 1) {
            Tradeplus.getInstance().getLogger()
                    .info("Non-stackable item " + type + " forcing count to 1 (was " + count + ")");
            count = 1;
        }

        // The meta is taken once here and written back after all enchantments, name and lore are
        // applied.
        item = new ItemStack(type, count);
        ItemMeta meta = item.getItemMeta();

        // Parse enchantments
        if (section.isList("enchanted")) {
            // The list form takes maps with a type and an optional numeric level; a missing or
            // non-numeric level counts as 1.
            List<Map<?, ?>> list = section.getMapList("enchanted");
            for (Map<?, ?> map : list) {
                Object typeObj = map.containsKey("type") ? map.get("type") : "NONE";
                String enchantTypeStr = String.valueOf(typeObj);
                int enchantLevel = 1;
                Object lvl = map.get("level");
                if (lvl instanceof Number) {
                    enchantLevel = ((Number) lvl).intValue();
                }

                // A type of "NONE", or a map without a type, adds no enchantment.
                if (!enchantTypeStr.equalsIgnoreCase("NONE")) {
                    // Handle random enchantment placeholders
                    if (enchantTypeStr.startsWith("%random:") && enchantTypeStr.endsWith("%")) {
                        Object enchantResult = RandomPlaceholderManager.parsePlaceholder(enchantTypeStr);
                        if (enchantResult instanceof Enchantment) {
                            // An Enchantment from a placeholder is turned into its key name and
                            // then looked up by name like a typed value.
                            enchantTypeStr = ((Enchantment) enchantResult).getKey().getKey();
                        }
                    }

                    try {
                        // An unknown name gives null and is skipped silently; an exception from
                        // the lookup or from applying the enchantment is logged as a warning and
                        // the next entry is tried.
                        Enchantment enchantment = Enchantment
                                .getByName(enchantTypeStr.toUpperCase());

                        if (enchantment != null) {
                            // If item is enchanted book, use stored enchantments
                            if (type == Material.ENCHANTED_BOOK && meta instanceof EnchantmentStorageMeta) {
                                ((EnchantmentStorageMeta) meta).addStoredEnchant(enchantment, enchantLevel, true);
                            } else {
                                // Direct enchantment for other items; the meta is taken again so
                                // that setItemMeta below keeps it
                                item.addEnchantment(enchantment, enchantLevel);
                                // The meta is taken again because setItemMeta at the end would
                                // otherwise write back the older copy without this enchantment.
                                meta = item.getItemMeta();
                            }
                        }
                    } catch (Exception e) {
                        Tradeplus.getInstance().getLogger().warning("Invalid enchantment type: " + enchantTypeStr);
                    }
                }
            }
        } else if (section.isConfigurationSection("enchanted")) {
            // Single enchantment configuration
            ConfigurationSection enchantSection = section.getConfigurationSection("enchanted");
            // The single-section form reads one type and level, with level defaulting to 1, and
            // follows the same steps as each list entry.
            String enchantTypeStr = enchantSection.getString("type", "NONE");
            int enchantLevel = enchantSection.getInt("level", 1);

            if (!enchantTypeStr.equalsIgnoreCase("NONE")) {
                // Handle random enchantment placeholders
                if (enchantTypeStr.startsWith("%random:") && enchantTypeStr.endsWith("%")) {
                    Object enchantResult = RandomPlaceholderManager.parsePlaceholder(enchantTypeStr);
                    if (enchantResult instanceof Enchantment) {
                        enchantTypeStr = ((Enchantment) enchantResult).getKey().getKey();
                    }
                }

                try {
                    Enchantment enchantment = Enchantment
                            .getByName(enchantTypeStr.toUpperCase());

                    if (enchantment != null) {
                        if (type == Material.ENCHANTED_BOOK && meta instanceof EnchantmentStorageMeta) {
                            ((EnchantmentStorageMeta) meta).addStoredEnchant(enchantment, enchantLevel, true);
                        } else {
                            item.addEnchantment(enchantment, enchantLevel);
                            // Taken again for the same reason as in the list form, so the
                            // enchantment survives the final setItemMeta.
                            meta = item.getItemMeta();
                        }
                    }
                } catch (Exception e) {
                    Tradeplus.getInstance().getLogger().warning("Invalid enchantment type: " + enchantTypeStr);
                }
            }
        }

        if (meta != null) {
            // The name comes from resolveTextField, may be a placeholder resolving to a String,
            // and has its & codes turned into section signs.
            String displayName = resolveTextField(section, "display_name");
            if (displayName != null) {
                if (displayName.startsWith("%random:") && displayName.endsWith("%")) {
                    Object result = RandomPlaceholderManager.parsePlaceholder(displayName);
                    if (result instanceof String)
                        displayName = (String) result;
                }
                if (displayName != null && !displayName.isEmpty()) {
                    meta.setDisplayName(displayName.replace("&", "§"));
                    // Setting any display name also hides the attribute tooltip lines.
                    meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                }
            }

            // Parse lore
            if (section.isList("lore")) {
                // Each list line may be a placeholder and gets colour codes; a null line is kept
                // as null in the lore.
                List<String> loreList = section.getStringList("lore");
                List<String> finalLore = new ArrayList<>();
                for (String line : loreList) {
                    if (line != null && line.startsWith("%random:") && line.endsWith("%")) {
                        Object result = RandomPlaceholderManager.parsePlaceholder(line);
                        if (result instanceof String)
                            line = (String) result;
                    }
                    finalLore.add(line != null ? line.replace("&", "§") : line);
                }
                if (!finalLore.isEmpty()) meta.setLore(finalLore);
            } else {
                // Non-list lore is one line, read through resolveTextField, so an empty, "none" or
                // "[]" value sets no lore.
                String loreStr = resolveTextField(section, "lore");
                if (loreStr != null) {
                    if (loreStr.startsWith("%random:") && loreStr.endsWith("%")) {
                        Object result = RandomPlaceholderManager.parsePlaceholder(loreStr);
                        if (result instanceof String) loreStr = (String) result;
                    }
                    if (loreStr != null && !loreStr.isEmpty()) {
                        List<String> lore = new ArrayList<>();
                        lore.add(loreStr.replace("&", "§"));
                        meta.setLore(lore);
                    }
                }
            }

            // Writing the meta back applies the name, lore, and the stored enchantments of
            // enchanted books.
            item.setItemMeta(meta);
        }

        log(Tradeplus.getInstance(), "Final trade item: " + type + " with count " + count);
        return item;
    }

    /**
     * Listener guarding trader llamas and restoring recorded traders.
     */
    public static class TraderLlamaListener implements Listener {
        /**
         * The plugin is needed here to log and to own the metadata values that the load handler
         * adds.
         */
        private final JavaPlugin plugin;
        private final Material[] carpets = { Material.RED_CARPET, Material.BLUE_CARPET, Material.GREEN_CARPET,
                Material.YELLOW_CARPET, Material.PURPLE_CARPET, Material.BLACK_CARPET };

        public TraderLlamaListener(JavaPlugin plugin) {
            this.plugin = plugin;
        }

        /**
         * Right-clicks on a llama with the traderLlama metadata are cancelled; vanilla
         * TraderLlamas spawned by loadTraders carry no metadata and are not blocked here.
         */
        @EventHandler(priority = EventPriority.HIGH)
        public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
            if (event.getRightClicked() instanceof Llama) {
                Llama llama = (Llama) event.getRightClicked();
                if (llama.hasMetadata("traderLlama")) {
                    log(plugin, "Player " + event.getPlayer().getName() + " attempted to interact with trader llama.");
                    event.setCancelled(true);
                }
            }
        }

        /**
         * Mounting is cancelled only for llamas carrying the metadata.
         */
        @EventHandler(priority = EventPriority.HIGH)
        public void onEntityMount(EntityMountEvent event) {
            if (event.getMount() instanceof Llama) {
                Llama llama = (Llama) event.getMount();
                if (llama.hasMetadata("traderLlama")) {
                    log(plugin, "Entity mount event cancelled for trader llama.");
                    event.setCancelled(true);
                }
            }
        }

        /**
         * HIGHEST runs after other non-monitor listeners, so this cancellation is the one that
         * stands for marked llamas.
         */
        @EventHandler(priority = EventPriority.HIGHEST)
        public void onEntityTame(EntityTameEvent event) {
            if (event.getEntity() instanceof Llama) {
                Llama llama = (Llama) event.getEntity();
                if (llama.hasMetadata("traderLlama")) {
                    log(plugin, "Prevented taming of trader llama.");
                    event.setCancelled(true);
                }
            }
        }

        /**
         * LOWEST runs first, so listeners at later priorities see the drop list with carpets
         * already removed.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onEntityDeath(EntityDeathEvent event) {
            if (event.getEntity() instanceof Llama) {
                Llama llama = (Llama) event.getEntity();
                boolean isTraderLlama = llama.hasMetadata("traderLlama");

                // Check config if metadata missing (safety)
                if (!isTraderLlama) {
                    // Without metadata, every entry's llama list is scanned for this llama's UUID,
                    // so a recorded llama is still recognised.
                    ConfigurationSection tradersSection = ConfigManager.getTradersConfig()
                            .getConfigurationSection("traders");
                    if (tradersSection != null) {
                        String uuidStr = llama.getUniqueId().toString();
                        for (String tUuid : tradersSection.getKeys(false)) {
                            if (tradersSection.getStringList(tUuid + ".llamas").contains(uuidStr)) {
                                isTraderLlama = true;
                                break;
                            }
                        }
                    }
                }

                if (isTraderLlama) {
                    log(plugin,
                            "Trader llama died at " + llama.getLocation() + ". Clearing carpet drops.");

                    // The decor slot is emptied, and every drop whose material name ends in
                    // _CARPET is removed, while other drops stay.
                    if (llama.getInventory().getDecor() != null) {
                        llama.getInventory().setDecor(null);
                    }

                    // 1. Remove any drop whose material name ends in _CARPET
                    event.getDrops().removeIf(item -> item.getType().name().endsWith("_CARPET"));

                    // 2. Remove the listed carpet colours explicitly
                    event.getDrops().removeIf(item -> {
                        Material type = item.getType();
                        return type == Material.RED_CARPET || type == Material.BLUE_CARPET ||
                                type == Material.GREEN_CARPET || type == Material.YELLOW_CARPET ||
                                type == Material.PURPLE_CARPET || type == Material.BLACK_CARPET ||
                                type == Material.WHITE_CARPET || type == Material.ORANGE_CARPET ||
                                type == Material.MAGENTA_CARPET || type == Material.LIGHT_BLUE_CARPET ||
                                type == Material.LIME_CARPET || type == Material.PINK_CARPET ||
                                type == Material.GRAY_CARPET || type == Material.LIGHT_GRAY_CARPET ||
                                type == Material.CYAN_CARPET || type == Material.BROWN_CARPET;
                    });
                }
            } else if (event.getEntity() instanceof WanderingTrader) {
                // If the trader died (despawned is separate), remove from config
                WanderingTrader trader = (WanderingTrader) event.getEntity();
                // Recognised by metadata or by an entry under its UUID. The entry is deleted, but
                // its llamas are left in place; despawn tasks already scheduled for them still
                // remove them when they fire.
                if (trader.hasMetadata("tradeplusTrader") || isRecordedTrader(trader.getUniqueId())) {
                    removeTrader(trader.getUniqueId(), false);
                }
            }
        }

        private boolean isRecordedTrader(UUID uuid) {
            ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
            // True when the traders section has a key equal to this UUID string.
            return tradersSection != null && tradersSection.contains(uuid.toString());
        }

        /**
         * Fires when a trader or llama enters a world, including chunk loads and fresh spawns;
         * recorded entities get their flags and despawn timing back, and marked ones without an
         * entry are removed.
         */
        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onEntityAddToWorld(EntityAddToWorldEvent event) {
            Entity entity = event.getEntity();

            if (!(entity instanceof WanderingTrader || entity instanceof Llama))
                return;

            ConfigurationSection tradersSection = ConfigManager.getTradersConfig()
                    .getConfigurationSection("traders");
            if (tradersSection == null)
                return;

            // Find if this entity belongs to a config-recorded trader
            String traderUUID = null;
            boolean found = false;
            long despawnTime = 0;

            if (entity instanceof WanderingTrader) {
                String uuidStr = entity.getUniqueId().toString();
                // A trader matches only under its own UUID key and only when the recorded world
                // name equals its current world.
                if (tradersSection.contains(uuidStr)) {
                    // Verify it's in the right world
                    String configWorld = tradersSection.getString(uuidStr + ".world");
                    if (configWorld != null && configWorld.equals(entity.getWorld().getName())) {
                        found = true;
                        traderUUID = uuidStr;
                        despawnTime = tradersSection.getLong(uuidStr + ".despawn_time");

                        // Apply missing metadata if necessary
                        if (!entity.hasMetadata("tradeplusTrader")) {
                            entity.setMetadata("tradeplusTrader", new FixedMetadataValue(plugin, true));
                        }
                    }
                }
            } else if (entity instanceof Llama) {
                String uuidStr = entity.getUniqueId().toString();
                // Every entry's llama list is scanned in order, and the first entry listing this
                // llama decides, even if its world does not match.
                for (String tUuid : tradersSection.getKeys(false)) {
                    List<String> llamas = tradersSection.getStringList(tUuid + ".llamas");
                    if (llamas.contains(uuidStr)) {
                        String configWorld = tradersSection.getString(tUuid + ".world");
                        if (configWorld != null && configWorld.equals(entity.getWorld().getName())) {
                            found = true;
                            traderUUID = tUuid;
                            despawnTime = tradersSection.getLong(tUuid + ".despawn_time");

                            // Apply missing metadata if necessary
                            if (!entity.hasMetadata("traderLlama")) {
                                entity.setMetadata("traderLlama", new FixedMetadataValue(plugin, true));
                            }
                        }
                        // Only the first trader listing this llama is considered
                        break;
                    }
                }
            }

            if (found) {
                log(plugin,
                        "Entity " + entity.getUniqueId() + " recognized from config. Restoring state.");

                // Restore persistence/safety flags
                entity.setPersistent(true);
                // Persistence and no-despawn-when-far flags are set again on every recognised
                // load.
                if (entity instanceof Llama) {
                    ((Llama) entity).setRemoveWhenFarAway(false);
                } else if (entity instanceof WanderingTrader) {
                    ((WanderingTrader) entity).setRemoveWhenFarAway(false);
                }

                // Check if it's already expired (e.g. server restart after despawn time)
                long currentTime = System.currentTimeMillis();
                // Expired entries are removed through removeTrader in a task run on a later tick,
                // taking the trader, every listed llama and the entry; whichever entity triggered
                // it, they all go together.
                if (despawnTime <= currentTime) {
                    log(plugin, "Entity " + entity.getUniqueId() + " loaded but expired. Removing.");
                    String finalTraderUUID = traderUUID;
                    Bukkit.getScheduler().runTask(plugin, () -> removeTrader(UUID.fromString(finalTraderUUID), true));
                } else {
                    // Reschedule despawn
                    long ticksRemaining = (despawnTime - currentTime) / 50L;
                    // Each load schedules another task with the remaining time, for example 60,000
                    // ms left giving 1200 ticks; tasks that fire after the entity or entry is gone
                    // do nothing.
                    scheduleDespawn(plugin, entity, ticksRemaining, traderUUID);
                }
            } else {
                // If it was a ghost (has metadata but not in config), remove it
                if (entity.hasMetadata("tradeplusTrader") || entity.hasMetadata("traderLlama")) {
                    // A trader or llama carrying this plugin's metadata but matching no entry is
                    // removed in a task on a later tick.
                    log(plugin, "Ghost entity " + entity.getUniqueId() + " loaded (no config entry). Removing.");
                    Bukkit.getScheduler().runTask(plugin, () -> entity.remove());
                }
            }
        }
    }
}
