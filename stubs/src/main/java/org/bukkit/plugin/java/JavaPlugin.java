// Stand-in for Bukkit's API (stubs/): a plugin's data folder, config.yml, resources, commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Stand-in: called by the stand-in server's loader before onEnable. */
    public final void setUp(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        description.getCommandUsages().forEach((name, usage) -> commands.put(name, new PluginCommand(name, usage)));
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        String prefix = "[" + description.getName() + "] ";
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel().getName() + ": ";
                server.print(prefix + level + r.getMessage());
            }
            @Override
            public void flush() { }
            @Override
            public void close() { }
        });
    }

    public void onEnable() { }
    public void onDisable() { }

    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public PluginDescriptionFile getDescription() { return description; }
    @Override
    public String getName() { return description.getName(); }
    public Logger getLogger() { return logger; }
    /**
     * The lookup here uses the exact name; Bukkit lowercases the name and also tries the
     * plugin-prefixed form.
     */
    public PluginCommand getCommand(String name) { return commands.get(name); }
    /** Stand-in: the commands from plugin.yml. */
    public Map<String, PluginCommand> getCommands() { return commands; }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Only the file on disk is read; Bukkit also sets the jar's config.yml as the defaults.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies the resource out of the plugin's jar into the data folder. */
    public void saveResource(String name, boolean replace) {
        URL url = loader.getResource(name);
        if (url == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
        File out = new File(dataFolder, name);
        // An existing file is skipped silently here; Bukkit logs a warning that it already exists.
        if (out.exists() && !replace) return;
        try (InputStream in = url.openStream()) {
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + name + ": " + e.getMessage());
        }
    }
}
