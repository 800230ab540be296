// Stand-in for Bukkit's API (stubs/): the server's worlds, players, listeners and scheduler.
package org.bukkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    protected final List<World> worlds = new ArrayList<>();
    protected final List<Player> players = new ArrayList<>();
    private final List<String> output = new ArrayList<>();

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (World w : worlds) {
            Entity e = w.getEntity(uuid);
            if (e != null) return e;
        }
        return null;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player p : players) if (p.isOnline()) online.add(p);
        return online;
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // No size check here; Bukkit requires a multiple of 9 from 9 to 54 and throws otherwise.
        return new Inventory(holder, size, title);
    }

    /** Stand-in: prints a line to the console and keeps it. */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
        }
        System.out.println(line);
    }

    /** Stand-in: prints an error with its stack trace. */
    public void printError(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        print(message + ": " + trace.toString().trim());
    }

    /** Stand-in: every line printed so far. */
    public List<String> getOutput() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }
}
