/*
 * Reads the plugin's main config into public static fields that other classes read directly,
 * turning hour, minute and second settings into server ticks and building a map of trader
 * templates. It also makes sure traders.yml exists in the data folder, loads it, and can save it
 * again off the main thread. init must run before any field or getTradersConfig is used. reload
 * reads the config from disk again, repeats init, then reloads menu settings and resets the spawn
 * timer.
 */
package valdarel.tradeplus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    // Logging and Debug
    public static boolean logs = false;
    public static boolean debug = false;

    // General Spawn Settings
    public static boolean spawnAroundPlayers = true;

    // Timings (in Ticks) and Units
    public static long appearanceTimeTicks;
    public static long despawnTimeTicks;
    public static int radiusMin;
    public static int radiusMax;
    public static List<String> worlds;
    public static int limitMin;
    public static int limitMax;
    public static int numberOfLlamasMin;
    public static int numberOfLlamasMax;
    public static int spawnChance;

    // Safety Check
    public static boolean safeSpawnCheck;
    public static boolean removeVanilla;

    // Trade Settings
    public static boolean useGlobalTrades = true;
    public static ConfigurationSection tradesSection;

    // Spawning and Appearance Behavior
    public static boolean vanillaTrades;
    public static String spawnMode = "vanilla";
    public static boolean customLlamas = false;

    // Time Units (Defaults)
    public static String appearanceUnit = "minutes";
    public static String despawnUnit = "minutes";

    // Trader Templates
    public static Map<String, TraderTemplate> traderTemplates = new HashMap<>();

    /**
     * Holds one entry from trader_templates. nbt and trades are null when the template has no such
     * subsection. trades is not final, so it can be replaced after loading.
     */
    public static class TraderTemplate {
        public final String name;
        public final ConfigurationSection nbt;
        public ConfigurationSection trades;

        public TraderTemplate(String name, ConfigurationSection nbt, ConfigurationSection trades) {
            this.name = name;
            this.nbt = nbt;
            this.trades = trades;
        }
    }

    private static File tradersFile;
    private static FileConfiguration tradersConfig;

    /**
     * Every key is read with a default, so missing keys do not fail. Some defaults here differ
     * from the field initialisers and win once init runs: spawnMode starts as "vanilla" but
     * becomes "custom" when the key is absent.
     */
    public static void init(JavaPlugin plugin) {
        FileConfiguration config = plugin.getConfig();

        // Logging and Debug
        logs = config.getBoolean("logs", false);
        debug = config.getBoolean("debug", false);

        // General Spawn Settings
        spawnAroundPlayers = config.getBoolean("spawn_around_players", true);

        // Appearance Time
        int appHours = config.getInt("appearance.time.hours");
        int appMinutes = config.getInt("appearance.time.minutes");
        int appSeconds = config.getInt("appearance.time.seconds");
        // Multiplying by 20L makes the result a long. For example, 1 h 2 min 3 s gives (3600 + 120
        // + 3) × 20 = 74460 ticks.
        appearanceTimeTicks = (appHours * 3600 + appMinutes * 60 + appSeconds) * 20L;
        appearanceUnit = config.getString("appearance.unit", "minutes").toLowerCase();

        // Despawn Time
        int despawnHours = config.getInt("despawn.time.hours");
        int despawnMinutes = config.getInt("despawn.time.minutes");
        int despawnSeconds = config.getInt("despawn.time.seconds");
        despawnTimeTicks = (despawnHours * 3600 + despawnMinutes * 60 + despawnSeconds) * 20L;
        // A despawn time of zero or less, including all three keys missing, falls back to 24000
        // ticks. That is 20 minutes at 20 ticks per second.
        if (despawnTimeTicks <= 0) {
            plugin.getLogger().warning("Despawn time is 0 or negative! Using default 20 minutes (24000 ticks).");
            despawnTimeTicks = 24000L; // 20 minutes default
        }
        despawnUnit = config.getString("despawn.unit", "minutes").toLowerCase();

        // Radius
        radiusMin = config.getInt("radius.min", 1);
        radiusMax = config.getInt("radius.max", 60);

        // Worlds
        worlds = config.getStringList("world");

        // Limit
        limitMin = config.getInt("limit.min", 1);
        limitMax = config.getInt("limit.max", 1);

        // Number of Llamas
        numberOfLlamasMin = config.getInt("number_of_llamas.min", 1);
        numberOfLlamasMax = config.getInt("number_of_llamas.max", 1);

        // Spawn Chance
        spawnChance = config.getInt("chance", 100);

        // Safety Check
        safeSpawnCheck = config.getBoolean("safe_spawn_check", true);
        removeVanilla = config.getBoolean("remove_the_vanilla", false);

        // Spawning Logic
        spawnMode = config.getString("spawn.mode", "custom");
        // customLlamas is true only when the mode equals "custom", ignoring case, so any other
        // value counts as non-custom.
        customLlamas = "custom".equalsIgnoreCase(spawnMode);

        // Trader Templates
        traderTemplates = new HashMap<>();
        ConfigurationSection templatesSection = config.getConfigurationSection("trader_templates");
        if (templatesSection != null) {
            for (String templateName : templatesSection.getKeys(false)) {
                ConfigurationSection templateSection = templatesSection.getConfigurationSection(templateName);
                if (templateSection != null) {
                    // Name
                    String name = templateSection.getString("name", "");
                    // Blank names, a literal "[]" and "none" in any case all become the empty
                    // string. For example, "  " or "NONE" is stored as "".
                    if (name == null || name.trim().isEmpty() || name.equals("[]") || name.equalsIgnoreCase("none")) {
                        name = "";
                    }
                    // NBT
                    ConfigurationSection nbt = templateSection.getConfigurationSection("nbt");
                    // Trades
                    ConfigurationSection trades = templateSection.getConfigurationSection("trades");
                    traderTemplates.put(templateName, new TraderTemplate(name, nbt, trades));
                }
            }
        }

        // Trades and Appearance
        vanillaTrades = config.getBoolean("vanilla_trades", false);
        useGlobalTrades = config.getBoolean("useGlobalTrades", true);

        tradesSection = config.getConfigurationSection("trades");
        // createSection only adds the section in memory, so callers always get a non-null
        // tradesSection, but nothing is written to disk here.
        if (tradesSection == null) {
            tradesSection = config.createSection("trades");
        }
        // Traders config
        tradersFile = new File(plugin.getDataFolder(), "traders.yml");
        if (!tradersFile.exists()) {
            // Passing false copies the bundled default only when the file is missing, so an
            // admin's edited traders.yml is never overwritten.
            plugin.saveResource("traders.yml", false);
        }
        tradersConfig = YamlConfiguration.loadConfiguration(tradersFile);
    }

    /**
     * reloadConfig must come first so that init sees the values now on disk rather than the cached
     * ones.
     */
    public static void reload(JavaPlugin plugin) {
        plugin.reloadConfig();
        init(plugin);
        tradersConfig = YamlConfiguration.loadConfiguration(tradersFile);
        // Reload menus and editor items
        MenuConfigManager.load(plugin);
        // Refresh any tasks that depend on appearance timing
        TraderManager.resetSpawnTimer();
    }

    public static FileConfiguration getTradersConfig() {
        return tradersConfig;
    }

    /**
     * The write runs on an async scheduler thread, so the method returns before the file is
     * written. An IOException is only logged, and the caller is not told.
     */
    public static void saveTradersConfig() {
        Bukkit.getScheduler().runTaskAsynchronously(Tradeplus.getInstance(), () -> {
            try {
                tradersConfig.save(tradersFile);
            } catch (IOException e) {
                Tradeplus.getInstance().getLogger().severe("Failed to save traders.yml: " + e.getMessage());
            }
        });
    }
}
