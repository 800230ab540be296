/*
 * Drives the plugin's admin menus end to end through a StandIn server. Each test opens /tr as
 * operator Player1, sends click, cursor and chat lines, and then checks the printed view text,
 * chat replies, config.yml and traders.yml, and the world's entities. Slot numbers are fixed menu
 * positions, so a layout change in the menus shows up here as clicks on the wrong slots. Files are
 * read back from disk straight after the clicks, so each menu action has to save at once rather
 * than only when the menu closes.
 */
package valdarel.tradeplus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin menus, driven as an operator would: /tr, clicks, chat, cursor; read back from the view, messages, files and world. */
class AdminMenuTest {
    /**
     * JUnit supplies a fresh directory for each test, so files written by one test never reach
     * another.
     */
    @TempDir
    File dir;
    /**
     * Set by admin() or directly by a test. Each test boots its own server.
     */
    StandIn s;

    /** Starts the server, makes Player1 an operator and opens the admin menu. */
    private void admin() {
        s = new StandIn(dir);
        s.run("op Player1", "/tr");
    }

    /**
     * Joins the output lines so one assertion can search across several of them.
     */
    private String run(String... lines) {
        return String.join("\n", s.run(lines));
    }

    private YamlConfiguration cfg() {
        return s.yml("config.yml");
    }

    /**
     * Returns only the material of a stored item and throws if the path holds no ItemStack.
     */
    private Material item(YamlConfiguration y, String path) {
        return y.getItemStack(path).getType();
    }

    /** The slot of the open view whose entry is named NAME. */
    private int slot(String name) {
        // Matches the gold-coloured entry name the menus write. For example, a line such as slot
        // 12: PAPER x1 name="§r§6tp1" gives 12. The first match wins.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("slot (\\d+): \\w+ x1 name=\"§r§6" + name + "\"").matcher(run("view"));
        // The name is passed as the failure message, so a missing entry names itself.
        assertTrue(m.find(), name);
        return Integer.parseInt(m.group(1));
    }

    private String spawnTrader() {
        // Arguments are chance 100, the player's own position, radius 0 and template none.
        s.run("op Player1", "/tr spawn 100 ~ ~ ~ 0 none");
        // Assumes traders.yml held no traders before, so the only key is the new trader's UUID.
        return s.yml("traders.yml").getConfigurationSection("traders").getKeys(false).iterator().next();
    }

    /**
     * Writes straight to config.yml. The plugin sees the change only after a reload.
     */
    private void editConfig(String path, Object value) throws Exception {
        YamlConfiguration c = cfg();
        c.set(path, value);
        c.save(s.file("config.yml"));
    }

    @Test
    void appearanceAndDespawnStepByTheirUnitAndNeverGoBelowZero() {
        admin();
        // appearance 10 minutes, unit minutes: +1 minute, then hours, -1 hour stops at 0, then seconds, +1 second
        run("click 11", "click 11 shift_left");
        assertEquals("hours", cfg().getString("appearance.unit"));
        assertEquals(11, cfg().getInt("appearance.time.minutes"));
        // Right subtracts one hour from 11 minutes. The total clamps at 0 instead of going
        // negative, which clears the minutes too. Shift cycles the unit from minutes to hours to
        // seconds and back to minutes.
        run("click 11 right", "click 11 shift_left", "click 11 left");
        YamlConfiguration c = cfg();
        assertEquals("seconds", c.getString("appearance.unit"));
        assertEquals(0, c.getInt("appearance.time.hours"));
        assertEquals(0, c.getInt("appearance.time.minutes"));
        assertEquals(1, c.getInt("appearance.time.seconds"));
        run("click 11 shift_left");
        assertEquals("minutes", cfg().getString("appearance.unit"));
        // The summary shows the stored time, while the step label follows the unit just selected.
        assertTrue(run("view").contains("Every 0h 0m 1s, §r§7LMB/RMB: +/- 1 minutes"));

        // despawn 20 minutes: -1 minute, then hours, -1 hour stops at 0, +1 hour
        run("click 12 right");
        assertEquals(19, cfg().getInt("despawn.time.minutes"));
        // From 19 minutes, one hour back clamps the total to zero, clearing both fields.
        run("click 12 shift_left", "click 12 right");
        c = cfg();
        assertEquals("hours", c.getString("despawn.unit"));
        assertEquals(0, c.getInt("despawn.time.hours"));
        assertEquals(0, c.getInt("despawn.time.minutes"));
    }

