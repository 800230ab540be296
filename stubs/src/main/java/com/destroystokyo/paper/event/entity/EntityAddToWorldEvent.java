// Stand-in for Paper's API (stubs/): an entity was added to its world.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityAddToWorldEvent extends Event {
    private final Entity entity;

    public EntityAddToWorldEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
