/*
 * Checks the trader lifecycle end to end: timed appearance around players or per configured world,
 * despawn with llamas and traders.yml entries, restoring traders from traders.yml at enable,
 * protection of trader llamas, and cancelling natural traders. Most tests build StandIn straight
 * on the temp directory and change config.yml through config, whose edits take effect only after a
 * restart or tr reload command. all filters a world's entity snapshot by type, and entries reads
 * the trader UUID keys of traders.yml.
 */
package valdarel.tradeplus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.WanderingTrader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TraderLifecycleTest {
    @TempDir
    File dir;

    private static void config(StandIn s, String path, Object value) throws Exception {
        YamlConfiguration c = s.yml("config.yml");
        c.set(path, value);
        c.save(s.file("config.yml"));
    }

    private static List<Entity> all(String world, Class<?> type) {
        // World.getEntities returns a copy, so removeIf never touches the world; the order is the
        // order in which entities were added.
        List<Entity> list = Bukkit.getWorld(world).getEntities();
        list.removeIf(e -> !type.isInstance(e));
        return list;
    }

    private static Set<String> entries(StandIn s) {
        // getConfigurationSection gives null when there is no traders section, so this throws
        // then.
        return s.yml("traders.yml").getConfigurationSection("traders").getKeys(false);
    }

    private static String line(List<String> out, String start) {
        // Falls back to "none: " plus the whole output, so a failing assertion prints what was
        // output instead of failing on null.
        return out.stream().filter(l -> l.startsWith(start)).findFirst().orElse("none: " + out);
    }

    @Test
    void cycleSpawnsAroundPlayerOnlyInConfiguredWorlds() throws Exception {
        StandIn s = new StandIn(dir);
        // With appearance every second there is no trader right after the restart, and one after
        // 1.1 s. It stands 8 to 42 blocks horizontally from x 0.5, z 0.5, with one llama and a
        // traders.yml entry under its UUID.
        config(s, "appearance.time.minutes", 0);
        config(s, "appearance.time.seconds", 1);
        s.run("restart");
        assertTrue(all("world", WanderingTrader.class).isEmpty());
        s.run("wait 1.1");
        List<Entity> traders = all("world", WanderingTrader.class);
        assertEquals(1, traders.size());
        WanderingTrader t = (WanderingTrader) traders.get(0);
        double d = Math.hypot(t.getLocation().getX() - 0.5, t.getLocation().getZ() - 0.5);
        assertTrue(d >= 8 && d <= 42, "distance " + d);
        assertEquals(1, all("world", Llama.class).size());
        assertEquals(Set.of(t.getUniqueId().toString()), entries(s));

        // No trader appears in world_nether during two seconds there, and the overworld keeps
        // exactly one.
        s.run("tp world_nether 0.5 65 0.5", "wait 2");
        assertTrue(all("world_nether", WanderingTrader.class).isEmpty());
        assertEquals(1, all("world", WanderingTrader.class).size());

        // Not around players: a configured world with nobody in it still gets its trader.
        config(s, "spawn_around_players", false);
        config(s, "world", List.of("world_nether"));
        // The restart applies both edits; the overworld still holds its earlier trader, so its
        // count stays 1.
        s.run("tp world 0.5 65 0.5", "restart", "wait 1.1");
        assertEquals(1, all("world_nether", WanderingTrader.class).size());
        assertEquals(1, all("world", WanderingTrader.class).size());
    }

    @Test
    void despawnRemovesTraderLlamasAndEntry() throws Exception {
        StandIn s = new StandIn(dir);
        // Despawn after one second: the spawn command yields a trader with two llamas, and 20
        // ticks later the trader, both llamas and its entry are gone.
        config(s, "despawn.time.minutes", 0);
        config(s, "despawn.time.seconds", 1);
        s.run("op Player1", "tr reload", "/tr spawn 100 ~ ~ ~ 0 none fresh_bread 2");
        assertEquals(1, all("world", WanderingTrader.class).size());
        assertEquals(2, all("world", Llama.class).size());
        s.server.ticks(20);
        assertTrue(all("world", WanderingTrader.class).isEmpty());
        assertTrue(all("world", Llama.class).isEmpty());
        assertTrue(entries(s).isEmpty());
    }

    @Test
    void enableRestoresMissingTraderAndDropsExpiredEntry() throws Exception {
        // A first start and stop creates the data folder. traders.yml is then written by hand with
        // a live entry due in ten minutes, whose one llama UUID matches no entity, and an entry
        // with no coordinates that expired a second ago.
        new StandIn(dir).server.stop();
        YamlConfiguration y = new YamlConfiguration();
        String live = UUID.randomUUID().toString(), expired = UUID.randomUUID().toString();
        long until = System.currentTimeMillis() + 600_000;
        y.set("traders." + live + ".world", "world");
        y.set("traders." + live + ".x", 12.5);
        y.set("traders." + live + ".y", 65.0);
        y.set("traders." + live + ".z", -7.5);
        y.set("traders." + live + ".despawn_time", until);
        y.set("traders." + live + ".llamas", List.of(UUID.randomUUID().toString()));
        y.set("traders." + expired + ".world", "world");
        y.set("traders." + expired + ".despawn_time", System.currentTimeMillis() - 1000);
        y.save(new File(dir, "plugins/TradePlus/traders.yml"));

        // At enable the live entry is respawned at its saved coordinates and re-keyed to the new
        // trader's UUID with despawn_time kept. A new llama, leashed to the trader, takes the
        // unknown one's place, and the expired entry is dropped.
        StandIn s = new StandIn(dir);
        List<Entity> traders = all("world", WanderingTrader.class);
        assertEquals(1, traders.size());
        Entity t = traders.get(0);
        assertEquals(12.5, t.getLocation().getX());
        assertEquals(65.0, t.getLocation().getY());
        assertEquals(-7.5, t.getLocation().getZ());
        String key = t.getUniqueId().toString();
        assertEquals(Set.of(key), entries(s));
        YamlConfiguration saved = s.yml("traders.yml");
        assertEquals(until, saved.getLong("traders." + key + ".despawn_time"));
        Llama llama = (Llama) all("world", Llama.class).get(0);
        assertSame(t, llama.getLeashHolder());
        assertEquals(List.of(llama.getUniqueId().toString()), saved.getStringList("traders." + key + ".llamas"));

        // A trader that expires while the server is down goes with its llamas at the next start.
        s.run("op Player1", "/tr spawn 100 ~ ~ ~ 0 none fresh_bread 2");
        YamlConfiguration y2 = s.yml("traders.yml");
        for (String k : y2.getConfigurationSection("traders").getKeys(false))
            if (!k.equals(key)) y2.set("traders." + k + ".despawn_time", 1000);
        y2.save(s.file("traders.yml"));
        s.run("restart");
        // The earlier trader and llama survive the restart as the same objects, while the expired
        // trader and both of its llamas are removed.
        assertEquals(List.of(t), all("world", WanderingTrader.class));
        assertEquals(List.of(llama), all("world", Llama.class));
        assertEquals(Set.of(key), entries(s));
    }

    @Test
    void llamaGuardsDeathsAndTagsAfterRestart() {
        // A trader llama refuses interact, mount and tame, and drops leather but no carpet when
        // killed. After a restart the other llama keeps its traderLlama tag, the trader keeps its
        // tradeplusTrader metadata and the guards still hold. Killing the trader empties
        // traders.yml.
        StandIn s = new StandIn(dir);
        s.run("op Player1", "/tr spawn 100 ~ ~ ~ 0 none fresh_bread 2");
        Entity trader = all("world", WanderingTrader.class).get(0);
        List<Entity> llamas = all("world", Llama.class);
        String first = llamas.get(0).getUniqueId().toString();
        assertTrue(s.run("interact " + first).contains("Interact cancelled"));
        assertTrue(s.run("mount " + first).contains("Mount cancelled"));
        assertTrue(s.run("tame " + first).contains("Tame cancelled"));
        String drops = line(s.run("kill " + first), "Drops:");
        assertTrue(drops.contains("LEATHER") && !drops.contains("CARPET"), drops);

        s.run("restart");
        Entity second = llamas.get(1);
        assertTrue(line(s.run("entities"), second.getUniqueId().toString()).contains("traderLlama"));
        assertTrue(trader.hasMetadata("tradeplusTrader"));
        assertTrue(s.run("interact " + second.getUniqueId()).contains("Interact cancelled"));

        s.run("kill " + trader.getUniqueId());
        assertTrue(entries(s).isEmpty());
    }

    @Test
    void removeTheVanillaCancelsNaturalTraders() throws Exception {
        StandIn s = new StandIn(dir);
        // The natural command reports three natural trader spawns: with remove_the_vanilla true
        // all three are cancelled, with false all three come. Each change needs tr reload to
        // apply.
        config(s, "remove_the_vanilla", true);
        List<String> off = s.run("tr reload", "natural");
        assertEquals(3, off.stream().filter(l -> l.startsWith("natural") && l.endsWith(" was cancelled")).count(), off.toString());
        config(s, "remove_the_vanilla", false);
        List<String> on = s.run("tr reload", "natural");
        assertEquals(3, on.stream().filter(l -> l.startsWith("natural") && l.endsWith(" came")).count(), on.toString());
    }
}