    @Test
    void chanceStepsByFiveWithinZeroToHundredAndReloadReadsTheFile() throws Exception {
        admin();
        // Left gives 100 and right then gives 95, so the step is 5 and the top of the range is
        // 100.
        run("click 13 left");
        assertEquals(100, cfg().getInt("chance"));
        run("click 13 right");
        assertEquals(95, cfg().getInt("chance"));
        // A value off the 5-grid: 3 minus 5 clamps to 0 and 0 plus 5 gives 5, so the clamp keeps
        // the range and nothing rounds to the grid.
        editConfig("chance", 3);
        // Slot 22 is the reload button. The view afterwards reflects the file edited above.
        assertTrue(run("click 22").contains("Configuration reloaded successfully!"));
        assertTrue(run("view").contains("Chance: 3%"));
        run("click 13 right");
        assertEquals(0, cfg().getInt("chance"));
        run("click 13 left");
        assertEquals(5, cfg().getInt("chance"));
        assertTrue(run("view").contains("Chance: 5%"));
    }

    @Test
    void vanillaSwitchesAndSpawnRandomTrader() {
        admin();
        // Slots 14 and 15 toggle vanilla_trades and remove_the_vanilla.
        run("click 14", "click 15");
        YamlConfiguration c = cfg();
        assertTrue(c.getBoolean("vanilla_trades"));
        assertTrue(c.getBoolean("remove_the_vanilla"));
        // Counts occurrences by splitting. Here n matches give n+1 parts, because text follows the
        // last match and String.split drops only trailing empty parts.
        assertEquals(2, run("view").split("State: §aon").length - 1);
        // With remove_the_vanilla on, VanillaTraderSpawnListener cancels a natural trader spawn.
        assertTrue(run("natural").matches("(?s).*natural WanderingTrader \\S+ was cancelled.*"));

        // Slot 24 spawns from a randomly chosen template, which with the default config comes out
        // as merchant.
        String out = run("click 24");
        assertTrue(out.contains("Random trader spawned! Template: §x§9§F§F§F§B§Dmerchant"), out);
        // The admin menu stays open after the spawn.
        assertEquals("TradePlus: Admin Menu", s.server.player.getOpenInventory().getTitle());
        String world = run("entities");
        assertTrue(world.contains("WanderingTrader world") && world.contains("name=\"§6Travelling Merchant\""), world);
        assertTrue(world.contains("recipe: GOLDEN_APPLE"), "the merchant template's trade is offered: " + world);
        // The spawn is recorded in traders.yml as well as placed in the world.
        assertEquals(1, s.yml("traders.yml").getConfigurationSection("traders").getKeys(false).size());
        // A second toggle turns vanilla_trades back off.
        run("click 14");
        assertFalse(cfg().getBoolean("vanilla_trades"));
    }

