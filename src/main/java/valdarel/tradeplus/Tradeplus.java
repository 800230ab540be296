/*
 * Plugin entry point. On enable it records the instance returned by getInstance, loads random.yml,
 * the menu config and the main config, runs the update and license checks, registers the /tr and
 * /ex commands and two listeners, and starts the trader schedule.
 */
package valdarel.tradeplus;

import valdarel.tradeplus.util.PluginGuard;

import org.bukkit.plugin.java.JavaPlugin;

public final class Tradeplus extends JavaPlugin {

    private static Tradeplus instance;
    private PluginGuard pluginGuard;

    @Override
    public void onEnable() {
        // Assigned first so that anything reaching the plugin through getInstance() during or
        // after enabling finds it; it is null before onEnable.
        instance = this;
        RandomPlaceholderManager.loadConfig(this);
        MenuConfigManager.load(this);
        saveDefaultConfig();
        ConfigManager.init(this);
        pluginGuard = new PluginGuard(
            this,
            "TradePlus",
            "YOUR_PROJECT_ID",
            "https://license-server.example/keys/keys.json"
        );
        pluginGuard.checkUpdates();
        
        // The result comes back through a callback. A failed check is only logged, and the rest of
        // onEnable continues.
        pluginGuard.verifyLicense(null, isValid -> {
            if (!isValid) {
                getLogger().severe("License verification failed! Plugin functionality may be limited.");
            }
        });
        
        // getCommand returns null for commands not declared in plugin.yml, so tr and ex must be
        // declared there.
        getCommand("tr").setExecutor(new TraderCommand());
        getCommand("tr").setTabCompleter(new TraderTabCompleter());
        getCommand("ex").setExecutor(new LicenseCommand(pluginGuard));
        this.getServer().getPluginManager().registerEvents(new VanillaTraderSpawnListener(), this);
        this.getServer().getPluginManager().registerEvents(new AdminMenu(), this);

        TraderManager.startScheduledTask(this);

        getLogger().info("Tradeplus enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("Tradeplus disabled!");
    }

    public static Tradeplus getInstance() {
        return instance;
    }
}
