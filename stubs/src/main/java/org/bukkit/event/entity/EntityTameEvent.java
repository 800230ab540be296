// Stand-in for Bukkit's API (stubs/): an entity is about to be tamed.
package org.bukkit.event.entity;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class EntityTameEvent extends CancellableEvent {
    private final LivingEntity entity;
    private final AnimalTamer owner;

    public EntityTameEvent(LivingEntity entity, AnimalTamer owner) {
        this.entity = entity;
        this.owner = owner;
    }

    public LivingEntity getEntity() { return entity; }
    public AnimalTamer getOwner() { return owner; }
}
