// Stand-in for Bukkit's API (stubs/): a command from plugin.yml with its executor and completer.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage) { super(name, usage); }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    /**
     * Null until set in this stub; Bukkit falls back to the owning plugin.
     */
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.tabCompleter = completer; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
}
