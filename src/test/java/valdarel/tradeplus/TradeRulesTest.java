/*
 * Checks how TradePlus turns config.yml trade entries into wandering-trader offers, and how it
 * reads other settings. Each test first calls start, which copies the bundled config.yml into
 * plugins/TradePlus under the JUnit temp directory, rewrites its trades section and the given
 * keys, optionally writes random.yml, then builds StandIn and ops Player1. spawn, s.run and s.call
 * all need the StandIn that start sets. spawn clears the world, spawns one trader and keys its
 * offers by max_uses, so every trade in a test carries its own max_uses to be found by. Later
 * tests reach plugin methods and fields by class and member name through s.call, s.get and
 * reflection.
 */
package valdarel.tradeplus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class TradeRulesTest {
    @TempDir
    File dir;
    StandIn s;

    /** Writes the bundled config.yml with these trades and settings (and random.yml when given), then starts. */
    private void start(String trades, String random, Object... settings) throws Exception {
        File data = new File(dir, "plugins/TradePlus");
        data.mkdirs();
        File cfg = new File(data, "config.yml");
        // Files.copy throws if config.yml already exists, so start can run only once per test;
        // JUnit gives each test a fresh @TempDir.
        Files.copy(getClass().getResourceAsStream("/config.yml"), cfg.toPath());
        if (random != null) Files.writeString(new File(data, "random.yml").toPath(), random);
        // The edits land before StandIn is built, so the plugin reads them on its first load
        // without a tr reload.
        edit(cfg, trades, settings);
        s = new StandIn(dir);
        s.run("op Player1");
    }

    /**
     * Settings are path/value pairs read two at a time: for example ("despawn.time.minutes", 0,
     * "despawn.time.seconds", 30) sets two keys. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String path throws ClassCastException. A null
     * trades argument keeps the bundled trades section.
     */
    private static void edit(File file, String trades, Object... settings) throws Exception {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
        // SnakeYAML turns the flow-style text into nested maps and lists, and set stores a Map as
        // a configuration section, so this replaces the whole trades section.
        if (trades != null) c.set("trades", new Yaml().load(trades));
        for (int i = 0; i < settings.length; i += 2) c.set((String) settings[i], settings[i + 1]);
        c.save(file);
    }

    /** Clears the world, spawns one trader by command and returns its offers keyed by max_uses. */
    private Map<Integer, MerchantRecipe> spawn() {
        World w = Bukkit.getWorld("world");
        for (Entity e : w.getEntities()) if (!(e instanceof Player)) e.remove();
        s.run("/tr spawn 100 ~ ~ ~ 0 none");
        // Any offer whose max_uses another offer already used replaces that offer here, which is
        // why tests also check the map size.
        Map<Integer, MerchantRecipe> offers = new TreeMap<>();
        for (Entity e : w.getEntities())
            if (e instanceof WanderingTrader t) for (MerchantRecipe r : t.getRecipes()) offers.put(r.getMaxUses(), r);
        return offers;
    }

    private static long count(List<String> out, String text) {
        return out.stream().filter(l -> l.contains(text)).count();
    }

    private static String trade(String name, String extra, String sell) {
        // For example, trade("a", "chance: 0, ", "type: bread") gives "a: {chance: 0, buy: {type:
        // emerald}, sell: {type: bread}}" plus a newline, so extra must be empty or end in ", ".
        return name + ": {" + extra + "buy: {type: emerald}, sell: {" + sell + "}}\n";
    }

    /**
     * The blacklists are chosen so that, among the materials this test setup knows, %random:item%
     * can only give COMPASS, %random:block% only CHEST and %random:enchanted% only UNBREAKING, so
     * every resolved offer can be checked exactly. Three spawns repeat the random draws.
     * SEPARATE_THREAD lets the 60-second timeout fail a test whose body blocks.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void randomPlaceholdersResolveInTradesWithinTheBlacklists() throws Exception {
        String random = """
            blacklist:
              item: [barrier, _spawn_egg, _dye, _ingot, _apple, apple, diamond_, diamond, iron_, enchanted_, item_, name_,
                     _ball, _bottle, paper, book, map, arrow, feather, lead, clock, emerald, bread, bow, leather]
              block: [barrier, lava, water, stone, grass_, dirt, netherrack, cobblestone, oak_, glass, _glass_pane,
                      _carpet, lever, end_]
              number: [13]
              enchanted: [protection, efficiency, sharpness, mending, fortune, looting, silk_touch, power, infinity,
                          binding_curse, vanishing_curse]
            treasure:
              diamond: {chance: 0}
              golden_apple: {chance: 5}
            """;
        StringBuilder trades = new StringBuilder()
                .append(trade("sword", "", "type: diamond_sword, max_uses: 1, display_name: Blade, enchanted: {type: '%random:enchanted%', level: 2}"))
                .append(trade("book", "", "type: enchanted_book, max_uses: 2, enchanted: [{type: '%random:enchanted%', level: 3}]"))
                .append(trade("pick", "", "type: iron_pickaxe, max_uses: 3, enchanted: [{type: '%random:enchanted%'}, {type: efficiency, level: 4}]"))
                .append(trade("treasure", "", "type: '%random:treasure%', count: 2, max_uses: 4"))
                .append(trade("counted", "", "type: '%random:item:count%', max_uses: 5"))
                .append("thirteen: {buy: {type: emerald, count: '%random:number:13-13%'}, sell: {type: bread, max_uses: 6}}\n");
        // Twenty random trades with max_uses 100 to 119. The range 12-13 with 13 blacklisted must
        // always resolve to 12, and %random:logical% decides per trade whether buyB is enabled.
        for (int i = 0; i < 20; i++)
            trades.append("r").append(i).append(": {buy: {type: '%random:block%', count: '%random:number:12-13%'},"
                    + " buyB: {enable: '%random:logical%', type: emerald}, sell: {type: '%random:item%', max_uses: ")
                    .append(100 + i).append("}}\n");
        start(trades.toString(), random);

        int withB = 0, counted = 0;
        for (int n = 0; n < 3; n++) {
            Map<Integer, MerchantRecipe> offers = spawn();
            // 26 is the six named trades plus the 20 from the loop; the message lists the max_uses
            // keys that were found.
            assertEquals(26, offers.size(), offers.keySet().toString());
            ItemStack sword = offers.get(1).getResult();
            // A single enchanted map on the sword and a list on the book both work, and the given
            // level is kept.
            assertEquals(Map.of(Enchantment.UNBREAKING, 2), sword.getEnchantments());
            assertEquals("Blade", sword.getItemMeta().getDisplayName());
            // On an enchanted_book the enchantment goes into the stored enchantments, not onto the
            // item itself.
            assertEquals(Map.of(Enchantment.UNBREAKING, 3),
                    ((EnchantmentStorageMeta) offers.get(2).getResult().getItemMeta()).getStoredEnchants());
            // An entry with no level gets level 1, beside the fixed efficiency 4.
            assertEquals(Map.of(Enchantment.UNBREAKING, 1, Enchantment.EFFICIENCY, 4), offers.get(3).getResult().getEnchantments());
            // Treasure diamond has chance 0, which leaves golden_apple as the only pick; the
            // amount 2 comes from the trade's count.
            assertEquals(Material.GOLDEN_APPLE, offers.get(4).getResult().getType());
            assertEquals(2, offers.get(4).getResult().getAmount());
            // The item picked for %random:item:count% comes with its own count, 1 to 64.
            assertEquals(Material.COMPASS, offers.get(5).getResult().getType());
            counted += offers.get(5).getResult().getAmount();
            // A range with every value blacklisted gives 0.
            assertEquals(0, offers.get(6).getIngredients().get(0).getAmount());
            for (int i = 100; i < 120; i++) {
                MerchantRecipe r = offers.get(i);
                assertEquals(Material.COMPASS, r.getResult().getType());
                List<ItemStack> in = r.getIngredients();
                assertEquals(Material.CHEST, in.get(0).getType());
                assertEquals(12, in.get(0).getAmount());
                // buyB appears as a second ingredient only when %random:logical% resolved to true
                // for that trade.
                if (in.size() == 2) {
                    assertEquals(Material.EMERALD, in.get(1).getType());
                    withB++;
                }
            }
        }
        // withB counts second ingredients over 3 × 20 = 60 offers; a total of 0 or 60 means the
        // placeholder never varied.
        assertTrue(withB > 0 && withB < 60, "%random:logical% gave the same answer 60 times: " + withB);
        // Three counts of 1 to 64 sum to between 3 and 192; a sum of exactly 3 needs every draw to
        // be 1, which this check rejects.
        assertTrue(counted > 3 && counted <= 192, "counts of %random:item:count%: " + counted);
    }

    @Test
    void chanceAndLamaRequirementsPickTrades() throws Exception {
        String trades = trade("never", "chance: 0, ", "type: bread, max_uses: 1")
                + trade("always", "chance: 100, ", "type: bread, max_uses: 2")
                + trade("inRange", "requirements: ['$lama(min=2,max=3)'], ", "type: bread, max_uses: 3")
                + trade("tooFew", "requirements: ['$lama(min=3)'], ", "type: bread, max_uses: 4")
                + trade("tooMany", "requirements: ['$lama(max=1)'], ", "type: bread, max_uses: 5")
                + trade("exact", "requirements: [none, '$lama:2'], ", "type: bread, max_uses: 6")
                + trade("other", "requirements: ['$lama:1'], ", "type: bread, max_uses: 7");
        // number_of_llamas is fixed at 2, so only always (chance 100), inRange (2 is within 2-3)
        // and exact (none plus $lama:2) qualify. never, tooFew, tooMany and other must stay out.
        // Five spawns catch a trade that gets in by a lucky draw.
        start(trades, null, "number_of_llamas.min", 2, "number_of_llamas.max", 2);
        for (int n = 0; n < 5; n++) assertEquals(Set.of(2, 3, 6), spawn().keySet());
    }

    @Test
    void countFormsAndNonStackables() throws Exception {
        String trades = trade("int", "", "type: bread, count: 3, max_uses: 1")
                + trade("text", "", "type: bread, count: '5', max_uses: 2")
                + trade("range", "", "type: bread, count: {min: 7, max: 7}, max_uses: 3")
                + trade("placeholder", "", "type: bread, count: '%random:number:9-9%', max_uses: 4")
                + trade("unreadable", "", "type: bread, count: lots, max_uses: 5")
                + trade("sword", "", "type: diamond_sword, count: 5, max_uses: 6")
                + trade("bow", "", "type: bow, count: '%random:number:4-4%', max_uses: 7");
        start(trades, null);
        Map<Integer, MerchantRecipe> offers = spawn();
        // Expected amounts for max_uses 1 to 7: a plain int, a quoted string, a min=max range, and
        // a fixed placeholder each give their number. The unreadable 'lots' gives 1. diamond_sword
        // and bow, with a max stack size of 1, give 1 whether their count is a number or a
        // placeholder.
        int[] expected = {3, 5, 7, 9, 1, 1, 1};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], offers.get(i + 1).getResult().getAmount(), "max_uses " + (i + 1));
    }

    @Test
    void resolveTextFieldSkipsEmptyValues() throws Exception {
        start(null, null);
        ConfigurationSection c = new YamlConfiguration();
        c.set("list", List.of("&aFirst", "Second"));
        c.set("emptyList", List.of());
        c.set("bracketList", List.of("[]"));
        c.set("text", "  Hi  ");
        c.set("blank", "   ");
        c.set("none", "NoNe");
        c.set("brackets", "[]");
        // A list gives its first entry with colour codes left untranslated, and a string is
        // trimmed. An empty list, a list holding only "[]", a blank string, "none" in any letter
        // case, a "[]" string, a missing key and a null section all give null.
        Map<String, String> expected = Map.of("list", "&aFirst", "text", "Hi");
        for (String key : List.of("list", "emptyList", "bracketList", "text", "blank", "none", "brackets", "missing"))
            assertEquals(expected.get(key), s.call("TraderManager", "resolveTextField",
                    new Class<?>[] {ConfigurationSection.class, String.class}, c, key), key);
        assertNull(s.call("TraderManager", "resolveTextField",
                new Class<?>[] {ConfigurationSection.class, String.class}, null, "list"));
    }

    @Test
    void configFallbacksForDespawnTimeAndTemplateNames() throws Exception {
        // Despawn time 0 is reported once and falls back to 24000 ticks, which is 20 minutes at 20
        // ticks a second. Template names that are blank, an empty list or "None" count as no name,
        // so tr templates shows only d's name, and a trader from template b has no custom name.
        start(null, null, "despawn.time.minutes", 0, "trader_templates", Map.of(
                "a", Map.of("name", "  "), "b", Map.of("name", List.of()), "c", Map.of("name", "None"),
                "d", Map.of("name", "&6Real")));
        assertEquals(1, count(s.server.getOutput(), "Despawn time is 0 or negative"));
        assertEquals(24000L, s.get("ConfigManager", "despawnTimeTicks"));
        List<String> out = new ArrayList<>(s.run("tr templates"));
        assertEquals(1, count(out, "Display name:"), out.toString());
        assertEquals(1, count(out, "Display name: &6Real"));
        s.run("/tr spawn 100 ~ ~ ~ 0 b");
        for (Entity e : Bukkit.getWorld("world").getEntities())
            if (e instanceof WanderingTrader) assertNull(e.getCustomName());

        // Reloading with -1 warns again and keeps the fallback. 0 minutes with 30 seconds is
        // valid: 30 × 20 = 600 ticks, with no warning at all.
        edit(s.file("config.yml"), null, "despawn.time.minutes", -1);
        assertEquals(1, count(s.run("tr reload"), "Despawn time is 0 or negative"));
        assertEquals(24000L, s.get("ConfigManager", "despawnTimeTicks"));
        edit(s.file("config.yml"), null, "despawn.time.minutes", 0, "despawn.time.seconds", 30);
        assertEquals(0, count(s.run("tr reload"), "Despawn time"));
        assertEquals(600L, s.get("ConfigManager", "despawnTimeTicks"));
    }

    @Test
    void menuItemsFillVariablesAndDefaultColours() throws Exception {
        start(null, null);
        YamlConfiguration menu = YamlConfiguration.loadConfiguration(s.file("menu.yml"));
        menu.set("admin_menu.items.appearance.name", "Every ${value}");
        menu.save(s.file("menu.yml"));
        // The plugin read menu.yml at start, so the saved override takes effect only after this
        // reload.
        s.run("tr reload");
        Class<?>[] types = {String.class, Map.class};

        // buildItem(key, variables) fills ${name} from the map; ${unit}, which is not in the map
        // here, stays as written. Text with no § code gets the default colours, §r§e on the name
        // and §r§7 on lore.
        ItemStack plain = (ItemStack) s.call("MenuConfigManager", "buildItem", types, "appearance", Map.of("value", "10 min"));
        assertEquals(Material.CLOCK, plain.getType());
        assertEquals("§r§eEvery 10 min", plain.getItemMeta().getDisplayName());
        assertEquals(List.of("§r§7Every 10 min", "§r§7LMB/RMB: +/- 1 ${unit}", "§r§7Shift+LMB: change unit"),
                plain.getItemMeta().getLore());

        // Once the filled text carries its own § code, the name and that lore line get only §r,
        // while the other lore lines keep §7.
        ItemStack coloured = (ItemStack) s.call("MenuConfigManager", "buildItem", types, "appearance",
                Map.of("value", "§a5 s", "unit", "second"));
        assertEquals("§rEvery §a5 s", coloured.getItemMeta().getDisplayName());
        assertEquals(List.of("§rEvery §a5 s", "§r§7LMB/RMB: +/- 1 second", "§r§7Shift+LMB: change unit"),
                coloured.getItemMeta().getLore());

        // An unknown key gives PAPER named after the key in the default name colour, with empty
        // lore.
        ItemStack unknown = (ItemStack) s.call("MenuConfigManager", "buildItem", types, "no_such_item", Map.of("x", "y"));
        assertEquals(Material.PAPER, unknown.getType());
        assertEquals("§r§eno_such_item", unknown.getItemMeta().getDisplayName());
        assertEquals(List.of(), unknown.getItemMeta().getLore());
    }

    @Test
    void licenceKeyIsCheckedOnlyWhenSavedAndNeverSavedOnFailure() throws Exception {
        start(null, null);
        String warning = "Could not verify the TradePlus license";
        assertEquals(1, count(s.server.getOutput(), "License verification failed"));
        assertEquals(0, count(s.server.getOutput(), warning));

        Field field = s.server.getPlugin().getClass().getDeclaredField("pluginGuard");
        field.setAccessible(true);
        Object guard = field.get(s.server.getPlugin());
        var verify = guard.getClass().getMethod("verifyLicense", String.class, Consumer.class);
        List<Boolean> answers = new ArrayList<>();
        int from = s.server.getOutput().size();
        verify.invoke(guard, null, (Consumer<Boolean>) answers::add);
        s.settle();
        assertEquals(List.of(false), answers);
        assertEquals(0, count(s.server.getOutput().subList(from, s.server.getOutput().size()), warning));

        s.server.getPlugin().getConfig().set("license.key", "saved-key");
        verify.invoke(guard, null, (Consumer<Boolean>) answers::add);
        s.settle();
        assertEquals(List.of(false, false), answers);
        assertEquals(1, count(s.server.getOutput().subList(from, s.server.getOutput().size()), warning));
        // Clears the saved key so that the /ex step starts with no key saved.
        s.server.getPlugin().getConfig().set("license.key", null);

        // /ex with a key, sent as Player1, fails: the player gets one §c error line, the warning
        // is logged, and the key is written neither to config.yml nor to the in-memory config.
        List<String> out = new ArrayList<>(s.run("/ex CODE-1"));
        assertEquals(1, count(out, "[to Player1] §cОшибка"), out.toString());
        assertEquals(1, count(out, warning));
        assertFalse(s.yml("config.yml").contains("license.key"));
        assertNull(s.server.getPlugin().getConfig().getString("license.key"));
    }
}