    @Test
    void globalTradeIsCreatedEditedSavedWholeAndDeleted() {
        admin();
        // Slot 16 opens the global trades list, and slot 7 asks for a new key in chat.
        run("click 16", "click 7");
        // A key with spaces or punctuation is refused, and the prompt stays active for the next
        // chat line.
        assertTrue(run("chat bad key!").contains("[to Player1] §cInvalid key."));
        assertTrue(run("chat k1").contains("Done!"));
        assertTrue(run("view").contains("View: TradePlus: Trade Editor k1"));

        // the item slots take the cursor's item with a plain left click, and nothing else
        assertTrue(run("cursor GOLD_INGOT 2", "click 10").contains("Click 10 LEFT: done"));
        // The gold swapped places with the slot's default emerald, which ends up on the cursor.
        assertTrue(run("view").contains("cursor: EMERALD x1"));
        assertTrue(run("cursor IRON_INGOT 4", "click 12 right").contains("Click 12 RIGHT: cancelled"));
        // a shift click in the player's own inventory would move the item into the editor
        assertTrue(run("click 60 shift_left").contains("Click 60 SHIFT_LEFT: cancelled"));
        // The cancelled right click left the iron on the cursor, so this left click places it.
        run("click 12", "cursor DIAMOND 3", "click 14");
        String v = run("click 11", "view");
        assertTrue(v.contains("slot 10: GOLD_INGOT x2") && v.contains("slot 12: IRON_INGOT x4") && v.contains("slot 14: DIAMOND x3"),
                "a button keeps the items just put in: " + v);
        // These clicks produce the values read back below: buy off, buy count 2-3, sell count 2,
        // and max uses 4, down from the default 5.
        run("click 19", "click 20", "click 20 shift_left", "click 23", "click 24 right");
        v = run("view");
        assertTrue(v.contains("Buy Enabled: No") && v.contains("Buy Count: 2-3") && v.contains("Sell Count: 2")
                && v.contains("Max Uses: 4") && v.contains("§aEnabled"), v);
        // Slot 49 saves the trade and returns to the trades list.
        assertTrue(run("click 49").contains("Trade saved successfully!"));
        assertTrue(run("view").contains("View: TradePlus: Trades"));

        // Reloading must neither rewrite nor lose the trade just saved.
        run("tr reload");
        YamlConfiguration c = cfg();
        // The default of true makes the assertion fail if the key is missing, instead of passing.
        assertFalse(c.getBoolean("trades.k1.buy.enable", true));
        assertEquals(2, c.getInt("trades.k1.buy.count.min"));
        assertEquals(3, c.getInt("trades.k1.buy.count.max"));
        assertEquals(Material.GOLD_INGOT, item(c, "trades.k1.buy.item"));
        // The stack amount is stored with the item, separately from the count range.
        assertEquals(2, c.getItemStack("trades.k1.buy.item").getAmount());
        assertTrue(c.getBoolean("trades.k1.buyB.enable"));
        assertEquals(Material.IRON_INGOT, item(c, "trades.k1.buyB.item"));
        assertEquals(Material.DIAMOND, item(c, "trades.k1.sell.item"));
        assertEquals(2, c.getInt("trades.k1.sell.count"));
        assertEquals(4, c.getInt("trades.k1.sell.max_uses"));

        // reopened after the reload, the editor shows the saved trade
        run("/tr", "click 16", "click 14");
        v = run("view");
        assertTrue(v.contains("View: TradePlus: Trade Editor k1") && v.contains("slot 10: GOLD_INGOT x2")
                && v.contains("slot 12: IRON_INGOT x4") && v.contains("slot 14: DIAMOND x3") && v.contains("Buy Count: 2-3"), v);

        // Slot 53 deletes the trade being edited. The other global trades stay.
        run("click 53");
        c = cfg();
        assertFalse(c.contains("trades.k1"));
        assertTrue(c.contains("trades.fresh_bread") && c.contains("trades.travellers_blade"));
        assertFalse(run("view").contains("§6k1"));
    }

    @Test
    void aTradeWithoutBuyBOrSellOpensInTheEditor() throws Exception {
        admin();
        // An existing trade opens with its stored sell item in slot 14.
        String v = run("click 16", "click 13", "view");
        assertTrue(v.contains("View: TradePlus: Trade Editor fresh_bread") && v.contains("slot 14: BREAD x1"), v);
        // Creates a trade that has only a buy section. The editor must fill sell count and max
        // uses with their defaults of 1 and 5.
        editConfig("trades.no_sell.buy.type", "emerald");
        v = run("tr reload", "/tr", "click 16", "click 14", "view");
        assertTrue(v.contains("View: TradePlus: Trade Editor no_sell") && v.contains("Sell Count: 1") && v.contains("Max Uses: 5"), v);
    }

