// Stand-in for Bukkit's API (stubs/): whoever runs a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}
