// Stand-in for Bukkit's API (stubs/): a creature is about to spawn.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class CreatureSpawnEvent extends CancellableEvent {
    /**
     * Only two reasons here; Bukkit's SpawnReason lists many more.
     */
    public enum SpawnReason { NATURAL, CUSTOM }

    private final LivingEntity entity;
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public LivingEntity getEntity() { return entity; }
    public SpawnReason getSpawnReason() { return reason; }
}