    @Test
    void worldsToggleAndAdjustersKeepEachMinAtOrUnderItsMax() {
        admin();
        // Slot 20 opens the worlds menu, which lists world_nether at slot 1.
        run("click 20");
        assertTrue(run("view").contains("slot 1: GRASS_BLOCK x1 name=\"§r§6world_nether\""));
        // Enabling appends the world to the list after world.
        run("click 1");
        assertEquals(java.util.List.of("world", "world_nether"), cfg().getStringList("world"));
        assertTrue(run("view").contains("§6world_nether\" lore=[§r§7LMB: toggle, §r§7State: §aenabled]"));
        run("click 1");
        assertEquals(java.util.List.of("world"), cfg().getStringList("world"));

        // radius 10..40, limit 1..1, llamas 1..1
        run("click 45", "click 46 right", "click 47", "click 48 right", "click 50", "click 49", "click 49", "click 50 right");
        YamlConfiguration c = cfg();
        // 45 raises radius min from 10 to 11, and 46 right lowers max from 40 to 39. 47 and 48
        // right change nothing, because limit min and max are both 1. 50 raises llama max to 2, 49
        // raises min to 2, the second 49 stops at max, and 50 right stops at min.
        assertEquals(11, c.getInt("radius.min"));
        assertEquals(39, c.getInt("radius.max"));
        assertEquals(1, c.getInt("limit.min"), "limit min can't pass limit max");
        assertEquals(1, c.getInt("limit.max"), "limit max can't fall under limit min");
        assertEquals(2, c.getInt("number_of_llamas.min"), "llamas min rises to max and stops there");
        assertEquals(2, c.getInt("number_of_llamas.max"), "llamas max can't fall under llamas min");
        assertTrue(run("view").contains("Radius min: 11"));
    }

    @Test
    void tradersMenuTeleportsToATraderAndRemovesIt() {
        admin();
        String id = spawnTrader();
        // The player moves away first, so the teleport below has a distance to cover.
        run("tp world 50 65 50", "/tr", "click 21");
        assertTrue(run("view").contains("slot 10: PAPER x1 name=\"§r§6" + id));
        assertTrue(run("click 10").contains("Teleported to trader."));
        // Only X and Z are compared, each to within one block.
        org.bukkit.Location at = s.server.player.getLocation(), to = org.bukkit.Bukkit.getEntity(java.util.UUID.fromString(id)).getLocation();
        assertEquals(to.getX(), at.getX(), 1);
        assertEquals(to.getZ(), at.getZ(), 1);

        // The llama's UUID is read before removal so the test can check that it leaves the world
        // too.
        String llama = s.yml("traders.yml").getStringList("traders." + id + ".llamas").get(0);
        assertTrue(run("click 10 right").contains("Trader removed."));
        String world = run("entities");
        // Removing takes the trader and its llamas out of the world, out of traders.yml and off
        // the list.
        assertFalse(world.contains(id) || world.contains(llama), world);
        assertFalse(s.yml("traders.yml").contains("traders." + id));
        assertFalse(run("view").contains(id));
    }

