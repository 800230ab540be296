/*
 * Suggests tab completions for /tr. The first argument is completed from a fixed list of
 * subcommands. After "spawn", it walks the arguments already typed in the same order TraderCommand
 * reads them: chance, three coordinates, radius, template, trade type, llama count. This finds
 * which slot the cursor is in and offers values for that slot. An earlier argument that does not
 * parse is not used up and is tried as the next kind, as in the command itself.
 */
package valdarel.tradeplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TraderTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only this first-argument list is filtered by the typed prefix; number and coordinate
        // hints later on are returned as they are.
        List<String> base = Arrays.asList("spawn", "reload", "menu");

        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            return base.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
        }
        // Senders that are not players get nothing past the first argument, since the coordinate
        // hints need the player's location.
        if (args[0].equalsIgnoreCase("spawn") && sender instanceof Player) {
            Player player = (Player) sender;
            List<String> completions = new ArrayList<>();
            // args[processedArgs + 1] is always the next unread argument, and currentArgIndex is
            // the one under the cursor. For ["spawn", "50", ""], currentArgIndex is 2 and 50
            // parses as the chance, so processedArgs becomes 1. The cursor then sits on the first
            // coordinate, and "~" plus the player's floored x, y and z are offered.
            int processedArgs = 0;
            int currentArgIndex = args.length - 1;
            // A slot before the cursor is parsed to see whether it is used up. When the cursor is
            // on the slot itself, the else branch offers the default 100.
            if (processedArgs + 1 < currentArgIndex) {
                try {
                    Integer.parseInt(args[processedArgs + 1]);
                    processedArgs++;
                } catch (NumberFormatException e) {
                    if (processedArgs + 1 == currentArgIndex) {
                        completions.add("100");
                        return completions;
                    }
                }
            } else {
                completions.add("100");
                return completions;
            }
            // Coordinates starting with "~" are accepted without parsing, and each of the three
            // slots is checked on its own.
            for (int i = 0; i < 3; i++) {
                if (processedArgs + 1 < currentArgIndex) {
                    String coordArg = args[processedArgs + 1];
                    try {
                        if (!coordArg.startsWith("~")) {
                            Double.parseDouble(coordArg);
                        }
                        processedArgs++;
                    } catch (NumberFormatException e) {
                        if (processedArgs + 1 == currentArgIndex) {
                            completions.add("~");
                            // Math.floor returns a double, so suggestions appear in a form such as
                            // 120.0.
                            completions.add(String.valueOf(Math.floor(player.getLocation().getX())));
                            completions.add(String.valueOf(Math.floor(player.getLocation().getY())));
                            completions.add(String.valueOf(Math.floor(player.getLocation().getZ())));
                            return completions;
                        }
                    }
                } else {
                    completions.add("~");
                    completions.add(String.valueOf(Math.floor(player.getLocation().getX())));
                    completions.add(String.valueOf(Math.floor(player.getLocation().getY())));
                    completions.add(String.valueOf(Math.floor(player.getLocation().getZ())));
                    return completions;
                }
            }

            if (processedArgs + 1 < currentArgIndex) {
                try {
                    Double.parseDouble(args[processedArgs + 1]);
                    processedArgs++;
                } catch (NumberFormatException e) {
                    if (processedArgs + 1 == currentArgIndex) {
                        completions.add("1");
                        return completions;
                    }
                }
            } else {
                completions.add("1");
                return completions;
            }
            // random, none and global match in any case, while template names must match exactly;
            // the prefix suggestions below compare in lowercase.
            if (processedArgs + 1 <= currentArgIndex) {
                String rawArg = args[processedArgs + 1];
                boolean isTemplate = ConfigManager.traderTemplates.containsKey(rawArg) || rawArg.equalsIgnoreCase("random") || rawArg.equalsIgnoreCase("none") || rawArg.equalsIgnoreCase("global");
                if (isTemplate) {
                    processedArgs++;
                } else {
                    // At the cursor, template keywords, template names and trade keys are all
                    // offered, because a word that is not a template is read as a trade type.
                    // vanilla_trades is always left out.
                    if (processedArgs + 1 == currentArgIndex) {
                        String prefix = args[processedArgs + 1].toLowerCase();
                        for (String kw : new String[]{"random", "none", "global"}) {
                            if (kw.startsWith(prefix)) {
                                completions.add(kw);
                            }
                        }
                        for (String templateName : ConfigManager.traderTemplates.keySet()) {
                            if (templateName.toLowerCase().startsWith(prefix)) {
                                completions.add(templateName);
                            }
                        }
                        if (ConfigManager.tradesSection != null) {
                            Set<String> tradeKeys = ConfigManager.tradesSection.getKeys(false);
                            for (String key : tradeKeys) {
                                if (key.equalsIgnoreCase("vanilla_trades")) continue;
                                if (key.toLowerCase().startsWith(prefix)) {
                                    completions.add(key);
                                }
                            }
                        }
                        return completions;
                    }
                }
                // A complete trade key here is used up, and the llama-count choices 1, 2 and 3
                // follow, even while that key is still under the cursor.
                if (processedArgs + 1 <= currentArgIndex) {
                    boolean isTradeType = false;
                    if (ConfigManager.tradesSection != null) {
                        Set<String> tradeKeys = ConfigManager.tradesSection.getKeys(false);
                        for (String key : tradeKeys) {
                            if (key.equalsIgnoreCase("vanilla_trades")) continue;
                            if (key.equalsIgnoreCase(args[processedArgs + 1])) {
                                isTradeType = true;
                                processedArgs++;
                                break;
                            }
                        }
                    }
                    if (!isTradeType) {
                        if (processedArgs + 1 == currentArgIndex) {
                            String prefix = args[processedArgs + 1].toLowerCase();
                            if (ConfigManager.tradesSection != null) {
                                Set<String> tradeKeys = ConfigManager.tradesSection.getKeys(false);
                                for (String key : tradeKeys) {
                                    if (key.equalsIgnoreCase("vanilla_trades")) continue;
                                    if (key.toLowerCase().startsWith(prefix)) {
                                        completions.add(key);
                                    }
                                }
                            }
                            return completions;
                        }
                    }
                    completions.add("1");
                    completions.add("2");
                    completions.add("3");
                    return completions;
                }
                // Reached when a complete template word is under the cursor, so every trade key
                // except vanilla_trades is offered next.
                if (ConfigManager.tradesSection != null) {
                    Set<String> tradeKeys = ConfigManager.tradesSection.getKeys(false);
                    for (String key : tradeKeys) {
                        if (key.equalsIgnoreCase("vanilla_trades")) continue;
                        completions.add(key);
                    }
                }
                return completions;
            } else {
                completions.add("random");
                completions.add("none");
                completions.addAll(ConfigManager.traderTemplates.keySet());
                return completions;
            }
        }
        return new ArrayList<>();
    }
}
