// Stand-in for Bukkit's API (stubs/): a player says something; fired off the main thread.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class AsyncPlayerChatEvent extends CancellableEvent {
    private final Player player;
    private final String message;

    public AsyncPlayerChatEvent(boolean async, Player player, String message) {
        super(async);
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public String getMessage() { return message; }
}
