/*
 * Handles a command that takes exactly one license code. It passes the code to
 * PluginGuard.verifyLicense and reports the yes-or-no result to the sender from the callback.
 */
package valdarel.tradeplus;

import valdarel.tradeplus.util.PluginGuard;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class LicenseCommand implements CommandExecutor {
    private final PluginGuard pluginGuard;

    public LicenseCommand(PluginGuard pluginGuard) {
        this.pluginGuard = pluginGuard;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Any argument count other than one gets a usage message. Returning true stops Bukkit from
        // also printing its own usage text.
        if (args.length != 1) {
            sender.sendMessage("§cИспользование: /ex {код}");
            return true;
        }

        String code = args[0];
        sender.sendMessage("§eПроверка лицензии...");

        // The outcome message is sent from the callback whenever verifyLicense calls it. onCommand
        // itself always returns true.
        pluginGuard.verifyLicense(code, isValid -> {
            if (isValid) {
                sender.sendMessage("§aЛицензия успешно подтверждена!");
            } else {
                sender.sendMessage("§cОшибка: Неверный лицензионный код или сервер недоступен.");
            }
        });

        return true;
    }
}
