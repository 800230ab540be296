// Stand-in server (stubs/): not the game. It loads the plugin, keeps two flat worlds and Player1, runs ticks
// and performs the console's lines.
package tradeplus.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TraderLlama;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer extends Server {
    private final File dir;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("[to Console] " + message); }
        @Override
        public boolean hasPermission(String permission) { return true; }
        @Override
        public String getName() { return "Console"; }
    };
    public final Player player;
    private JavaPlugin plugin;
    private URL pluginUrl;
    /** When set, `wait` takes real time, 50 ms a tick. */
    public boolean realTime;

    public StandInServer(File dir) {
        this.dir = dir;
        Bukkit.setServer(this);
        worlds.add(new World("world", World.Environment.NORMAL, -64, 320));
        worlds.add(new World("world_nether", World.Environment.NETHER, 0, 256));
        player = new Player(new Location(worlds.get(0), 0.5, 65, 0.5), "Player1");
    }

    public JavaPlugin getPlugin() { return plugin; }

    /** Loads the plugin from its jar (or classes folder) in a class loader of its own, and enables it. */
    public JavaPlugin start(URL url) {
        return enable(new PluginClassLoader(url, StandInServer.class.getClassLoader()));
    }

    /** Reads plugin.yml through the loader, makes the main class and enables it. */
    public JavaPlugin enable(ClassLoader loader) {
        try (InputStream in = loader.getResource("plugin.yml").openStream()) {
            PluginDescriptionFile description = new PluginDescriptionFile((Map<?, ?>) new Yaml().load(in));
            Class<?> main = Class.forName(description.getMain(), true, loader);
            pluginUrl = main.getProtectionDomain().getCodeSource().getLocation();
            JavaPlugin p = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            p.setUp(this, description, new File(dir, "plugins/" + description.getName()), loader);
            print("[Server] Enabling " + description.getName() + " v" + description.getVersion());
            plugin = p;
            try {
                p.onEnable();
            } catch (Throwable t) {
                printError("Error occurred while enabling " + description.getName(), t);
                disable();
            }
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plugin", e);
        }
    }

    /** Disables the plugin: its listeners and tasks go. */
    public void disable() {
        if (plugin == null) return;
        JavaPlugin p = plugin;
        plugin = null;
        print("[Server] Disabling " + p.getName());
        try {
            p.onDisable();
        } catch (Throwable t) {
            printError("Error occurred while disabling " + p.getName(), t);
        }
        getPluginManager().unregisterAll(p);
        getScheduler().cancelTasks(p);
        ClassLoader loader = p.getClass().getClassLoader();
        if (loader instanceof PluginClassLoader) {
            try {
                ((URLClassLoader) loader).close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Player1 joins `world`. */
    public void join() {
        players.add(player);
        player.getWorld().addEntity(player);
        print("[Server] Player1 joined the game");
    }

    public void tick() { getScheduler().tick(); }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** As on a server restart: the plugin goes, metadata is lost, the plugin comes back, the entities are added again. */
    public void restart() {
        disable();
        List<Entity> all = new ArrayList<>();
        for (World w : worlds) all.addAll(w.getEntities());
        for (Entity e : all) e.clearMetadata();
        start(pluginUrl);
        // Entities that the plugin removed while it started stay out.
        for (Entity e : all) if (e.isValid()) e.getWorld().addEntity(e);
    }

    public void stop() {
        getScheduler().awaitAsync();
        tick();
        disable();
        print("[Server] Stopped");
    }

    /** Performs one console line and prints what it causes. */
    public void perform(String line) {
        print("> " + line);
        String text = line.trim();
        if (text.isEmpty()) return;
        String[] w = text.split("\\s+");
        try {
            switch (w[0]) {
                case "op", "deop" -> {
                    player.setOp(w[0].equals("op"));
                    print("[Server] " + (player.isOp() ? "Made Player1 a server operator" : "Made Player1 no longer a server operator"));
                }
                // A trailing space asks for the next argument, so it is kept.
                case "tab" -> print("Completions: " + complete(line.stripLeading().substring(3).stripLeading().replaceFirst("^/", "")));
                case "view" -> printView();
                case "click" -> click(Integer.parseInt(w[1]), w.length > 2 ? ClickType.valueOf(w[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                case "drag" -> drag(Arrays.copyOfRange(w, 1, w.length));
                case "cursor" -> {
                    player.setItemOnCursor(new ItemStack(Material.valueOf(w[1].toUpperCase(Locale.ROOT)), w.length > 2 ? Integer.parseInt(w[2]) : 1));
                    print("Cursor: " + player.getItemOnCursor());
                }
                case "close" -> player.closeInventory();
                case "chat" -> chat(text.substring(4).trim());
                case "tp" -> {
                    World world = getWorld(w[1]);
                    if (world == null) {
                        print("No world " + w[1]);
                        return;
                    }
                    player.teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                    print("Player1 is at " + player.getLocation());
                }
                case "entities" -> printEntities();
                case "natural" -> natural();
                case "interact", "mount", "tame", "kill" -> act(w[0], UUID.fromString(w[1]));
                case "wait" -> {
                    int n = (int) Math.round(Double.parseDouble(w[1]) * 20);
                    for (int i = 0; i < n; i++) {
                        tick();
                        if (realTime) Thread.sleep(50);
                    }
                }
                case "restart" -> restart();
                case "stop" -> stop();
                default -> {
                    if (text.startsWith("/")) dispatch(player, text.substring(1));
                    else dispatch(console, text);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            print("Cannot do that: " + e);
        }
    }

    private PluginCommand command(String name) {
        return plugin == null ? null : plugin.getCommands().get(name.toLowerCase(Locale.ROOT));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand cmd = command(parts[0]);
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            if (!cmd.getExecutor().onCommand(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length)))
                sender.sendMessage(cmd.getUsage());
        } catch (Throwable t) {
            printError("Unhandled exception executing command '" + commandLine + "'", t);
        }
    }

    private List<String> complete(String commandLine) {
        String[] parts = commandLine.split(" +", -1);
        PluginCommand cmd = command(parts[0]);
        if (parts.length < 2 || cmd == null || cmd.getTabCompleter() == null) return new ArrayList<>();
        return cmd.getTabCompleter().onTabComplete(player, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void printView() {
        InventoryView v = player.getOpenInventory();
        print("View: " + v.getTitle());
        for (int i = 0; i < v.countSlots(); i++) {
            ItemStack item = v.getItem(i);
            if (item != null) print("  slot " + i + ": " + item);
        }
        print("  cursor: " + (player.getItemOnCursor() == null ? "empty" : player.getItemOnCursor()));
    }

    /** Fires the click; when nobody cancels it, the cursor's item and the slot's swap. */
    private void click(int slot, ClickType type) {
        InventoryView v = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(v, slot, type);
        call(event);
        if (!event.isCancelled() && slot >= 0 && slot < v.countSlots()) {
            ItemStack inSlot = v.getItem(slot);
            v.setItem(slot, player.getItemOnCursor());
            player.setItemOnCursor(inSlot);
        }
        print("Click " + slot + " " + type + (event.isCancelled() ? ": cancelled" : ": done"));
    }

    /** Fires the drag; when nobody cancels it, the cursor's items are shared out over the slots. */
    private void drag(String[] slots) {
        InventoryView v = player.getOpenInventory();
        Set<Integer> raw = new LinkedHashSet<>();
        for (String s : slots) raw.add(Integer.parseInt(s));
        InventoryDragEvent event = new InventoryDragEvent(v, raw);
        call(event);
        ItemStack cursor = player.getItemOnCursor();
        if (!event.isCancelled() && cursor != null && !raw.isEmpty()) {
            int each = Math.max(1, cursor.getAmount() / raw.size());
            int left = cursor.getAmount();
            for (int slot : raw) {
                if (left <= 0 || v.getItem(slot) != null) continue;
                ItemStack part = cursor.clone();
                part.setAmount(Math.min(each, left));
                v.setItem(slot, part);
                left -= part.getAmount();
            }
            cursor.setAmount(left);
            player.setItemOnCursor(left > 0 ? cursor : null);
        }
        print("Drag " + raw + (event.isCancelled() ? ": cancelled" : ": done"));
    }

    /** AsyncPlayerChatEvent runs off the main thread; text nobody cancelled is shown to all. */
    private void chat(String message) throws InterruptedException {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message);
        Thread t = new Thread(() -> {
            call(event);
            if (!event.isCancelled()) print("<" + player.getName() + "> " + message);
        }, "chat");
        t.start();
        t.join();
    }

    private void printEntities() {
        for (World w : worlds) {
            for (Entity e : w.getEntities()) {
                Location l = e.getLocation();
                StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "%s %s %s %.2f %.2f %.2f",
                        e.getUniqueId(), e.getClass().getSimpleName(), w.getName(), l.getX(), l.getY(), l.getZ()));
                if (e.getCustomName() != null) sb.append(" name=\"").append(e.getCustomName()).append('"');
                sb.append(" meta=").append(e.getMetadataKeys());
                if (e instanceof Llama) {
                    Llama llama = (Llama) e;
                    sb.append(" tamed=").append(llama.isTamed());
                    sb.append(" leash=").append(llama.getLeashHolder() == null ? "none" : llama.getLeashHolder().getUniqueId());
                    sb.append(" decor=").append(llama.getInventory().getDecor() == null ? "none" : llama.getInventory().getDecor());
                }
                print(sb.toString());
                if (e instanceof WanderingTrader) {
                    for (MerchantRecipe r : ((WanderingTrader) e).getRecipes())
                        print("  recipe: " + r.getResult() + " for " + r.getIngredients() + " max_uses=" + r.getMaxUses());
                }
            }
        }
    }

    /** A wandering trader and two trader llamas, leashed to it, spawn by themselves beside Player1. */
    private void natural() {
        World w = player.getWorld();
        Location at = player.getLocation().add(3, 0, 0);
        WanderingTrader trader = w.spawn(at, WanderingTrader.class, CreatureSpawnEvent.SpawnReason.NATURAL);
        print("natural WanderingTrader " + trader.getUniqueId() + (trader.isValid() ? " came" : " was cancelled"));
        for (int i = 0; i < 2; i++) {
            TraderLlama llama = w.spawn(at.clone().add(1, 0, i), TraderLlama.class, CreatureSpawnEvent.SpawnReason.NATURAL);
            if (llama.isValid() && trader.isValid()) llama.setLeashHolder(trader);
            print("natural TraderLlama " + llama.getUniqueId() + (llama.isValid() ? " came" : " was cancelled"));
        }
    }

    private void act(String what, UUID uuid) {
        Entity e = getEntity(uuid);
        if (e == null) {
            print("No entity " + uuid);
            return;
        }
        switch (what) {
            case "interact" -> {
                PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, e);
                call(event);
                print("Interact " + (event.isCancelled() ? "cancelled" : "done"));
            }
            case "mount" -> {
                EntityMountEvent event = new EntityMountEvent(player, e);
                call(event);
                print("Mount " + (event.isCancelled() ? "cancelled" : "done"));
            }
            case "tame" -> {
                EntityTameEvent event = new EntityTameEvent((LivingEntity) e, player);
                call(event);
                if (!event.isCancelled() && e instanceof Llama) {
                    ((Llama) e).setTamed(true);
                    ((Llama) e).setOwner(player);
                }
                print("Tame " + (event.isCancelled() ? "cancelled" : "done"));
            }
            default -> {
                List<ItemStack> drops = new ArrayList<>();
                if (e instanceof Llama) {
                    drops.add(new ItemStack(Material.LEATHER));
                    ItemStack decor = ((Llama) e).getInventory().getDecor();
                    if (decor != null) drops.add(decor.clone());
                }
                call(new EntityDeathEvent((LivingEntity) e, drops));
                e.die();
                print("Drops: " + drops);
            }
        }
    }

    private void call(Event event) { getPluginManager().callEvent(event); }
}
