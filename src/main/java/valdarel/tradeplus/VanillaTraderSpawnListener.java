/*
 * Cancels naturally spawned wandering traders and trader llamas while ConfigManager.removeVanilla
 * is set, and leaves spawns with any other reason alone.
 */
package valdarel.tradeplus;

import org.bukkit.entity.TraderLlama;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Blocks the server's own wandering traders and their llamas while remove_the_vanilla is on.
 */
public class VanillaTraderSpawnListener implements Listener {

    public VanillaTraderSpawnListener() {
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // The flag is read on every event, so switching it takes effect from the next spawn
        // without registering the listener again.
        if (!ConfigManager.removeVanilla) return;
        // Only natural spawns are blocked; the plugin's own spawns arrive with reason CUSTOM.
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) return;
        // TraderLlama is checked as well, so a natural llama spawn is cancelled along with the
        // trader.
        if (event.getEntity() instanceof WanderingTrader || event.getEntity() instanceof TraderLlama) {
            event.setCancelled(true);
        }
    }
}
