// Stand-in for Bukkit's API (stubs/): an entity is about to mount another.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityMountEvent extends CancellableEvent {
    private final Entity entity, mount;

    public EntityMountEvent(Entity entity, Entity mount) {
        this.entity = entity;
        this.mount = mount;
    }

    public Entity getEntity() { return entity; }
    public Entity getMount() { return mount; }
}