    @Test
    void traderEditorSwitchesGlobalTradesAndItsOwnTradesAreOffered() {
        admin();
        String id = spawnTrader();
        // With template none, the trader's offers come from the global trades, which include
        // bread.
        assertTrue(run("entities").contains("recipe: BREAD"));
        run("/tr", "click 21", "click 10 shift_left");
        assertTrue(run("view").contains("View: TradePlus: Trader Editor " + id));
        // Filler and button clicks are cancelled, so nothing can be taken out of the menu.
        assertTrue(run("click 0").contains("Click 0 LEFT: cancelled"));
        // Slot 19 switches useGlobalTrades off. The default of true in the read below makes a
        // missing key fail.
        assertTrue(run("click 19").contains("Click 19 LEFT: cancelled"));
        assertFalse(s.yml("traders.yml").getBoolean("traders." + id + ".useGlobalTrades", true));
        assertTrue(run("view").contains("Use Global Trades: §cOFF"));
        assertFalse(run("entities").contains("recipe:"), "global trades are dropped from the offers");

        assertTrue(run("click 22").contains("Click 22 LEFT: cancelled"));
        assertTrue(run("view").contains("View: TradePlus: Trader Trades " + id));
        assertTrue(run("click 7", "chat own").contains("Click 7 LEFT: cancelled"));
        assertTrue(run("view").contains("View: TradePlus: Trade Editor own"));
        // Three gold ingots go in, but the offer below asks for one, matching the buy.count.min of
        // 1 checked later. Slot 23 raises the sell count to 2.
        run("cursor GOLD_INGOT 3", "click 10", "cursor DIAMOND 2", "click 14", "click 23");
        assertTrue(run("click 49").contains("Trade saved successfully!"));
        String offers = run("entities");
        // The offer reaches the live trader at once, without a respawn.
        assertTrue(offers.contains("recipe: DIAMOND x2 for [GOLD_INGOT x1] max_uses=5"), offers);
        assertTrue(run("view").contains("View: TradePlus: Trader Trades " + id) && run("view").contains("§6own"));

        run("tr reload");
        YamlConfiguration t = s.yml("traders.yml");
        String own = "traders." + id + ".trades.own.";
        assertEquals(Material.GOLD_INGOT, item(t, own + "buy.item"));
        // The unused buyB section is still written, together with its count.
        assertTrue(t.getBoolean(own + "buy.enable") && t.contains(own + "buyB.count.min"));
        assertEquals(Material.DIAMOND, item(t, own + "sell.item"));
        assertEquals(2, t.getInt(own + "sell.count"));
        assertEquals(1, t.getInt(own + "buy.count.min"));

        // a trader trade named as a global one: Delete takes only the trader's
        run("/tr", "click 21", "click 10 shift_left", "click 22", "click 7", "chat fresh_bread");
        // Naming the trade saves it right away, before any edit.
        assertTrue(s.yml("traders.yml").contains("traders." + id + ".trades.fresh_bread"));
        run("click 53");
        assertFalse(s.yml("traders.yml").contains("traders." + id + ".trades.fresh_bread"));
        // The trader's own trade and the global fresh_bread both survive the delete.
        assertTrue(s.yml("traders.yml").contains(own + "sell"));
        assertTrue(cfg().contains("trades.fresh_bread.sell"));
        assertTrue(run("view").contains("View: TradePlus: Trader Trades " + id));
    }

    @Test
    void templatesAreCreatedSpawnedShownAndDeleted() {
        admin();
        // Slot 23 opens the templates menu, and slot 7 asks for a name in chat.
        run("click 23");
        assertTrue(run("view").contains("View: TradePlus: Templates"));
        run("click 7");
        assertTrue(run("chat bad name!").contains("§cInvalid template name."));
        assertTrue(run("chat tp1").contains("Template 'tp1' created!"));
        // A new template gets its key as its display name, with &f in front.
        assertEquals("&ftp1", cfg().getString("trader_templates.tp1.name"));
        // The slot is looked up by name rather than fixed.
        int tp1 = slot("tp1");

        // A left click spawns a trader named from the template, with the colour code applied.
        assertTrue(run("click " + tp1).contains("Trader spawned with template: §x§9§F§F§F§B§Dtp1"));
        assertTrue(run("entities").contains("name=\"§ftp1\""));
        String id = s.yml("traders.yml").getConfigurationSection("traders").getKeys(false).iterator().next();
        // The spawned trader records which template it came from.
        assertEquals("tp1", s.yml("traders.yml").getString("traders." + id + ".template"));

        // A right click prints the template's details without spawning anything.
        String info = run("click " + tp1 + " right");
        assertTrue(info.contains("§fTemplate: §x§9§F§F§F§B§Dtp1") && info.contains("Display name: &ftp1")
                && info.contains("Trades: 0"), info);

        // Shift-right deletes the template from config.yml and from the menu.
        assertTrue(run("click " + tp1 + " shift_right").contains("Template 'tp1' deleted!"));
        assertFalse(cfg().contains("trader_templates.tp1"));
        assertFalse(run("view").contains("§6tp1"));
    }

