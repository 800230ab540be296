/*
 * Checks the plugin's startup and its /tr and /ex commands through a StandIn server that is booted
 * fresh before each test. Tests send console lines, some as Player1 and some from the console,
 * then read the output lines, the entities in world and the YAML files. Spawn tests read the new
 * trader back with lastTrader, which relies on the world listing entities in spawn order.
 */
package valdarel.tradeplus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir
    File dir;
    StandIn s;

    @BeforeEach
    void start() {
        // A new server and plugin for each test, in that test's own temp directory.
        s = new StandIn(dir);
    }

    private static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    /** The trader that the last command spawned. */
    private static WanderingTrader lastTrader() {
        List<Entity> all = Bukkit.getWorld("world").getEntities();
        all.removeIf(e -> !(e instanceof WanderingTrader));
        // The last WanderingTrader in the list, or null when there is none.
        return all.isEmpty() ? null : (WanderingTrader) all.get(all.size() - 1);
    }

    private static List<Material> offers(WanderingTrader t) {
        // Only result materials are compared, so counts and ingredients are ignored.
        return t.getRecipes().stream().map(r -> r.getResult().getType()).collect(Collectors.toList());
    }

    @Test
    void enableWritesFilesWiresCommandsAndLogsLicenceFailure() throws Exception {
        // All four data files exist right after enabling.
        for (String name : new String[] {"config.yml", "menu.yml", "random.yml", "traders.yml"})
            assertTrue(s.file(name).isFile(), name);
        assertNotNull(s.server.getPlugin().getCommand("tr").getExecutor());
        assertNotNull(s.server.getPlugin().getCommand("tr").getTabCompleter());
        assertNotNull(s.server.getPlugin().getCommand("ex").getExecutor());
        // Listeners are found through the private handlers field of the server's PluginManager and
        // matched by class name in its string form.
        Field handlers = PluginManager.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        String listeners = handlers.get(s.server.getPluginManager()).toString();
        for (String l : new String[] {"VanillaTraderSpawnListener.", "AdminMenu.", "TraderLlamaListener."})
            assertTrue(listeners.contains(l), l);
        // With no valid key, startup logs the failed licence check.
        assertTrue(has(s.server.getOutput(), "License verification failed"));
    }

    @Test
    void spawnPlacesNamedTraderWithTradesLeashedLlamasAndEntry() {
        // Only an admin spawns.
        assertTrue(has(s.run("/tr spawn 100"), "Insufficient permissions."));
        assertNull(lastTrader());
        // Arguments are chance 100, x five blocks from the player, the player's own y, z 10,
        // radius 0, template merchant, trade fresh_bread and 2 llamas.
        List<String> out = s.run("op Player1", "/tr spawn 100 ~5 ~ 10 0 merchant fresh_bread 2");
        assertTrue(has(out, "Custom trader spawned!"), out.toString());
        WanderingTrader t = lastTrader();
        // The relative ~5 lands at 5.5, while the absolute z of 10 stays 10.0.
        assertEquals(5.5, t.getLocation().getX());
        assertEquals(65.0, t.getLocation().getY());
        assertEquals(10.0, t.getLocation().getZ());
        assertEquals("§6Travelling Merchant", t.getCustomName());
        assertTrue(t.hasMetadata("tradeplusTrader"));
        List<Entity> llamas = Bukkit.getWorld("world").getEntities();
        llamas.removeIf(e -> !(e instanceof Llama));
        // The llama count matches the last argument.
        assertEquals(2, llamas.size());
        YamlConfiguration entry = s.yml("traders.yml");
        String key = "traders." + t.getUniqueId();
        assertEquals("world", entry.getString(key + ".world"));
        assertEquals(5.5, entry.getDouble(key + ".x"));
        assertEquals(10.0, entry.getDouble(key + ".z"));
        for (Entity e : llamas) {
            assertTrue(e.hasMetadata("traderLlama"));
            // Each llama is leashed to the trader and listed under the trader's traders.yml entry.
            assertSame(t, ((Llama) e).getLeashHolder());
            assertTrue(entry.getStringList(key + ".llamas").contains(e.getUniqueId().toString()));
        }
        // A named trade is the only one kept, from the template's trades and the global ones alike.
        assertEquals(List.of(Material.BREAD), offers(t));
    }

    @Test
    void spawnWithAbsoluteCoordinatesRadiusAndNoTemplate() {
        // Radius 3 places the trader at an offset from 20, 65, -20, and mending_book is the only
        // trade kept.
        s.run("op Player1", "/tr spawn 100 20 65 -20 3 none mending_book 1");
        WanderingTrader t = lastTrader();
        double d = Math.hypot(t.getLocation().getX() - 20, t.getLocation().getZ() + 20);
        // The distance is measured in X and Z only and must lie in (0, 3].
        assertTrue(d > 0 && d <= 3, "offset " + d);
        assertEquals(65.0, t.getLocation().getY());
        // Template none sets no custom name.
        assertNull(t.getCustomName());
        assertEquals(List.of(Material.ENCHANTED_BOOK), offers(t));
        // Player1 is still an operator from the earlier line. Random picks merchant here.
        s.run("/tr spawn 100 -30 65 -30 0 random");
        assertEquals("§6Travelling Merchant", lastTrader().getCustomName());
        // With no trade named, the template's trade comes first, then the global ones.
        assertEquals(List.of(Material.GOLDEN_APPLE, Material.DIAMOND_SWORD, Material.ENCHANTED_BOOK), offers(lastTrader()).subList(0, 3));
        // The console, using no slash, is refused the spawn.
        assertTrue(has(s.run("tr spawn 100"), "only available to players"));
    }

    @Test
    void templatesListsEachTemplate() {
        List<String> out = s.run("tr templates");
        assertTrue(has(out, "merchant"), out.toString());
        assertTrue(has(out, "Display name: &6Travelling Merchant"), out.toString());
    }

    @Test
    void reloadTakesUpEditedConfig() throws Exception {
        YamlConfiguration c = s.yml("config.yml");
        // A template added to the file becomes listable after the reload.
        c.set("trader_templates.smith.name", "Smith");
        c.save(s.file("config.yml"));
        assertTrue(has(s.run("tr reload"), "Configuration reloaded!"));
        assertTrue(has(s.run("tr templates"), "smith"));
    }

    @Test
    void menuOpensForOperatorOnly() {
        assertTrue(has(s.run("/tr"), "Insufficient permissions."));
        assertTrue(has(s.run("/tr menu"), "Insufficient permissions."));
        // Before any menu opens, the player's view is the default crafting inventory.
        assertTrue(has(s.run("view"), "View: Crafting"));
        assertTrue(has(s.run("op Player1", "/tr", "view"), "View: TradePlus: Admin Menu"));
        // /tr menu opens the same menu as /tr.
        assertTrue(has(s.run("close", "/tr menu", "view"), "View: TradePlus: Admin Menu"));
    }

    @Test
    void tabCompletesSubcommandsAndSpawnArguments() {
        String subs = s.run("tab /tr ").toString();
        assertTrue(subs.contains("spawn") && subs.contains("reload") && subs.contains("menu"), subs);
        assertTrue(has(s.run("tab /tr re"), "Completions: [reload]"));
        // The first spawn argument offers only 100.
        assertTrue(has(s.run("tab /tr spawn "), "Completions: [100]"));
        // Coordinate completions offer ~ and then the player's current x, y and z.
        assertTrue(has(s.run("tab /tr spawn 100 "), "Completions: [~, 0.0, 65.0, 0.0]"));
        String templates = s.run("tab /tr spawn 100 ~ ~ ~ 1 ").toString();
        for (String w : new String[] {"random", "none", "merchant", "fresh_bread"})
            assertTrue(templates.contains(w), templates);
        // After a template name, trade names are completed in exactly this order.
        assertTrue(has(s.run("tab /tr spawn 100 ~ ~ ~ 1 merchant "),
                "Completions: [travellers_blade, mending_book, mystery_treasure, fresh_bread]"));
        // The llama count offers 1 to 3.
        assertTrue(has(s.run("tab /tr spawn 100 ~ ~ ~ 1 merchant fresh_bread "), "Completions: [1, 2, 3]"));
    }

    @Test
    void licenceCommandChecksThenRefusesUnreachableCode() {
        List<String> out = s.run("/ex CODE");
        int checking = out.indexOf("[to Player1] §eПроверка лицензии...");
        assertTrue(checking >= 0, out.toString());
        // The refusal has to appear after the checking line, because the licence answer arrives
        // through a later scheduled task that run lets complete.
        assertTrue(has(out.subList(checking, out.size()), "Неверный лицензионный код"), out.toString());
    }
}
