// Stand-in for Bukkit's API (stubs/): the player; an operator has every permission, anyone else none.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender {
    private boolean op, online = true;

    public Player(Location location, String name) { super(location, name); }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().print("[to " + getName() + "] " + message); }
    @Override
    public boolean hasPermission(String permission) { return op; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return online; }
    public void updateInventory() { }
}