    @Test
    void templateTradesAreCreatedSavedToTheTemplateAndDeletedAlone() {
        admin();
        // Shift-left on slot 10 opens the merchant template's trade list.
        run("click 23", "click 10 shift_left");
        assertTrue(run("view").contains("View: TradePlus: Template Trades - merchant"));
        run("click 7");
        assertTrue(run("chat bad key!").contains("Invalid key."));
        run("chat tt");
        assertTrue(run("view").contains("View: TradePlus: Trade Editor tt"));
        // Puts gold into the sell slot, then raises the sell count and the minimum buy count to 2
        // each.
        run("cursor GOLD_INGOT 5", "click 14", "click 23", "click 20");
        run("click 49");
        // Saving returns to the template's list, not to the global one.
        assertTrue(run("view").contains("View: TradePlus: Template Trades - merchant"));

        run("tr reload");
        YamlConfiguration c = cfg();
        String tt = "trader_templates.merchant.trades.tt.";
        // The buy item keeps its default emerald, since nothing was placed in slot 10.
        assertEquals(Material.EMERALD, item(c, tt + "buy.item"));
        assertEquals(2, c.getInt(tt + "buy.count.min"));
        assertFalse(c.getBoolean(tt + "buyB.enable", true));
        assertEquals(Material.GOLD_INGOT, item(c, tt + "sell.item"));
        assertEquals(2, c.getInt(tt + "sell.count"));
        assertTrue(c.contains("trader_templates.merchant.trades.golden_apples"));
        // The trade went only to the template, not to the global trades.
        assertFalse(c.contains("trades.tt"));

        // a template trade named as a global one: Delete takes only the template's
        run("/tr", "click 23", "click 10 shift_left", "click 7", "chat fresh_bread");
        assertTrue(cfg().contains("trader_templates.merchant.trades.fresh_bread"));
        // Deletes the template's fresh_bread. The global fresh_bread and tt stay.
        run("click 53");
        c = cfg();
        assertFalse(c.contains("trader_templates.merchant.trades.fresh_bread"));
        assertTrue(c.contains("trades.fresh_bread.sell") && c.contains(tt + "sell"));
        assertTrue(run("view").contains("View: TradePlus: Template Trades - merchant"));
    }

    @Test
    void templateTradeOpensWithItsOwnItemsAndAGlobalEditAfterItSavesToGlobal() throws Exception {
        // Starts without admin() so config.yml can be edited before the menu opens.
        s = new StandIn(dir);
        // Gives the template's golden_apples trade an enabled buyB of type book, which the editor
        // must show in slot 12.
        editConfig("trader_templates.merchant.trades.golden_apples.buyB", java.util.Map.of("enable", true, "type", "book"));
        run("tr reload", "op Player1", "/tr", "click 23", "click 10 shift_left", "click 10");
        String v = run("view");
        assertTrue(v.contains("View: TradePlus: Trade Editor golden_apples") && v.contains("slot 10: EMERALD")
                && v.contains("slot 12: BOOK") && v.contains("slot 14: GOLDEN_APPLE") && v.contains("Max Uses: 6"), v);

        // Back leads to the global trades; editing fresh_bread there must save to the global trade
        run("click 45", "click 10");
        // Slot 10 of the global list opens travellers_blade.
        assertTrue(run("view").contains("View: TradePlus: Trade Editor travellers_blade"));
        // Slot 24 raises max uses by one, and slot 49 saves.
        run("click 24", "click 49");
        YamlConfiguration c = cfg();
        // The edit lands in the global trade and leaves the template's golden_apples at 6 uses.
        assertEquals(4, c.getInt("trades.travellers_blade.sell.max_uses"));
        assertEquals(Material.DIAMOND_SWORD, item(c, "trades.travellers_blade.sell.item"));
        assertFalse(c.contains("trader_templates.merchant.trades.travellers_blade"));
        assertEquals(6, c.getInt("trader_templates.merchant.trades.golden_apples.sell.max_uses"));
    }
}
