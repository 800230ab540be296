/*
 * Handles /tr. With no arguments or "menu" it opens the admin menu for players holding
 * tradeplus.admin. "reload" reloads the configuration, "templates" lists the configured trader
 * templates, and "spawn" reads optional arguments and passes them to TraderManager.spawnTrader.
 * Spawn arguments are read in a fixed order: chance, x y z, radius, template, trade type, llama
 * count. Each one is used up only if it parses, so a value that fails is tried as the next kind.
 * The method always returns true, so Bukkit never prints the usage text.
 */
package valdarel.tradeplus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TraderCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /tr does the same as /tr menu.
        if (args.length == 0) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cThis command is only available to players.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("tradeplus.admin")) {
                player.sendMessage("§cInsufficient permissions.");
                return true;
            }
            AdminMenu.open(player);
            return true;
        }
        if (args[0].equalsIgnoreCase("spawn")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cThis command is only available to players.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("tradeplus.admin")) {
                player.sendMessage("§cInsufficient permissions.");
                return true;
            }
            Location loc = player.getLocation();
            // Defaults for absent arguments: chance 100, radius 0, no trade types, and llama count
            // -1, which means it is drawn from config later.
            int chance = 100;
            double radius = 0;
            List<String> tradeTypes = new ArrayList<>();
            int llamaCount = -1;
            String templateName = null;
            boolean templateExplicitlyNone = false;
            // argIndex points at the next unread argument. "/tr spawn 50 ~ ~5 ~ 3 random" reads
            // chance 50, the player's x with y+5 and z, radius 3 and a random template. Because
            // chance is tried first, a lone number is always taken as the chance, never the
            // radius.
            int argIndex = 1;
            if (args.length > argIndex) {
                try {
                    chance = Integer.parseInt(args[argIndex]);
                    argIndex++;
                } catch (NumberFormatException ignored) {}
            }
            // Coordinates are read only when at least three arguments remain. If any of the three
            // fails to parse, none of them are used up and the player's own position is kept.
            if (args.length > argIndex + 2) {
                try {
                    double x = parseCoordinate(args[argIndex], loc.getX());
                    double y = parseCoordinate(args[argIndex + 1], loc.getY());
                    double z = parseCoordinate(args[argIndex + 2], loc.getZ());
                    loc = new Location(loc.getWorld(), x, y, z, loc.getYaw(), loc.getPitch());
                    argIndex += 3;
                } catch (NumberFormatException ignored) {}
            }
            if (args.length > argIndex) {
                try {
                    radius = Double.parseDouble(args[argIndex]);
                    argIndex++;
                } catch (NumberFormatException ignored) {}
            }
            // Template names are matched case-sensitively. A word that is not random, none, global
            // or a known template is left in place and is read as the trade type next.
            if (args.length > argIndex) {
                String arg = args[argIndex];
                if (arg.equalsIgnoreCase("random")) {
                    templateName = pickRandomTemplate();
                    argIndex++;
                } else if (arg.equalsIgnoreCase("none") || arg.equalsIgnoreCase("global")) {
                    templateExplicitlyNone = true;
                    argIndex++;
                } else if (ConfigManager.traderTemplates.containsKey(arg)) {
                    templateName = arg;
                    argIndex++;
                }
            }
            // Leaving out the template still picks a random one; only none or global spawns with a
            // null template.
            if (templateName == null && !templateExplicitlyNone) {
                templateName = pickRandomTemplate();
            }
            if (args.length > argIndex) {
                tradeTypes.add(args[argIndex]);
                argIndex++;
            }
            if (args.length > argIndex) {
                try {
                    llamaCount = Integer.parseInt(args[argIndex]);
                    argIndex++;
                } catch (NumberFormatException ignored) {}
            }
            // A missing or negative count is drawn uniformly from [min, max], and max is raised to
            // min if configured lower, so min 2 with max 1 always gives 2.
            if (llamaCount < 0) {
                int min = ConfigManager.numberOfLlamasMin;
                int max = Math.max(min, ConfigManager.numberOfLlamasMax);
                llamaCount = min + new Random().nextInt(max - min + 1);
            }
            TraderManager.spawnTrader(loc, true, chance, radius, tradeTypes, llamaCount, templateName);
            if (templateName != null) {
                player.sendMessage("§fCustom trader spawned! Template: §x§9§F§F§F§B§D" + templateName);
            } else {
                player.sendMessage("§fCustom trader spawned!");
            }
        } else if (args[0].equalsIgnoreCase("reload")) {
            ConfigManager.reload(Tradeplus.getInstance());
            sender.sendMessage("§fConfiguration reloaded!");
        } else if (args[0].equalsIgnoreCase("templates")) {
            sender.sendMessage("§f=== Available Trader Templates ===");
            if (ConfigManager.traderTemplates.isEmpty()) {
                sender.sendMessage("§7No templates configured.");
            } else {
                // Each template shows its display name only when one is set, and its trade count
                // is the number of top-level keys in its trades section.
                for (String templateName : ConfigManager.traderTemplates.keySet()) {
                    ConfigManager.TraderTemplate template = ConfigManager.traderTemplates.get(templateName);
                    sender.sendMessage("§e- §x§9§F§F§F§B§D" + templateName);
                    if (template.name != null && !template.name.isEmpty()) {
                        sender.sendMessage("§b  Display name: " + template.name);
                    }
                    if (template.trades != null) {
                        sender.sendMessage("§a  Trades: " + template.trades.getKeys(false).size());
                    }
                }
            }
        } else if (args[0].equalsIgnoreCase("menu")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cThis command is only available to players.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("tradeplus.admin")) {
                player.sendMessage("§cInsufficient permissions.");
                return true;
            }
            AdminMenu.open(player);
        } else {
            sender.sendMessage("§eUnknown subcommand. Use /tr spawn, /tr reload, /tr templates or /tr menu");
        }
        return true;
    }

    private String pickRandomTemplate() {
        return TraderManager.pickRandomTemplateName();
    }

    /**
     * Follows the vanilla relative form: "~" gives base, "~-2.5" gives base - 2.5, and a plain
     * number is absolute. Text that is not numeric throws NumberFormatException, which the caller
     * catches to leave the coordinates unused.
     */
    private double parseCoordinate(String arg, double base) throws NumberFormatException {
        if (arg.startsWith("~")) {
            if (arg.length() == 1) {
                return base;
            } else {
                return base + Double.parseDouble(arg.substring(1));
            }
        } else {
            return Double.parseDouble(arg);
        }
    }
}
